package cern.accsoft.cals.extr.derivations.bws.normalizedemittance;

import cern.accsoft.cals.extr.domain.core.deriveddata.DataRequestSet;
import cern.accsoft.cals.extr.domain.core.deriveddata.DataRequestSetFactory;
import cern.accsoft.cals.extr.domain.core.deriveddata.DerivedData;
import cern.accsoft.cals.extr.domain.core.metadata.Variable;
import cern.accsoft.cals.extr.domain.core.timeseriesdata.TimeseriesData;
import cern.accsoft.cals.extr.domain.core.timeseriesdata.TimeseriesDataSet;
import cern.accsoft.cals.extr.domain.core.timeseriesdata.TimeseriesDataSetFactory;
import cern.accsoft.cals.extr.domain.core.timeseriesdata.spi.NumericDoubleData;
import cern.accsoft.cals.extr.domain.exceptions.DataAccessException;
import cern.accsoft.cals.extr.domain.exceptions.NewDataRequestedException;

import java.sql.Timestamp;
import java.util.Map;

/**
 * <p>
 * This derivation gets the sigma and the energy data and returns the normalized emittance information.
 * </p>
 */

public class V1 implements DerivedData {

    private static final long serialVersionUID = 2859158787660827314L;

    private static final DataRequestSet REQUESTS = DataRequestSetFactory.getInstance(V1.class);

    private String variableName = "";

    @Override
    public void initialize(Variable variable, Timestamp startTime, Timestamp endTime,
            Map<String, String> derivationVarNames, Map<String, Double> derivationConstant) {
        this.variableName = variable.getVariableName();

        // request the energy
        REQUESTS.addDataSetAndLastRequest("ENERGY", "HX:ENG", startTime, endTime);

        // we calculate the normalized emittance from the RMS sigma.
        // We need to get the correct variable name
        String variableRequested = variableName.replace("NORM_EMIT", "SIGMA");

        // For example, a name ending NORM_EMIT_H requests the same name ending SIGMA_H.
        // getDrivingVariable must keep this same mapping.
        REQUESTS.addDataSetRequest("SIGMA", variableRequested, startTime, endTime);

    }

    @Override
    public TimeseriesDataSet derive(int iteration) throws DataAccessException, NewDataRequestedException {
        TimeseriesDataSet emmitanceDS = TimeseriesDataSetFactory.newTimeseriesDataSet(variableName);

        TimeseriesDataSet energyDS = REQUESTS.getTimeseriesData("ENERGY");
        TimeseriesDataSet sigmaDS = REQUESTS.getTimeseriesData("SIGMA");

        // retrieve the betatron function from the variable name
        double beta;
        // The name is matched by substring, with the checks taken in this order. A name matching
        // none of them gets -1.0.
        if (this.variableName.contains("LHC.BWS.5R4.B1H")) {
            beta = 166.0d;
        } else if (this.variableName.contains("LHC.BWS.5R4.B1V")) {
            beta = 288.0d;
        } else if (this.variableName.contains("LHC.BWS.5L4.B2H")) {
            beta = 123.0d;
        } else if (this.variableName.contains("LHC.BWS.5L4.B2V")) {
            beta = 404.0d;
        } else {
            beta = -1.0d;
        }

        // Energy is matched to each sigma stamp with getTimeseriesDataOrLast, so the two series
        // need not share timestamps.
        double emit = 0;

        // now for each sigma value compute the emittance (and match with the energy value)
        for (TimeseriesData sigma : sigmaDS) {

            // get the energy for the corresponding timestamp
            TimeseriesData energyData = energyDS.getTimeseriesDataOrLast(sigma.getStamp());

            // now compute the normalized emittance from the sigma and the energy

            try {
                // The formula is sigma squared / beta * energy * 0.12 / 0.938. For example, sigma
                // 1.0, beta 200 and energy 450 give about 0.288.
                emit = sigma.getDoubleValue() * sigma.getDoubleValue() / beta * energyData.getDoubleValue() * 0.12 / 0.938;
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                emit = Double.NaN;
            }

            // Each sigma point gives one output point, stamped with the sigma time, so an empty
            // sigma set gives an empty result.
            emmitanceDS.add(new NumericDoubleData(sigma.getStamp(), emit));

        }

        return emmitanceDS;
    }

    @Override
    public String getDrivingVariable(Variable variable) {

        // get the sigma variable for which auto extraction is required
        return variable.getVariableName().replace("NORM_EMIT", "SIGMA");
    }
}
