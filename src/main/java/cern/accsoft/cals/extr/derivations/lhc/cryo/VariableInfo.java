package cern.accsoft.cals.extr.derivations.lhc.cryo;

/**
 * One input of a cooling loop: its synonym and the name of the variable logged for it.
 */
public class VariableInfo {
	private final VariableSynonym variableSynonym;
	private final String variableName;

	public VariableInfo(final VariableSynonym variableSynonym, final String variableName) {
		this.variableSynonym = variableSynonym;
		this.variableName = variableName;
	}

	public VariableSynonym getVariableSynonym() {
		return variableSynonym;
	}

	public String getVariableName() {
		return variableName;
	}
}
