/*
 * Derives a normalized emittance point for every sample of a sigma variable. Each point pairs the
 * sample with an energy value from "HX:ENG" and divides by a beta chosen by the derived variable's
 * exact name. initialize maps the emittance name to its sigma name and registers both requests on
 * the static REQUESTS shared by all instances. derive, which must run afterwards, reads those
 * requests back. getDrivingVariable repeats the same name mapping, so the two mappings must be
 * changed together.
 */
package cern.accsoft.cals.extr.derivations.bsrts.normalizedemittance;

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
        String variableRequestedAux = variableName.replace("BEAM_NORM_EMIT", "CORR_SIGMA");
        String variableRequestedAux1 = variableRequestedAux.replace("BSRTS.5R4.B1", "BSRCTL.B1");
        // A replace leaves the name as it is when its text is absent. For example,
        // "LHC.BSRTS.5R4.B1:BEAM_NORM_EMIT_H" becomes "LHC.BSRTS.5R4.B1:CORR_SIGMA_H" and then
        // "LHC.BSRCTL.B1:CORR_SIGMA_H".
        String variableRequested = variableRequestedAux1.replace("BSRTS.5L4.B2", "BSRCTL.B2");

        REQUESTS.addDataSetRequest("SIGMA", variableRequested, startTime, endTime);

    }

    @Override
    public TimeseriesDataSet derive(int iteration) throws DataAccessException, NewDataRequestedException {
        TimeseriesDataSet emmitanceDS = TimeseriesDataSetFactory.newTimeseriesDataSet(variableName);

        TimeseriesDataSet energyDS = REQUESTS.getTimeseriesData("ENERGY");
        TimeseriesDataSet sigmaDS = REQUESTS.getTimeseriesData("SIGMA");

        double beta;

        // Names are matched with equals on the whole string, so any other name, including one
        // differing only in case, gets -1.0, which flips the sign of every result.
        if (variableName.equals("LHC.BSRTS.5L4.B2:BEAM_NORM_EMIT_H")) {
            beta = 126.0;
        } else {
            if (variableName.equals("LHC.BSRTS.5L4.B2:BEAM_NORM_EMIT_V")) {
                beta = 340.0;
            } else {
                if (variableName.equals("LHC.BSRTS.5R4.B1:BEAM_NORM_EMIT_H")) {
                    beta = 177.0;
                } else {
                    if (variableName.equals("LHC.BSRTS.5R4.B1:BEAM_NORM_EMIT_V")) {
                        beta = 200.0;
                    } else {
                        beta = -1.0;
                    }
                }
            }
        }

        double emit = 0;

        // A null or empty sigma set yields an empty output set.
        if (sigmaDS != null && sigmaDS.size() > 0) {

            for (TimeseriesData sigma : sigmaDS) {

                // get the energy for the corresponding timestamp
                TimeseriesData energyData = energyDS.getTimeseriesDataOrLast(sigma.getStamp());

                // now compute the normalized emittance from the sigma and the energy

                try {
                    // The expression is evaluated left to right as sigma² / beta * energy * 0.12 /
                    // 0.938. With sigma 1.0, beta 200 and energy 450: 1 / 200 = 0.005, * 450 =
                    // 2.25, * 0.12 = 0.27, / 0.938 ≈ 0.288.
                    emit = sigma.getDoubleValue() * sigma.getDoubleValue() / beta * energyData.getDoubleValue() * 0.12
                            / 0.938;
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                    // The point is still added with NaN, so the output keeps exactly one entry per
                    // sigma sample.
                    emit = Double.NaN;
                }
                emmitanceDS.add(new NumericDoubleData(sigma.getStamp(), emit));
            }
        }

        return emmitanceDS;
    }

    @Override
    public String getDrivingVariable(Variable variable) {

        // get the sigma variable for which auto extraction is required
        String variableRequestedAux = variable.getVariableName().replace("BEAM_NORM_EMIT", "CORR_SIGMA");
        String variableRequestedAux1 = variableRequestedAux.replace("BSRTS.5R4.B1", "BSRCTL.B1");
        String variableRequested = variableRequestedAux1.replace("BSRTS.5L4.B2", "BSRCTL.B2");

        // This equals the sigma name requested in initialize; for example,
        // "LHC.BSRTS.5L4.B2:BEAM_NORM_EMIT_V" gives "LHC.BSRCTL.B2:CORR_SIGMA_V".
        return variableRequested;
    }
}
