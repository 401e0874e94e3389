/*
 * Stores copies of the constant and variable-name maps it is handed, one pair per derived variable
 * name, and on request turns the entries whose keys match a synonym's name into a
 * CoolingLoopDefinition. Both fill methods should run for a loop before its definition is asked
 * for, or that half of the definition comes out empty. Keys that match no synonym are dropped. A
 * later fill for the same name replaces the earlier map.
 */
package cern.accsoft.cals.extr.derivations.lhc.cryo.spi;

import cern.accsoft.cals.extr.derivations.lhc.cryo.ConstantInfo;
import cern.accsoft.cals.extr.derivations.lhc.cryo.ConstantSynonym;
import cern.accsoft.cals.extr.derivations.lhc.cryo.CoolingLoopDefinition;
import cern.accsoft.cals.extr.derivations.lhc.cryo.CoolingLoopDefinitionProvider;
import cern.accsoft.cals.extr.derivations.lhc.cryo.VariableInfo;
import cern.accsoft.cals.extr.derivations.lhc.cryo.VariableSynonym;
import cern.accsoft.cals.extr.domain.core.metadata.Variable;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps, per cooling loop (the derived variable's name), the derivation constants and variable names it is handed,
 * keyed by the synonyms' names (P1 -> the variable logged for P1, QS -> its value), and builds the loop's definition
 * from them. A synonym the loop lacks is left out of its definition.
 */
public class CoolingLoopDefinitionProviderClassBased implements CoolingLoopDefinitionProvider {
	private final Map<String, Map<String, Double>> loop2Constants = new HashMap<String, Map<String, Double>>();
	private final Map<String, Map<String, String>> loop2Variables = new HashMap<String, Map<String, String>>();

	public void fillLoop2ConstantsMap(final Map<String, Double> derivationConstants, final Variable variable) {
		// Copied, so later changes to the caller's map do not reach the stored constants.
		loop2Constants.put(variable.getVariableName(), new HashMap<String, Double>(derivationConstants));
	}

	public void fillLoop2VariablesMap(final Map<String, String> derivationVarNames, final Variable variable) {
		loop2Variables.put(variable.getVariableName(), new HashMap<String, String>(derivationVarNames));
	}

	public CoolingLoopDefinition getCoolingLoopDefinition(final String loopName) {
		// An unknown loop name gives empty maps here rather than a failure, so the definition has
		// no entries and every lookup on it returns null.
		Map<String, String> variables = loop2Variables.getOrDefault(loopName, Collections.<String, String> emptyMap());
		Map<String, Double> constants = loop2Constants.getOrDefault(loopName, Collections.<String, Double> emptyMap());

		Map<VariableSynonym, VariableInfo> variableInfos = new EnumMap<VariableSynonym, VariableInfo>(VariableSynonym.class);
		for (VariableSynonym synonym : VariableSynonym.values()) {
			// Matching is by exact enum name, so a key "p1" would not count for P1.
			if (variables.containsKey(synonym.name())) {
				variableInfos.put(synonym, new VariableInfo(synonym, variables.get(synonym.name())));
			}
		}

		Map<ConstantSynonym, ConstantInfo> constantInfos = new EnumMap<ConstantSynonym, ConstantInfo>(ConstantSynonym.class);
		for (ConstantSynonym synonym : ConstantSynonym.values()) {
			// Only keys present are added, so a missing constant stays absent from the EnumMap
			// rather than defaulting to zero.
			if (constants.containsKey(synonym.name())) {
				constantInfos.put(synonym, new ConstantInfo(constants.get(synonym.name())));
			}
		}

		return new CoolingLoopDefinition(variableInfos, constantInfos);
	}
}
