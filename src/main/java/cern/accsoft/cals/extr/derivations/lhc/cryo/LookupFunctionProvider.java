package cern.accsoft.cals.extr.derivations.lhc.cryo;

/**
 * Helium properties, each at a temperature in K and a pressure in Pa.
 */
public interface LookupFunctionProvider {

	/**
	 * @return the enthalpy at the loop inlet, in J/kg
	 */
	double getH1(double temperature, double pressure);

	/**
	 * @return the enthalpy at the loop outlet, in J/kg
	 */
	double getH3(double temperature, double pressure);

	/**
	 * @return the density, in kg/m3
	 */
	double getRho(double temperature, double pressure);

	/**
	 * @return the dynamic viscosity, in Pa s
	 */
	double getNu(double temperature, double pressure);
}
