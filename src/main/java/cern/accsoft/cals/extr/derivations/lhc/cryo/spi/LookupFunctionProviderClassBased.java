package cern.accsoft.cals.extr.derivations.lhc.cryo.spi;

import cern.accsoft.cals.extr.derivations.lhc.cryo.LookupFunctionProvider;

/**
 * Stand-in for real helium property tables, which no served package gives and which would outgrow all their callers.
 * It treats helium as an ideal monatomic gas: h = cp T, one enthalpy for H1 and H3; rho = p / (R T); the dynamic
 * viscosity is 18.7e-6 Pa s x (T / 273.15 K)^0.67.
 */
public class LookupFunctionProviderClassBased implements LookupFunctionProvider {
	/** Specific heat at constant pressure, J/(kg K). */
	private static final double CP = 5193.0;
	/** Specific gas constant, J/(kg K). */
	private static final double GAS_CONSTANT = 2077.0;

	public double getH1(final double temperature, final double pressure) {
		return CP * temperature;
	}

	public double getH3(final double temperature, final double pressure) {
		return CP * temperature;
	}

	public double getRho(final double temperature, final double pressure) {
		return pressure / (GAS_CONSTANT * temperature);
	}

	public double getNu(final double temperature, final double pressure) {
		return 18.7e-6 * Math.pow(temperature / 273.15, 0.67);
	}
}
