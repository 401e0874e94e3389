package cern.accsoft.cals.extr.derivations.lhc.cryo;

/**
 * The inputs of a cooling loop, each logged under a variable of its own.
 */
public enum VariableSynonym {
	P1, P3, P4, T1, T2, T3, QEH, OPERCENT
}
