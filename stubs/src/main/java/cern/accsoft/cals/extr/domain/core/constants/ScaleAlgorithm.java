/*
 * Stand-in for the extraction framework's API, which can't be had here: a small working replacement
 * with only the members that the derivations and the example call.
 */
package cern.accsoft.cals.extr.domain.core.constants;

/**
 * REPEAT: each fixed-interval point carries the last value logged at or before it.
 */
public enum ScaleAlgorithm {
    REPEAT
}
