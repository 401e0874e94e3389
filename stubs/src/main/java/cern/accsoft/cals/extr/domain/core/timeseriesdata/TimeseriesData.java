/*
 * Stand-in for the extraction framework's API, which can't be had here: a small working replacement
 * with only the members that the derivations and the example call.
 */
package cern.accsoft.cals.extr.domain.core.timeseriesdata;

import java.sql.Timestamp;

/**
 * One point of a series.
 */
public interface TimeseriesData {

    Timestamp getStamp();

    /**
     * @throws NoSuchMethodException when the point holds no single number
     */
    double getDoubleValue() throws NoSuchMethodException;
}
