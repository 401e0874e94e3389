/*
 * Holds one loop's inputs and constants keyed by synonym; each lookup reads the map it was given,
 * so a synonym absent from it gives null.
 */
package cern.accsoft.cals.extr.derivations.lhc.cryo;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The inputs and constants of one cooling loop. A synonym the loop lacks gives null.
 */
public class CoolingLoopDefinition {
	private final Map<VariableSynonym, VariableInfo> variableInfos;
	private final Map<ConstantSynonym, ConstantInfo> constantInfos;

	public CoolingLoopDefinition(final Map<VariableSynonym, VariableInfo> variableInfos,
			final Map<ConstantSynonym, ConstantInfo> constantInfos) {
		this.variableInfos = variableInfos;
		this.constantInfos = constantInfos;
	}

	public Set<VariableInfo> getVariableInfos() {
		// Builds a new set in the map's iteration order, so changing it leaves the definition's
		// map untouched.
		return new LinkedHashSet<VariableInfo>(variableInfos.values());
	}

	public VariableInfo getVariableInfo(final VariableSynonym synonym) {
		return variableInfos.get(synonym);
	}

	public ConstantInfo getConstantInfo(final ConstantSynonym synonym) {
		return constantInfos.get(synonym);
	}
}
