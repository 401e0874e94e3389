/*
 * Converts bar to pascal: 2.9 bar x 1e5 gives 290000 Pa.
 */
package cern.accsoft.cals.extr.derivations.lhc.cryo.util;

public final class MathUtil {

	private MathUtil() {
		;
	}

	/**
	 * 1 bar = 1e5 Pa.
	 */
	public static double barToPascal(final double bar) {
		return bar * 1e5;
	}
}
