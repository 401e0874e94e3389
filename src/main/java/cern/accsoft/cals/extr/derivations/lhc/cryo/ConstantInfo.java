package cern.accsoft.cals.extr.derivations.lhc.cryo;

/**
 * One constant of a cooling loop.
 */
public class ConstantInfo {
	private final double value;

	public ConstantInfo(final double value) {
		this.value = value;
	}

	public double getValue() {
		return value;
	}
}
