/*
 * Stand-in for the extraction framework's API, which can't be had here: a small working replacement
 * with only the members that the derivations and the example call.
 */
package cern.accsoft.cals.extr.domain.core.timeseriesdata.spi;

import cern.accsoft.cals.extr.domain.core.timeseriesdata.TimeseriesData;

/**
 * A point holding a vector of numbers.
 */
public interface VectorNumericData extends TimeseriesData {

    double[] getDoubleValues();
}
