/*
 * Stand-in for the extraction framework's API, which can't be had here: a small working replacement
 * with only the members that the derivations and the example call.
 */
package cern.accsoft.cals.extr.domain.core.timeseriesdata;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A series of points, iterated in time order, one point per stamp.
 */
public class TimeseriesDataSet implements Iterable<TimeseriesData> {

    private final TreeMap<Timestamp, TimeseriesData> points = new TreeMap<>();

    TimeseriesDataSet() {
    }

    public void add(TimeseriesData data) {
        points.put(data.getStamp(), data);
    }

    public int size() {
        return points.size();
    }

    /**
     * @return the point at that stamp, or null
     */
    public TimeseriesData getTimeseriesData(Timestamp stamp) {
        return points.get(stamp);
    }

    /**
     * @return the point at that stamp, else the last one before it, or null
     */
    public TimeseriesData getTimeseriesDataOrLast(Timestamp stamp) {
        Map.Entry<Timestamp, TimeseriesData> last = points.floorEntry(stamp);
        return last == null ? null : last.getValue();
    }

    @Override
    public Iterator<TimeseriesData> iterator() {
        return points.values().iterator();
    }
}
