/*
 * Hands out cooling loop definition providers, caching each one in a static map. The class-based
 * provider is created on the first call and stored under a fixed key, and later calls return that
 * same instance.
 */
package cern.accsoft.cals.extr.derivations.lhc.cryo;

import cern.accsoft.cals.extr.derivations.lhc.cryo.spi.CoolingLoopDefinitionProviderClassBased;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CoolingLoopDefinitionProviderFactory {
	private static final String CLASS_BASED_FACTORY = "ClassBasedFactory";

	private static Map<String, CoolingLoopDefinitionProvider> factories = new LinkedHashMap<String, CoolingLoopDefinitionProvider>();

	private CoolingLoopDefinitionProviderFactory() {
		;
	}

	public static CoolingLoopDefinitionProvider getClassBasedProvider() {
		// A missing entry means no earlier call has stored a provider yet, so one is built and
		// kept.
		CoolingLoopDefinitionProvider factory = factories.get(CLASS_BASED_FACTORY);
		if (factory == null) {
			factory = new CoolingLoopDefinitionProviderClassBased();
			factories.put(CLASS_BASED_FACTORY, factory);
		}
		return factory;
	}
}
