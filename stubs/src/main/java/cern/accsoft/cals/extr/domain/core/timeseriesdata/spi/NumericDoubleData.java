/*
 * Stand-in for the extraction framework's API, which can't be had here: a small working replacement
 * with only the members that the derivations and the example call.
 */
package cern.accsoft.cals.extr.domain.core.timeseriesdata.spi;

import cern.accsoft.cals.extr.domain.core.timeseriesdata.TimeseriesData;

import java.sql.Timestamp;

/**
 * A point holding one number.
 */
public class NumericDoubleData implements TimeseriesData {

    private final Timestamp stamp;
    private final double value;

    public NumericDoubleData(Timestamp stamp, double value) {
        this.stamp = stamp;
        this.value = value;
    }

    @Override
    public Timestamp getStamp() {
        return stamp;
    }

    @Override
    public double getDoubleValue() {
        return value;
    }
}
