/*
 * Checks two emittance derivations against the same logged files. Each test writes an energy
 * series and a sigma series into a temporary folder and runs the derivation on a one-hour window
 * through RunDerivation. It then compares the driving variable and the derived points with the
 * expected formula. Only beta and the variable names differ between the cases.
 */
package cern.accsoft.cals.extr.derivations;

import static org.junit.Assert.assertEquals;

import cern.accsoft.cals.extr.domain.core.deriveddata.DerivedData;
import cern.accsoft.cals.extr.domain.core.metadata.Variable;
import cern.accsoft.cals.extr.domain.core.timeseriesdata.TimeseriesData;
import cern.accsoft.cals.extr.domain.core.timeseriesdata.TimeseriesDataSet;
import example.RunDerivation;

import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NormalizedEmittanceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Energy 450 logged once before the window, sigma 1.0 and 2.0 in it: each sigma point gives
     * sigma^2 / beta x energy x 0.12 / 0.938, and the driving variable is the sigma variable.
     */
    private void assertEmittance(Class<?> derivation, String variable, String sigmaVariable, double beta)
            throws Exception {
        // The energy point lies before the window, so the expected values hold only if the
        // derivation picks up a value logged before start.
        Files.write(folder.getRoot().toPath().resolve("HX:ENG.csv"), "2025-12-31 23:00:00,450\n".getBytes());
        Files.write(folder.getRoot().toPath().resolve(sigmaVariable + ".csv"),
                "2026-01-01 00:10:00,1.0\n2026-01-01 00:20:00,2.0\n".getBytes());

        DerivedData data = RunDerivation.start(derivation.getName(), variable, "2026-01-01 00:00:00",
                "2026-01-01 01:00:00", folder.getRoot().getPath());
        assertEquals(sigmaVariable, data.getDrivingVariable(new Variable(variable)));

        TimeseriesDataSet result = data.derive(0);
        // Exactly the two sigma stamps must come out, so the earlier energy point adds none of its
        // own.
        assertEquals(2, result.size());
        Iterator<TimeseriesData> points = result.iterator();
        TimeseriesData first = points.next();
        assertEquals(Timestamp.valueOf("2026-01-01 00:10:00"), first.getStamp());
        // For sigma 1.0 and beta 177 this is 1/177 x 450 x 0.12 / 0.938, about 0.3253.
        assertEquals(1.0 / beta * 450 * 0.12 / 0.938, first.getDoubleValue(), 1e-12);
        assertEquals(4.0 / beta * 450 * 0.12 / 0.938, points.next().getDoubleValue(), 1e-12);
    }

    @Test
    public void bsrtsDerivesTheEmittanceFromTheCorrectedSigma() throws Exception {
        assertEmittance(cern.accsoft.cals.extr.derivations.bsrts.normalizedemittance.V1.class,
                "LHC.BSRTS.5R4.B1:BEAM_NORM_EMIT_H", "LHC.BSRCTL.B1:CORR_SIGMA_H", 177.0);
    }

    @Test
    public void bwsDerivesTheEmittanceFromTheSigma() throws Exception {
        assertEmittance(cern.accsoft.cals.extr.derivations.bws.normalizedemittance.V1.class,
                "LHC.BWS.5L4.B2V:NORM_EMIT", "LHC.BWS.5L4.B2V:SIGMA", 404.0);
    }
}
