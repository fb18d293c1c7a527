package com.melnevo.index.dataflow.division_by_zero;

import com.melnevo.index.dataflow.ILattice;

/**
 * A {@link ILattice} for tracking two information about variables:
 * <ul>
 *     <li>Whether the variable has been used in a division or a modulo.</li>
 *     <li>The value of the variable. (has to be supported by the {@link AdvancedIntVariableWriteResolver})</li>
 * </ul>
 */
public class DivisionByZeroLattice implements ILattice<DivisionByZeroLattice.DivByZeroAnalysisState> {

	/**
	 * Singleton instance.
	 */
	public static final DivisionByZeroLattice INSTANCE = new DivisionByZeroLattice();

	/**
	 * The un-initialized state of a variable.
	 */
	private static final DivByZeroAnalysisState UNKNOWN_STATE = new DivByZeroAnalysisState(EVariableState.UNKNOWN, -1,
			-1);
	/**
	 * The state in which we don't know anything about the variable.
	 */
	private static final DivByZeroAnalysisState OTHER_STATE = new DivByZeroAnalysisState(EVariableState.OTHER, -1, -1);
	/**
	 * The state indicating a division by the variable had occurred.
	 */
	private static final DivByZeroAnalysisState DIV_BY_ZERO_STATE = new DivByZeroAnalysisState(
			EVariableState.DIV_BY_ZERO, -1, -1);
	/**
	 * The state indicating a modulo division by the variable had occurred.
	 */
	private static final DivByZeroAnalysisState MOD_BY_ZERO_STATE = new DivByZeroAnalysisState(
			EVariableState.MOD_BY_ZERO, -1, -1);

	@Override
	public DivByZeroAnalysisState leastUpperBound(DivByZeroAnalysisState value1, DivByZeroAnalysisState value2) {
		// States are compared by identity, so only the shared singleton constants match; INT_VALUE
		// states are always fresh objects.
		if (value1 == UNKNOWN_STATE) {
			return value2;
		}
		if (value2 == UNKNOWN_STATE) {
			return value1;
		}
		// OTHER gives way to any more specific state, so a known value or a zero flag from one
		// path wins over an unknown one.
		if (value1 == OTHER_STATE) {
			return value2;
		}
		if (value2 == OTHER_STATE) {
			return value1;
		}
		// A division flag wins over a modulo flag, and either wins over an integer value, so a
		// possible zero divisor on any path is kept.
		if (value1 == DIV_BY_ZERO_STATE) {
			return value1;
		}
		if (value2 == DIV_BY_ZERO_STATE) {
			return value2;
		}
		if (value1 == MOD_BY_ZERO_STATE) {
			return value1;
		}
		if (value2 == MOD_BY_ZERO_STATE) {
			return value2;
		}

		// both states come from the same node -> decide by their creation time

		if (value1.nodeId == value2.nodeId) {
			return leastUpperBoundForSameNode(value1, value2);
		}

		// take the state from a higher node
		if (value1.nodeId < value2.nodeId) {
			return value2;
		}
		return value1;
	}

	/**
	 * Time stamp based determination for least upper bound if both states originate from the same
	 * node.
	 */
	private static DivByZeroAnalysisState leastUpperBoundForSameNode(DivByZeroAnalysisState value1,
																	 DivByZeroAnalysisState value2) {
		// in case one state is younger return the older state
		if (value1.creationTimeStamp < value2.creationTimeStamp) {
			return value1;
		}
		if (value1.creationTimeStamp > value2.creationTimeStamp) {
			return value2;
		}

		// create a new state with a decremented timestamp
		return new DivByZeroAnalysisState(value1.variableState, value1.variableValue, value1.nodeId,
				value1.creationTimeStamp - 1);
	}

	@Override
	public DivByZeroAnalysisState getBottom() {
		return UNKNOWN_STATE;
	}

	@Override
	public Class<DivByZeroAnalysisState> getValueType() {
		// Valid because the bottom element is always a DivByZeroAnalysisState.
		return (Class<DivByZeroAnalysisState>) getBottom().getClass();
	}

	public enum EVariableState {
		UNKNOWN, OTHER, INT_VALUE, DIV_BY_ZERO, MOD_BY_ZERO
	}

	/**
	 * Node id and creation time are used only to order INT_VALUE states in joins; the constant
	 * states use -1 for both value and node.
	 */
	public static class DivByZeroAnalysisState {

		private final int variableValue;
		private final EVariableState variableState;

		/**
		 * We use this value to determine the newer state for the same {@link #nodeId}
		 */
		private final long creationTimeStamp;

		/**
		 * The node which this state originated from.
		 */
		private final int nodeId;

		private DivByZeroAnalysisState(EVariableState variableState, int variableValue, int nodeId) {
			this.variableValue = variableValue;
			this.variableState = variableState;
			this.nodeId = nodeId;
			// Millisecond wall-clock time, so states created in the same millisecond get equal
			// timestamps.
			this.creationTimeStamp = System.currentTimeMillis();
		}

		private DivByZeroAnalysisState(EVariableState variableState, int variableValue, int nodeId,
									   long creationTimeStamp) {
			this.variableValue = variableValue;
			this.variableState = variableState;
			this.nodeId = nodeId;
			this.creationTimeStamp = creationTimeStamp;
		}

		public EVariableState getState() {
			return variableState;
		}

		public int getValue() {
			return variableValue;
		}

		@Override
		public String toString() {
			if (getState() == EVariableState.INT_VALUE) {
				return getState().toString() + "(" + getValue() + ")";
			} else {
				return getState().toString();
			}
		}
	}

	/**
	 * Returns the UNKNOWN singleton; leastUpperBound depends on callers using this instance rather
	 * than a new one.
	 */
	public static DivByZeroAnalysisState getUnknownState() {
		return INSTANCE.getBottom();
	}

	public static DivByZeroAnalysisState getOtherState() {
		return OTHER_STATE;
	}

	public static DivByZeroAnalysisState getValueState(int value, int nodeId) {
		return new DivByZeroAnalysisState(EVariableState.INT_VALUE, value, nodeId);
	}

	public static DivByZeroAnalysisState getDivByZeroState() {
		return DIV_BY_ZERO_STATE;
	}

	public static DivByZeroAnalysisState getModByZeroState() {
		return MOD_BY_ZERO_STATE;
	}
}
