/*
 * Stand-in for the extraction framework's API, which can't be had here: a small working replacement
 * with only the members that the derivations and the example call.
 */
package cern.accsoft.cals.extr.domain.core.deriveddata;

import cern.accsoft.cals.extr.domain.core.constants.TimescalingProperties;
import cern.accsoft.cals.extr.domain.core.timeseriesdata.TimeseriesData;
import cern.accsoft.cals.extr.domain.core.timeseriesdata.TimeseriesDataSet;
import cern.accsoft.cals.extr.domain.core.timeseriesdata.TimeseriesDataSetFactory;
import cern.accsoft.cals.extr.domain.core.timeseriesdata.spi.NumericDoubleData;
import cern.accsoft.cals.extr.domain.core.timeseriesdata.spi.VectorNumericDoubleData;
import cern.accsoft.cals.extr.domain.exceptions.DataAccessException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * The series a derivation asks for, each under an alias. The logged data come from a folder of CSV files, one per
 * variable, named {@code <variable name>.csv}, a line per point: {@code yyyy-MM-dd HH:mm:ss[.fff],value[,value...]}.
 * One value makes a scalar point, more make a vector point.
 */
public class DataRequestSet {

    private static Path dataFolder = Paths.get(".");

    private final Map<String, Request> requests = new HashMap<>();

    /**
     * Points every request set at the folder of logged data.
     */
    public static void setDataFolder(Path folder) {
        dataFolder = folder;
    }

    /**
     * Requests the points from start to end.
     */
    public void addDataSetRequest(String alias, String variableName, Timestamp startTime, Timestamp endTime) {
        requests.put(alias, new Request(variableName, startTime, endTime, false, 0));
    }

    /**
     * Requests the points from start to end, plus the last point before start.
     */
    public void addDataSetAndLastRequest(String alias, String variableName, Timestamp startTime, Timestamp endTime) {
        requests.put(alias, new Request(variableName, startTime, endTime, true, 0));
    }

    /**
     * Requests one point every interval from start to end, each carrying the last value logged at or before it.
     */
    public void addDataInFixedIntervals(String alias, String variableName, Timestamp startTime, Timestamp endTime,
            TimescalingProperties properties) {
        requests.put(alias, new Request(variableName, startTime, endTime, false, properties.getStepMillis()));
    }

    public TimeseriesDataSet getTimeseriesData(String alias) throws DataAccessException {
        Request request = requests.get(alias);
        if (request == null) {
            throw new DataAccessException("Nothing was requested under the alias " + alias);
        }
        NavigableMap<Timestamp, double[]> logged = read(request.variableName);
        TimeseriesDataSet result = TimeseriesDataSetFactory.newTimeseriesDataSet(request.variableName);
        if (request.stepMillis > 0) {
            for (long t = request.start.getTime(); t <= request.end.getTime(); t += request.stepMillis) {
                Timestamp stamp = new Timestamp(t);
                Map.Entry<Timestamp, double[]> last = logged.floorEntry(stamp);
                if (last != null) {
                    result.add(point(stamp, last.getValue()));
                }
            }
            return result;
        }
        for (Map.Entry<Timestamp, double[]> entry : logged.subMap(request.start, true, request.end, true).entrySet()) {
            result.add(point(entry.getKey(), entry.getValue()));
        }
        Map.Entry<Timestamp, double[]> before = logged.lowerEntry(request.start);
        if (request.withLastBefore && before != null) {
            result.add(point(before.getKey(), before.getValue()));
        }
        return result;
    }

    private static TimeseriesData point(Timestamp stamp, double[] values) {
        return values.length == 1 ? new NumericDoubleData(stamp, values[0]) : new VectorNumericDoubleData(stamp, values);
    }

    private static NavigableMap<Timestamp, double[]> read(String variableName) throws DataAccessException {
        Path file = dataFolder.resolve(variableName + ".csv");
        if (!Files.isRegularFile(file)) {
            throw new DataAccessException("No logged data for the variable " + variableName + " (" + file + ")");
        }
        NavigableMap<Timestamp, double[]> logged = new TreeMap<>();
        try {
            for (String line : Files.readAllLines(file)) {
                if (line.isBlank()) {
                    continue;
                }
                String[] fields = line.split(",");
                logged.put(Timestamp.valueOf(fields[0].trim()),
                        Arrays.stream(fields, 1, fields.length).mapToDouble(Double::parseDouble).toArray());
            }
        } catch (IOException | IllegalArgumentException e) {
            throw new DataAccessException("Cannot read " + file + ": " + e.getMessage());
        }
        return logged;
    }

    private static final class Request {
        private final String variableName;
        private final Timestamp start;
        private final Timestamp end;
        private final boolean withLastBefore;
        private final long stepMillis;

        Request(String variableName, Timestamp start, Timestamp end, boolean withLastBefore, long stepMillis) {
            this.variableName = variableName;
            this.start = start;
            this.end = end;
            this.withLastBefore = withLastBefore;
            this.stepMillis = stepMillis;
        }
    }
}
