/*
 * Turns each raw vector of 3564 bunch-intensity buckets into a corrected vector. It estimates
 * separate baselines for even and odd buckets and subtracts them, folds a large bucket's right
 * neighbour into it, then zeroes anything below 0.5e9. initialize must run before derive, because
 * derive reads back the "BUNCH_INTENSITY" data set that initialize registers on the static
 * REQUESTS, one request set shared by every instance of the class.
 */
package cern.accsoft.cals.extr.derivations.bctfr.bunchintensity;

import cern.accsoft.cals.extr.domain.core.deriveddata.DataRequestSet;
import cern.accsoft.cals.extr.domain.core.deriveddata.DataRequestSetFactory;
import cern.accsoft.cals.extr.domain.core.deriveddata.DerivedData;
import cern.accsoft.cals.extr.domain.core.metadata.Variable;
import cern.accsoft.cals.extr.domain.core.timeseriesdata.TimeseriesData;
import cern.accsoft.cals.extr.domain.core.timeseriesdata.TimeseriesDataSet;
import cern.accsoft.cals.extr.domain.core.timeseriesdata.TimeseriesDataSetFactory;
import cern.accsoft.cals.extr.domain.core.timeseriesdata.spi.VectorNumericData;
import cern.accsoft.cals.extr.domain.core.timeseriesdata.spi.VectorNumericDoubleData;
import cern.accsoft.cals.extr.domain.exceptions.DataAccessException;
import cern.accsoft.cals.extr.domain.exceptions.NewDataRequestedException;

import java.sql.Timestamp;
import java.util.Map;

/**
 * <p>
 * This is a derivation to correct the bunch intensity for the offset changes.
 * </p>
 */

public class V1 implements DerivedData {

    private static final long serialVersionUID = 6755982621001866529L;

    private static final DataRequestSet REQUESTS = DataRequestSetFactory.getInstance(V1.class);

    private String variableName = "";

    @Override
    public void initialize(Variable variable, Timestamp startTime, Timestamp endTime,
            Map<String, String> derivationVarNames, Map<String, Double> derivationConstant) {
        this.variableName = variable.getVariableName();
        // The requested variable is the derived variable itself, so the raw input and the
        // corrected output carry the same name.
        REQUESTS.addDataSetRequest("BUNCH_INTENSITY", variable.getVariableName(), startTime, endTime);
    }

    @Override
    public TimeseriesDataSet derive(int iteration) throws DataAccessException, NewDataRequestedException {

        TimeseriesDataSet correctedBunchIntensityDS = TimeseriesDataSetFactory.newTimeseriesDataSet(variableName);

        TimeseriesDataSet rawBunchIntensityDS = REQUESTS.getTimeseriesData("BUNCH_INTENSITY");

        for (TimeseriesData rawBIData : rawBunchIntensityDS) {
            VectorNumericData rawBIVNData = (VectorNumericData) rawBIData;

            double intOffset0 = 0d;
            double intOffset1 = 0d;
            double[] corData = new double[3564];
            // Each raw vector must hold exactly 3564 values: the subtraction loops read raw
            // indices up to 3563, and the final copy reads corData (size 3564) at every raw index,
            // so any other length throws ArrayIndexOutOfBoundsException.
            double[] rawValues = rawBIVNData.getDoubleValues();
            double[] correctedValues = new double[rawValues.length];

            // Calculate the offset for 0 bucket
            for (int i = 3450; i < 3550; i += 2) {
                intOffset0 += rawValues[i];
            }
            // Averages the 50 even-indexed values 3450 to 3548; if each is 2e8, the offset is 50 *
            // 2e8 / 50 = 2e8.
            intOffset0 /= 50.0;

            // Calculate the offset for 1 bucket
            for (int i = 3451; i < 3551; i += 2) {
                intOffset1 += rawValues[i];
            }
            // The same average, taken over the 50 odd-indexed values 3451 to 3549.
            intOffset1 /= 50.0;

            // Subtract the offset from the raw values
            for (int i = 0; i < 3564; i += 2) {
                // The baseline window is corrected too, so afterwards its even values and its odd
                // values each average zero.
                corData[i] = rawValues[i] - intOffset0;
            }
            for (int i = 1; i < 3564; i += 2) {
                corData[i] = rawValues[i] - intOffset1;
            }

            // Push the data between two bunches into the 0 bucket
            for (int i = 0; i < 3563; i++) {
                if (corData[i] > 1.0e10) {
                    // The loop runs left to right, so a zeroed neighbour cannot start its own
                    // merge: [2e10, 3e10, 1e9] becomes [5e10, 0, 1e9] at i = 0, and nothing
                    // changes at i = 1 or 2. Bucket 3563 can only be absorbed, never absorb.
                    corData[i] += corData[i + 1];
                    corData[i + 1] = 0.0;
                }
            }

            // cut values below the threshold
            for (int i = 0; i < 3564; i++) {
                // This runs after the merge, so merged sums are the ones judged. It covers all 3564
                // buckets, and negatives left by the offset subtraction also become 0.
                if (corData[i] < 0.5e9) {
                    corData[i] = 0.0;
                }
            }

            for (int i = 0; i < rawValues.length; i++) {
                correctedValues[i] = corData[i];
            }
            // The corrected vector keeps the raw sample's timestamp.
            correctedBunchIntensityDS.add(new VectorNumericDoubleData(rawBIData.getStamp(), correctedValues));
        }
        return correctedBunchIntensityDS;
    }

    @Override
    public String getDrivingVariable(Variable variable) {
        return null;
    }

}
