/*
 * Feeds one 3564-bucket vector into two bunch-intensity derivations and compares their output
 * vectors. The offsets, the bunch, its follower and the small buckets are set so that the two
 * expected arrays differ only in what happens to the bucket after the bunch.
 */
package cern.accsoft.cals.extr.derivations.bctfr.bunchintensity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cern.accsoft.cals.extr.domain.core.timeseriesdata.TimeseriesDataSet;
import cern.accsoft.cals.extr.domain.core.timeseriesdata.spi.VectorNumericData;
import example.RunDerivation;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BunchIntensityTest {

    private static final String VARIABLE = "LHC.BCTFR.A6R4.B1:BUNCH_INTENSITY";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * One vector in the window: offsets 2e8 (even buckets) and 3e8 (odd buckets), a bunch of 2e10 in bucket 100
     * followed by 3e9, a bucket of 1e9 and a last bucket of 4e8, below the cut.
     */
    private double[] derive(Class<?> derivation) throws Exception {
        double[] raw = new double[3564];
        for (int i = 0; i < raw.length; i++) {
            // Both expected arrays are zero in the empty buckets, so the baselines of 2e8 on even
            // and 3e8 on odd buckets must both vanish there.
            raw[i] = i % 2 == 0 ? 2e8 : 3e8;
        }
        raw[100] += 2e10;
        raw[101] += 3e9;
        raw[200] += 1e9;
        // Bucket 3563 is odd, so it reads 7e8 in all, yet both expected arrays hold 0 there.
        raw[3563] += 4e8;
        String values = Arrays.stream(raw).mapToObj(Double::toString).collect(Collectors.joining(","));
        Files.write(folder.getRoot().toPath().resolve(VARIABLE + ".csv"),
                ("2026-01-01 00:00:30," + values + "\n").getBytes());

        TimeseriesDataSet result = RunDerivation.start(derivation.getName(), VARIABLE, "2026-01-01 00:00:00",
                "2026-01-01 00:01:00", folder.getRoot().getPath()).derive(0);
        assertEquals(1, result.size());
        return ((VectorNumericData) result.iterator().next()).getDoubleValues();
    }

    @Test
    public void v1MergesTheBucketAfterABunchAndCutsEveryBucketBelowThreshold() throws Exception {
        double[] expected = new double[3564];
        // Bucket 101's 3e9 is added to the bunch: 2e10 + 3e9 = 2.3e10, and bucket 101 itself
        // expects 0.
        expected[100] = 2.3e10;
        expected[200] = 1e9;
        assertArrayEquals(expected, derive(V1.class), 1.0);
    }

    @Test
    public void v2ClearsTheBucketAfterABunchAndCutsEveryBucketBelowThreshold() throws Exception {
        double[] expected = new double[3564];
        expected[100] = 2e10;
        expected[200] = 1e9;
        assertArrayEquals(expected, derive(V2.class), 1.0);
    }
}
