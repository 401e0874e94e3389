/*
 * Stand-in for the extraction framework's API, which can't be had here: a small working replacement
 * with only the members that the derivations and the example call.
 */
package cern.accsoft.cals.extr.domain.core.timeseriesdata;

public final class TimeseriesDataSetFactory {

    private TimeseriesDataSetFactory() {
    }

    public static TimeseriesDataSet newTimeseriesDataSet(String variableName) {
        return new TimeseriesDataSet();
    }
}
