/*
 * The example host: it does the framework's part for one derivation, with the stand-in in stubs/ reading the
 * logged series from CSV files.
 */
package example;

import cern.accsoft.cals.extr.domain.core.deriveddata.DataRequestSet;
import cern.accsoft.cals.extr.domain.core.deriveddata.DerivedData;
import cern.accsoft.cals.extr.domain.core.metadata.Variable;
import cern.accsoft.cals.extr.domain.core.timeseriesdata.TimeseriesData;
import cern.accsoft.cals.extr.domain.core.timeseriesdata.spi.VectorNumericData;

import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Arguments: derivation class name, variable name, start, end ({@code yyyy-MM-dd HH:mm:ss}), data folder, then any
 * number of NAME=VALUE pairs: a VALUE that reads as a number goes into the derivation constants, any other into the
 * derivation variable names. Prints the driving variable, then one line per derived point.
 */
public final class RunDerivation {

    private RunDerivation() {
    }

    public static void main(String[] args) {
        try {
            DerivedData derivation = start(args);
            System.out.println("driving variable: " + derivation.getDrivingVariable(new Variable(args[1])));
            for (TimeseriesData point : derivation.derive(0)) {
                System.out.println(point.getStamp() + " " + (point instanceof VectorNumericData
                        ? Arrays.toString(((VectorNumericData) point).getDoubleValues()) : point.getDoubleValue()));
            }
        } catch (Exception e) {
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                System.err.println(cause.getMessage());
            }
            System.exit(1);
        }
    }

    /**
     * Creates the derivation by class name and initializes it, as the framework does.
     */
    public static DerivedData start(String... args) throws ReflectiveOperationException {
        if (args.length < 5) {
            throw new IllegalArgumentException(
                    "Arguments: class variable start end folder [NAME=VALUE ...], with start and end as yyyy-MM-dd HH:mm:ss");
        }
        DataRequestSet.setDataFolder(Paths.get(args[4]));
        Map<String, String> derivationVarNames = new HashMap<>();
        Map<String, Double> derivationConstants = new HashMap<>();
        for (int i = 5; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            if (pair.length < 2) {
                throw new IllegalArgumentException("Expected NAME=VALUE: " + args[i]);
            }
            try {
                derivationConstants.put(pair[0], Double.valueOf(pair[1]));
            } catch (NumberFormatException e) {
                derivationVarNames.put(pair[0], pair[1]);
            }
        }
        DerivedData derivation = (DerivedData) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        derivation.initialize(new Variable(args[1]), Timestamp.valueOf(args[2]), Timestamp.valueOf(args[3]),
                derivationVarNames, derivationConstants);
        return derivation;
    }
}
