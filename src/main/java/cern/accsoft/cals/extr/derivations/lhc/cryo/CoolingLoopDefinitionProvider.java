package cern.accsoft.cals.extr.derivations.lhc.cryo;

import cern.accsoft.cals.extr.domain.core.metadata.Variable;

import java.util.Map;

/**
 * Keeps, per cooling loop, the constants and variable names that the derivation is given, keyed by the synonyms'
 * names, and gives each loop's definition.
 */
public interface CoolingLoopDefinitionProvider {

	void fillLoop2ConstantsMap(Map<String, Double> derivationConstants, Variable variable);

	void fillLoop2VariablesMap(Map<String, String> derivationVarNames, Variable variable);

	CoolingLoopDefinition getCoolingLoopDefinition(String loopName);
}
