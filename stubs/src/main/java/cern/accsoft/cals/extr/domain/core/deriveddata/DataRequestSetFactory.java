/*
 * Stand-in for the extraction framework's API, which can't be had here: a small working replacement
 * with only the members that the derivations and the example call.
 */
package cern.accsoft.cals.extr.domain.core.deriveddata;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives one request set per derivation class.
 */
public final class DataRequestSetFactory {

    private static final Map<Class<?>, DataRequestSet> SETS = new HashMap<>();

    private DataRequestSetFactory() {
    }

    public static synchronized DataRequestSet getInstance(Class<?> derivationClass) {
        return SETS.computeIfAbsent(derivationClass, c -> new DataRequestSet());
    }
}
