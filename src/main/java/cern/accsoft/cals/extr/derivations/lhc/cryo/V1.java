/*
 * Builds a derived time series for one cooling loop by evaluating Qbs = m*(h3-h1) - qs - qEh at
 * each timestamp. It draws on the loop's measured variables, its constants and the lookup
 * functions for h1, h3, rho and nu. initialize must run first: it loads the loop definition,
 * checks that each VariableSynonym is mapped and registers one fixed-interval request per variable
 * on the static REQUESTS set. derive then fetches those series into dataSet, which the private
 * calculation methods read by synonym and timestamp. Providers can be injected through the
 * setters; otherwise the class-based providers are fetched lazily.
 */
package cern.accsoft.cals.extr.derivations.lhc.cryo;

import cern.accsoft.cals.extr.derivations.lhc.cryo.util.MathUtil;
import cern.accsoft.cals.extr.domain.core.constants.LoggingTimeInterval;
import cern.accsoft.cals.extr.domain.core.constants.ScaleAlgorithm;
import cern.accsoft.cals.extr.domain.core.constants.TimescalingProperties;
import cern.accsoft.cals.extr.domain.core.deriveddata.DataRequestSet;
import cern.accsoft.cals.extr.domain.core.deriveddata.DataRequestSetFactory;
import cern.accsoft.cals.extr.domain.core.deriveddata.DerivedData;
import cern.accsoft.cals.extr.domain.core.metadata.Variable;
import cern.accsoft.cals.extr.domain.core.timeseriesdata.TimeseriesData;
import cern.accsoft.cals.extr.domain.core.timeseriesdata.TimeseriesDataSet;
import cern.accsoft.cals.extr.domain.core.timeseriesdata.TimeseriesDataSetFactory;
import cern.accsoft.cals.extr.domain.core.timeseriesdata.spi.NumericDoubleData;
import cern.accsoft.cals.extr.domain.exceptions.DataAccessException;
import cern.accsoft.cals.extr.domain.exceptions.NewDataRequestedException;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class V1 implements DerivedData {
	private static final long serialVersionUID = 5867823821839011436L;

	private static final Logger LOGGER = LoggerFactory.getLogger(V1.class);
	/**
	 * Every BigDecimal division below uses 20 significant digits with HALF_UP rounding; without a
	 * context, a non-terminating quotient such as 1/3 would throw ArithmeticException.
	 */
	private static MathContext mathContext = new MathContext(20, RoundingMode.HALF_UP);

	/**
	 * Requested series are resampled to one-minute intervals, with REPEAT scaling filling gaps.
	 */
	private static TimescalingProperties timescaleProperties = TimescalingProperties.getTimeScaleProperties(
			ScaleAlgorithm.REPEAT, Short.valueOf("1"), LoggingTimeInterval.MINUTE);
	/**
	 * Static, so all V1 instances register their requests on and read from this one set.
	 */
	private static final DataRequestSet REQUESTS = DataRequestSetFactory.getInstance(V1.class);
	private CoolingLoopDefinitionProvider coolingLoopDefinitionProvider;
	private LookupFunctionProvider lookupFunctionProvider;
	private String coolingLoopName;

	/**
	 * Empty until initialize runs, so calling derive first yields an empty dataSet, no timestamps
	 * and an empty result.
	 */
	private Set<VariableInfo> derivedVariables = new LinkedHashSet<VariableInfo>();

	/**
	 * Rebuilt on each derive call and read by getVariableValue for every value lookup.
	 */
	private Map<VariableSynonym, TimeseriesDataSet> dataSet;

	public void initialize(final Variable variable, final Timestamp startTime, final Timestamp endTime,
			final Map<String, String> derivationVarNames,
			final Map<String, Double> derivationConstants) {

		try {

			// This exception is caught below and rethrown wrapped by exceptionHandler, like every
			// other failure here.
			if (variable == null) {
				throw new RuntimeException("Variable must not be null");
			}

			System.out.println("derivation var names = " + derivationVarNames + ", derivation constants = "
					+ derivationConstants);

			coolingLoopName = variable.getVariableName();

			// Constants and variable names are loaded into the provider for this variable before
			// the loop definition is read back by name.
			getVariableInfoProvider().fillLoop2ConstantsMap(derivationConstants, variable);
			getVariableInfoProvider().fillLoop2VariablesMap(derivationVarNames, variable);

			derivedVariables = getVariableInfoProvider().getCoolingLoopDefinition(coolingLoopName).getVariableInfos();

			// populate the datarequestset
			validateDerivedVariables();

			// Each variable name serves as both the request key and the queried variable, which
			// lets derive look the series up by name.
			for (VariableInfo var : derivedVariables) {
				REQUESTS.addDataInFixedIntervals(var.getVariableName(), var.getVariableName(), startTime, endTime,
						timescaleProperties);
			}

		} catch (Exception e) {

			// exceptionHandler always throws, so initialize never returns normally after a
			// failure.
			exceptionHandler(e);
		}

	}

	/**
	 * Emits one point per timestamp of the first input series. A zero m or an ArithmeticException
	 * gives a NaN point. Any other exception is rethrown.
	 */
	@Override
	public TimeseriesDataSet derive(final int iteration) throws DataAccessException, NewDataRequestedException {

		TimeseriesDataSet result = TimeseriesDataSetFactory.newTimeseriesDataSet(coolingLoopName);

		try {

			// extract datasets for each variable and put it into a map
			dataSet = new EnumMap<VariableSynonym, TimeseriesDataSet>(VariableSynonym.class);

			// Keyed by synonym so the calculation methods can reach each series without knowing
			// the loop's variable names.
			for (VariableInfo variable : derivedVariables) {
				TimeseriesDataSet ds = REQUESTS.getTimeseriesData(variable.getVariableName());
				dataSet.put(variable.getVariableSynonym(), ds);

			}

			// extract a sorted set of timestamps (tree set)
			for (Timestamp stamp : extractTimeStamps(dataSet)) {

				// Runs outside the inner try, so one missing value aborts the whole derive call
				// rather than producing a NaN point.
				validateValues(dataSet, stamp);

				// calculate the function value
				try {
					// When OPERCENT is at most 10, m is zero, so Re is zero and calculateFfl
					// throws MZeroException during the P3 iteration; such points become NaN.
					BigDecimal qBs = calculateQbs(stamp);
					result.add(new NumericDoubleData(stamp, qBs.doubleValue()));
				} catch (MZeroException e) {
					LOGGER.warn("Got m = zero, using Double.NaN instead");
					result.add(new NumericDoubleData(stamp, Double.NaN));
				} catch (ArithmeticException aE) {
					// Any ArithmeticException from the calculation, such as a divide by zero,
					// lands here.
					LOGGER.error("The 0% variable has some values less than 10 for the time period queried");
					result.add(new NumericDoubleData(stamp, Double.NaN));
				}

			}
		} catch (Exception e) {
			exceptionHandler(e);
		}

		return result;
	}

	/**
	 * @return the name of the QEH variable of the cooling loop, used as the
	 *         driving variable
	 */
	@Override
	public String getDrivingVariable(final Variable variable) {

		// return the QEH variable associated to the cooling loop for this
		// derivation.
		if (variable != null) {
			// Side effect: this also sets coolingLoopName, which later constant lookups use.
			coolingLoopName = variable.getVariableName();

			return getVariableInfoProvider().getCoolingLoopDefinition(coolingLoopName).getVariableInfo(
					VariableSynonym.QEH).getVariableName();

		}

		// A null variable yields no driving variable instead of an exception.
		return null;
	}

	/**
	 * Optional: if no provider is injected, getVariableInfoProvider falls back to the class-based
	 * one.
	 */
	public void setVariableNamesProvider(final CoolingLoopDefinitionProvider coolingLoopDefinitionProvider) {
		this.coolingLoopDefinitionProvider = coolingLoopDefinitionProvider;
	}

	public void setLookupFunctionProvider(final LookupFunctionProvider lookupFunctionProvider) {
		this.lookupFunctionProvider = lookupFunctionProvider;
	}

	private Set<Timestamp> extractTimeStamps(final Map<VariableSynonym, TimeseriesDataSet> dataSetMap) {
		Set<Timestamp> timestamps = new TreeSet<Timestamp>();

		// EnumMap iterates in enum declaration order, so the timestamps come from the series of
		// the lowest-ordinal synonym; the TreeSet sorts them and drops duplicates.
		if (!dataSetMap.isEmpty()) {
			TimeseriesDataSet ds = dataSetMap.values().iterator().next();
			for (TimeseriesData timeseriesData : ds) {
				timestamps.add(timeseriesData.getStamp());
			}
		}

		return timestamps;
	}

	private void exceptionHandler(final Exception e) {
		String message = "Error while computing the Qbs function in the specified time window."
				+ "Maybe some input variable has no appropriate value.";
		RuntimeException error = new RuntimeException(message, e);
		LOGGER.error(message, error);
		// Logging and throwing the same wrapped exception means callers get the original cause as
		// getCause().
		throw error;
	}

	private void validateDerivedVariables() {

		// Checks every VariableSynonym, so the definition must map all of them; extra entries are
		// not rejected.
		for (VariableSynonym synonym : VariableSynonym.values()) {

			boolean synonymFound = false;

			for (VariableInfo variableInfo : derivedVariables) {
				if (variableInfo.getVariableSynonym().equals(synonym)) {
					synonymFound = true;
					break;
				}
			}

			if (!synonymFound) {
				throw new RuntimeException("No synonym variable defined for = " + synonym
						+ " and the virtual variable = " + coolingLoopName);
			}
		}

	}

	private void validateValues(final Map<VariableSynonym, TimeseriesDataSet> dataSetMap, final Timestamp stamp) {

		for (VariableSynonym synonym : VariableSynonym.values()) {
			// validateDerivedVariables guarantees a series exists for each synonym; this checks
			// that the series also has a point at this exact stamp.
			if (dataSetMap.get(synonym).getTimeseriesData(stamp) == null) {
				throw new RuntimeException("No data found for synonym = " + synonym + ", timestamp = " + stamp
						+ ", and virtual variable = " + coolingLoopName);
			}
		}
	}

	/**
	 * @return Qbs
	 */
	private BigDecimal calculateQbs(final Timestamp timestamp) {

		// read variables and constants
		BigDecimal p1 = getVariableValue(VariableSynonym.P1, timestamp);
		BigDecimal t1 = getVariableValue(VariableSynonym.T1, timestamp);
		BigDecimal t3 = getVariableValue(VariableSynonym.T3, timestamp);
		// QEH is not a pressure, so getVariableValue returns it unconverted.
		BigDecimal qEh = getVariableValue(VariableSynonym.QEH, timestamp);
		BigDecimal qs = getConstantValue(ConstantSynonym.QS);

		// calculate parameters for final formula
		BigDecimal p3 = calculateP3(p1, timestamp);
		// p3 is the converged outlet pressure, used for h3 and m; p1 is used directly for h1.
		BigDecimal h1 = getH1(t1, p1);

		BigDecimal h3 = getH3(t3, p3);
		// m is recomputed with the converged p3 before entering the final formula.
		BigDecimal m = calculateM(p3, timestamp);

		// finally, do calculate the thing
		return m.multiply(h3.subtract(h1)).subtract(qs).subtract(qEh);
	}

	/**
	 * Fixed-point iteration, started from P1: p3 becomes P1 - deltaP(p3) until the relative change
	 * is at most 1%. It returns the converged value. For example, 1.000e5 then 1.005e5 is a 0.5%
	 * change, so the loop stops and returns 1.005e5. A zero previous value makes the divide throw
	 * ArithmeticException.
	 */
	private BigDecimal calculateP3(final BigDecimal p3, final Timestamp timestamp) {
		// The starting guess is P1, already converted by getVariableValue.
		BigDecimal p3Prime = p3;
		BigDecimal p3PrimeLast;
		do {
			p3PrimeLast = p3Prime;
			p3Prime = calculateP3Prime(p3Prime, timestamp);
		} while (p3Prime.subtract(p3PrimeLast).divide(p3PrimeLast, mathContext).abs().compareTo(BigDecimal.valueOf(0.01)) > 0);

		return p3Prime;
	}

	private BigDecimal calculateP3Prime(final BigDecimal p3, final Timestamp timestamp) {
		// P1 is re-read on each iteration; it does not change within a timestamp.
		BigDecimal p1 = getVariableValue(VariableSynonym.P1, timestamp);
		BigDecimal deltaP = calculateDeltaP(p3, timestamp);
		return p1.subtract(deltaP);
	}

	private BigDecimal calculateDeltaP(final BigDecimal p3, final Timestamp timestamp) {
		BigDecimal ff = calculateFf(p3, timestamp);
		BigDecimal m = calculateM(p3, timestamp);
		BigDecimal nc = getConstantValue(ConstantSynonym.nc);
		BigDecimal l = getConstantValue(ConstantSynonym.L);
		BigDecimal d = getConstantValue(ConstantSynonym.D);
		BigDecimal s = getConstantValue(ConstantSynonym.S);

		BigDecimal t2 = getVariableValue(VariableSynonym.T2, timestamp);
		BigDecimal t3 = getVariableValue(VariableSynonym.T3, timestamp);
		BigDecimal p1 = getVariableValue(VariableSynonym.P1, timestamp);

		// Density is taken at the mean of T2 and T3 and at P1, not at the current p3 guess; for
		// example, T2 = 4 and T3 = 6 give a lookup at 5.
		BigDecimal rho = getRho(t2.add(t3).divide(BigDecimal.valueOf(2L), mathContext), p1);

		// deltaP = ff * (m/nc)^2 / (rho * S^2) * L / D, assembled from these two factors; a zero
		// nc throws ArithmeticException, which derive turns into NaN.
		BigDecimal factor1 = m.divide(nc, mathContext).pow(2);
		BigDecimal factor2 = BigDecimal.ONE.divide(rho.multiply(s.pow(2)), mathContext);

		return ff.multiply(factor1).multiply(factor2).multiply(l).divide(d, mathContext);
	}

	/**
	 * The result depends on p3 both directly and through rho, so each P3 iteration recomputes it.
	 */
	private BigDecimal calculateM(final BigDecimal p3, final Timestamp timestamp) {
		BigDecimal result = null;

		// M is defined as 0 if oPercent is at most 10
		BigDecimal o_percent = getVariableValue(VariableSynonym.OPERCENT, timestamp);

		// The threshold includes 10 itself, so a value of exactly 10 gives m = 0.
		if (o_percent.compareTo(BigDecimal.TEN) <= 0) {
			result = BigDecimal.ZERO;
		} else {
			// t3 and p4
			BigDecimal t3 = getVariableValue(VariableSynonym.T3, timestamp);
			BigDecimal p4 = getVariableValue(VariableSynonym.P4, timestamp);

			// From here o_percent is the excess over 10, so 60 becomes 50.
			o_percent = o_percent.subtract(BigDecimal.TEN);

			// rho, R and k_vmax
			BigDecimal rho = getRho(t3, p3);
			BigDecimal r = getConstantValue(ConstantSynonym.R);
			BigDecimal k_vmax = getConstantValue(ConstantSynonym.KVMAX);

			// and finally perform the calculation
			result = new BigDecimal("1.25");
			result = result.multiply(new BigDecimal("1E-5"));

			// The square root is taken in double precision, and rho comes from the lookup at (T3,
			// p3).
			BigDecimal sqrt = BigDecimal.valueOf(Math.sqrt(p3.multiply(rho).doubleValue()));

			result = result.multiply(sqrt);
			result = result.multiply(k_vmax).divide(r, mathContext);

			// exp((o/100) * ln R) equals R^(o/100); with the excess o = 50 this is sqrt(R), giving
			// m = 1.25e-5 * sqrt(p3 * rho) * KVMAX / sqrt(R).
			BigDecimal lnR = BigDecimal.valueOf(Math.log(r.doubleValue()));

			BigDecimal expArg = (o_percent.divide(BigDecimal.valueOf(100L), mathContext)).multiply(lnR);

			result = result.multiply(BigDecimal.valueOf(Math.exp(expArg.doubleValue())));

			// The extra factor applies only when P4/P3 is at most 0.42, and 0.42 itself is
			// included.
			if (p4.divide(p3, mathContext).compareTo(BigDecimal.valueOf(0.42)) <= 0) {
				result = result.multiply(calculateM_ExtraFactor(p3, p4));
			}
		}
		return result;
	}

	/**
	 * Returns 9.57 * x^1.2 * (1 - x^0.4) with x = p4/p3; at x = 0.42 this is about 0.99, so m
	 * barely changes on crossing the threshold.
	 */
	private BigDecimal calculateM_ExtraFactor(final BigDecimal p3, final BigDecimal p4) {
		BigDecimal result = BigDecimal.valueOf(9.57);
		double p4OverP3 = p4.divide(p3, mathContext).doubleValue();

		result = result.multiply(BigDecimal.valueOf(Math.pow(p4OverP3, 1.2)));

		result = result.multiply(BigDecimal.ONE.subtract(BigDecimal.valueOf(Math.pow(p4OverP3, 0.4))));

		return result;
	}

	/**
	 * Re = m * D / (nc * S * nu), with nu looked up at the mean of T2 and T3 and at P1; a zero
	 * denominator throws ArithmeticException.
	 */
	private BigDecimal calculateRe(final BigDecimal p3, final Timestamp timeStamp) {
		BigDecimal d = getConstantValue(ConstantSynonym.D);
		BigDecimal nc = getConstantValue(ConstantSynonym.nc);
		BigDecimal s = getConstantValue(ConstantSynonym.S);

		BigDecimal t2 = getVariableValue(VariableSynonym.T2, timeStamp);
		BigDecimal t3 = getVariableValue(VariableSynonym.T3, timeStamp);
		BigDecimal p1 = getVariableValue(VariableSynonym.P1, timeStamp);

		BigDecimal v = getNu(t2.add(t3).divide(BigDecimal.valueOf(2L), mathContext), p1);

		// m * D / (nc * S * v)

		BigDecimal nominator = calculateM(p3, timeStamp).multiply(d);
		BigDecimal denominator = nc.multiply(s).multiply(v);

		return nominator.divide(denominator, mathContext);

	}

	private BigDecimal calculateFf(final BigDecimal p3, final Timestamp timestamp) {

		// Both friction values are always computed, and the larger one is used.
		BigDecimal ffl = calculateFfl(p3, timestamp);
		BigDecimal ffr = calculateFfr();

		return ffl.max(ffr);
	}

	private BigDecimal calculateFfl(final BigDecimal p3, final Timestamp timeStamp) {
		BigDecimal re = calculateRe(p3, timeStamp);
		// Re is zero when m is zero, since m is a factor of the numerator; 64/Re would otherwise
		// divide by zero.
		if (re.compareTo(BigDecimal.ZERO) == 0) {
			// the re is evaluated to 0, can't calculate the formula
			throw new MZeroException("m = 0 so calculation cannot be applied");
		}

		// Three regimes: Re < 3000 gives 64/Re (2000 gives 0.032), Re < 100000 gives
		// 0.3164/Re^0.25 (10000 gives 0.03164), and larger Re gives 0.221/Re^0.237 + 0.0032.
		if (re.compareTo(BigDecimal.valueOf(3000)) < 0) {
			return BigDecimal.valueOf(64L).divide(re, mathContext);
		} else if (re.compareTo(BigDecimal.valueOf(100000)) < 0) {
			BigDecimal denominator = BigDecimal.valueOf(Math.pow(re.doubleValue(), 0.25));
			return BigDecimal.valueOf(0.3164).divide(denominator, mathContext);
		}

		BigDecimal denominator = BigDecimal.valueOf(Math.pow(re.doubleValue(), 0.237));
		BigDecimal result = BigDecimal.valueOf(0.221).divide(denominator, mathContext);

		return result.add(BigDecimal.valueOf(0.0032));
	}

	private BigDecimal calculateFfr() {
		BigDecimal d = getConstantValue(ConstantSynonym.D);
		BigDecimal r = getConstantValue(ConstantSynonym.r);

		// Computes 1 / (2 ln(D/(2r)) + 1.74)^2; for example, D = 2r makes the log zero, so the
		// result is 1/1.74^2, about 0.330. r here is a separate constant from R.
		double log = Math.log(d.divide(r.add(r), mathContext).doubleValue());
		// factor 2 * log + 1.74
		BigDecimal base = new BigDecimal(2.0 * log + 1.74);

		// so the result is 1 / base ^2
		BigDecimal denominator = base.pow(2);

		return BigDecimal.ONE.divide(denominator, mathContext);
	}

	private BigDecimal getH3(final BigDecimal t3, final BigDecimal p3) {
		// The lookup functions work in double, so values lose BigDecimal precision on the way in
		// and out.
		return BigDecimal.valueOf(getLookupFunctionProvider().getH3(t3.doubleValue(), p3.doubleValue()));
	}

	private BigDecimal getH1(final BigDecimal t1, final BigDecimal p1) {
		return BigDecimal.valueOf(getLookupFunctionProvider().getH1(t1.doubleValue(), p1.doubleValue()));
	}

	private BigDecimal getRho(final BigDecimal t, final BigDecimal p) {
		return BigDecimal.valueOf(getLookupFunctionProvider().getRho(t.doubleValue(), p.doubleValue()));
	}

	private BigDecimal getNu(final BigDecimal t, final BigDecimal p) {
		return BigDecimal.valueOf(getLookupFunctionProvider().getNu(t.doubleValue(), p.doubleValue()));
	}

	private BigDecimal getVariableValue(final VariableSynonym synonym, final Timestamp stamp) {

		// Assumes each point is a NumericDoubleData; any other point type fails the cast with
		// ClassCastException.
		double value = ((NumericDoubleData) dataSet.get(synonym).getTimeseriesData(stamp)).getDoubleValue();

		// transform into SI units if needed
		switch (synonym) {
		case P1:
		case P3:
		case P4:
			value = MathUtil.barToPascal(value);
			break;
		default:
			break;
		}

		return BigDecimal.valueOf(value);
	}

	private BigDecimal getConstantValue(final ConstantSynonym constant) {

		// The loop definition is fetched by coolingLoopName on every call, so that name must
		// already be set by initialize or getDrivingVariable.
		return BigDecimal.valueOf(getVariableInfoProvider().getCoolingLoopDefinition(coolingLoopName)
				.getConstantInfo(constant).getValue());
	}

	private LookupFunctionProvider getLookupFunctionProvider() {
		// Lazily falls back to the factory's class-based provider when none was injected.
		if (lookupFunctionProvider == null) {
			lookupFunctionProvider = LookupFunctionProviderFactory.getClassBasedProvider();
		}
		return lookupFunctionProvider;
	}

	private CoolingLoopDefinitionProvider getVariableInfoProvider() {
		if (coolingLoopDefinitionProvider == null) {
			// The factory caches its provider, so all V1 instances without an injected provider
			// share one.
			coolingLoopDefinitionProvider = CoolingLoopDefinitionProviderFactory.getClassBasedProvider();
		}
		return coolingLoopDefinitionProvider;
	}

	/**
	 * Unchecked signal used only to route a zero Re, meaning m = 0, to the NaN branch in derive.
	 */
	private static class MZeroException extends RuntimeException {
		private static final long serialVersionUID = 8474356281451398449L;

		MZeroException(final String string) {
			super(string);
		}
	}

}
