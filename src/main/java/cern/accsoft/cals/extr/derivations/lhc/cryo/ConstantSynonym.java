package cern.accsoft.cals.extr.derivations.lhc.cryo;

/**
 * The constants of a cooling loop. R and r are two constants.
 */
public enum ConstantSynonym {
	QS, nc, L, D, S, R, KVMAX, r
}
