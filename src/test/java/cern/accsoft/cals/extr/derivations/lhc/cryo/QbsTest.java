package cern.accsoft.cals.extr.derivations.lhc.cryo;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cern.accsoft.cals.extr.domain.core.deriveddata.DerivedData;
import cern.accsoft.cals.extr.domain.core.metadata.Variable;
import cern.accsoft.cals.extr.domain.core.timeseriesdata.TimeseriesData;
import cern.accsoft.cals.extr.domain.core.timeseriesdata.TimeseriesDataSet;
import example.RunDerivation;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QbsTest {
	private static final String LOOP = "QBS.LOOP";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Logs each input once before a window of two minutes, and gives the example's arguments for
	 * the loop: P1 3 bar, P3 2.9 bar, P4 1.2 bar, T1 5 K, T2 10 K, T3 20 K, QEH 5 W, and the
	 * opening given.
	 */
	private List<String> logLoop(final double oPercent) throws Exception {
		List<String> args = new ArrayList<String>(Arrays.asList(V1.class.getName(), LOOP,
				"2026-01-01 00:00:00", "2026-01-01 00:02:00", folder.getRoot().getPath()));
		String[] names = { "P1", "P3", "P4", "T1", "T2", "T3", "QEH", "OPERCENT" };
		double[] values = { 3.0, 2.9, 1.2, 5.0, 10.0, 20.0, 5.0, oPercent };
		for (int i = 0; i < names.length; i++) {
			Files.write(folder.getRoot().toPath().resolve("CRYO." + names[i] + ".csv"),
					("2025-12-31 23:59:00," + values[i] + "\n").getBytes());
			args.add(names[i] + "=CRYO." + names[i]);
		}
		args.addAll(Arrays.asList("QS=10", "nc=2", "L=1", "D=3.7e-3", "S=1.075e-5", "R=50", "KVMAX=1", "r=1e-6"));
		return args;
	}

	/**
	 * Worked out apart from the code, with helium as the stand-in's ideal gas: m(P1) = 1.1637e-3
	 * kg/s, Re = 74845, ff = 0.3164 / Re^0.25, so P3 = P1 - deltaP = 2.98427e5 Pa after one step
	 * of 0.52%; m(P3) x cp x (T3 - T1) - QS - QEH = 75.30934 W (75.64545 W with P3 = P1).
	 */
	@Test
	public void derivesOneQbsAMinuteFromTheLoopDefinition() throws Exception {
		DerivedData derivation = RunDerivation.start(logLoop(40.0).toArray(new String[0]));
		assertEquals("CRYO.QEH", derivation.getDrivingVariable(new Variable(LOOP)));

		TimeseriesDataSet result = derivation.derive(0);
		assertEquals(3, result.size());
		for (TimeseriesData point : result) {
			assertEquals(75.30934345975182, point.getDoubleValue(), 1e-6);
		}
	}

	@Test
	public void anOpeningAtOrBelowTenPercentGivesNaN() throws Exception {
		TimeseriesDataSet result = RunDerivation.start(logLoop(10.0).toArray(new String[0])).derive(0);
		assertEquals(3, result.size());
		for (TimeseriesData point : result) {
			assertTrue(Double.isNaN(point.getDoubleValue()));
		}
	}

	@Test
	public void aDivisionByZeroGivesNaNAndTheSeriesGoesOn() throws Exception {
		List<String> args = logLoop(40.0);
		// P1 reads 0 bar at 00:01 only, so P4 / P3 divides by zero there.
		Files.write(folder.getRoot().toPath().resolve("CRYO.P1.csv"),
				"2025-12-31 23:59:00,3.0\n2026-01-01 00:01:00,0.0\n2026-01-01 00:02:00,3.0\n".getBytes());
		List<Double> values = new ArrayList<Double>();
		for (TimeseriesData point : RunDerivation.start(args.toArray(new String[0])).derive(0)) {
			values.add(point.getDoubleValue());
		}
		assertEquals(3, values.size());
		assertTrue(Double.isNaN(values.get(1)));
		assertEquals(75.30934345975182, values.get(2), 1e-6);
	}

	@Test
	public void aLoopMissingASynonymFailsInInitialize() throws Exception {
		List<String> args = logLoop(40.0);
		args.remove("T2=CRYO.T2");
		try {
			RunDerivation.start(args.toArray(new String[0]));
			fail("a loop without T2 was initialized");
		} catch (RuntimeException e) {
			assertThat(e.getCause().getMessage(), containsString("No synonym variable defined for = T2 "));
		}
	}
}
