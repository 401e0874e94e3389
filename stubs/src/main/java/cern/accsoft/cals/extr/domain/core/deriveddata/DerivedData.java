/*
 * Stand-in for the extraction framework's API, which can't be had here: a small working replacement
 * with only the members that the derivations and the example call.
 */
package cern.accsoft.cals.extr.domain.core.deriveddata;

import cern.accsoft.cals.extr.domain.core.metadata.Variable;
import cern.accsoft.cals.extr.domain.core.timeseriesdata.TimeseriesDataSet;
import cern.accsoft.cals.extr.domain.exceptions.DataAccessException;
import cern.accsoft.cals.extr.domain.exceptions.NewDataRequestedException;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Map;

/**
 * A derivation: the framework creates it by class name, initializes it, asks for its driving variable and derives
 * its series.
 */
public interface DerivedData extends Serializable {

    void initialize(Variable variable, Timestamp startTime, Timestamp endTime, Map<String, String> derivationVarNames,
            Map<String, Double> derivationConstants);

    TimeseriesDataSet derive(int iteration) throws DataAccessException, NewDataRequestedException;

    String getDrivingVariable(Variable variable);
}
