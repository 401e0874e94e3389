/*
 * Stand-in for the extraction framework's API, which can't be had here: a small working replacement
 * with only the members that the derivations and the example call.
 */
package cern.accsoft.cals.extr.domain.core.timeseriesdata.spi;

import java.sql.Timestamp;

public class VectorNumericDoubleData implements VectorNumericData {

    private final Timestamp stamp;
    private final double[] values;

    public VectorNumericDoubleData(Timestamp stamp, double[] values) {
        this.stamp = stamp;
        this.values = values;
    }

    @Override
    public Timestamp getStamp() {
        return stamp;
    }

    @Override
    public double getDoubleValue() throws NoSuchMethodException {
        throw new NoSuchMethodException("A vector point holds no single value");
    }

    @Override
    public double[] getDoubleValues() {
        return values;
    }
}
