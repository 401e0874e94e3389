/*
 * Hands out one class-based helium property provider, built on the first call and kept in a static
 * map under a fixed key.
 */
package cern.accsoft.cals.extr.derivations.lhc.cryo;

import cern.accsoft.cals.extr.derivations.lhc.cryo.spi.LookupFunctionProviderClassBased;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LookupFunctionProviderFactory {
	private static final String CLASS_BASED_FACTORY = "ClassBasedFactory";

	private static Map<String, LookupFunctionProvider> factories = new LinkedHashMap<String, LookupFunctionProvider>();

	private LookupFunctionProviderFactory() {
		;
	}

	public static LookupFunctionProvider getClassBasedProvider() {
		LookupFunctionProvider factory = factories.get(CLASS_BASED_FACTORY);
		// Later calls find the stored instance here and return it, so every caller shares one
		// provider.
		if (factory == null) {
			factory = new LookupFunctionProviderClassBased();
			factories.put(CLASS_BASED_FACTORY, factory);
		}
		return factory;
	}
}
