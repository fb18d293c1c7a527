package com.melnevo.index.dataflow.controlflowgraph;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.PairList;

/**
 * What is known about variables from the condition of a conditional {@link ControlFlowNode}. For each branch, the
 * branch info lists pairs of a variable and whether that variable is null when the branch is taken (<code>true</code>
 * for null, <code>false</code> for not null). The lists are filled by the condition heuristics and are mutable.
 */
public class Condition {

	/** Nullness of variables when the condition holds. */
	private final PairList<String, Boolean> yesBranchInfo = new PairList<>();

	/** Nullness of variables when the condition does not hold. */
	private final PairList<String, Boolean> noBranchInfo = new PairList<>();

	/** The variables that are checked for null in the condition. */
	private final Set<String> nullCheckedVariables = new HashSet<>();

	/**
	 * Returns the (mutable) list of variables with their nullness (<code>true</code> for null) when the condition
	 * holds.
	 */
	public PairList<String, Boolean> getYesBranchInfo() {
		return yesBranchInfo;
	}

	/**
	 * Returns the (mutable) list of variables with their nullness (<code>true</code> for null) when the condition does
	 * not hold.
	 */
	public PairList<String, Boolean> getNoBranchInfo() {
		return noBranchInfo;
	}

	/** Returns the (mutable) set of variables that are checked for null in the condition. */
	public Set<String> getNullCheckedVariables() {
		return nullCheckedVariables;
	}
}
