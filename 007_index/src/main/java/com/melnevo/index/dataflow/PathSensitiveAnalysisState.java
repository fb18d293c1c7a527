package com.melnevo.index.dataflow;

import com.google.common.collect.ImmutableMap;

import java.util.Objects;

/**
 * Represents an analysis state for path sensitive analyses, comprised of a value state and a transient feasibility state. The value state represents the lattice value of an element, while the
 * feasibility state represents a transient feasibility, used to track whether paths are feasible depending on what path choices are made.
 */
public class PathSensitiveAnalysisState<ValueT> {

	/** Hashed equality only evaluates the value state */
	@Override
	public int hashCode() {
		// Must agree with equals, which also ignores the feasibility state.
		return Objects.hash(valueState);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		PathSensitiveAnalysisState<?> other = (PathSensitiveAnalysisState<?>) obj;
		// Two states with equal values but different feasibility count as equal, so feasibility
		// changes alone do not cause re-evaluation in the fixpoint iteration.
		if (!Objects.equals(valueState, other.valueState)) {
			return false;
		}
		return true;
	}

	/**
	 * A state is an immutable pairing of a value state and a feasibility state.
	 *
	 * @param valueState       The value state
	 * @param feasibilityState The feasibility state, may be empty.
	 */
	public PathSensitiveAnalysisState(ImmutableMap<String, ValueT> valueState,
			ImmutableMap<String, PathFeasibilityLattice.EFeasibility> feasibilityState) {
		this.valueState = valueState;
		this.feasibilityState = feasibilityState;
	}

	@Override
	public String toString() {
		return "State [valueState=" + getValueState() + ", feasibilityState=" + feasibilityState + "]";
	}

	/**
	 * Returns the complete immutable value state.
	 */
	public ImmutableMap<String, ValueT> getValueState() {
		return valueState;
	}

	/** Contains the value state, i.e. the actual lattice value we want to operate on */
	private final ImmutableMap<String, ValueT> valueState;

	/** The feasibility state, contains the transient information on whether a state is feasible based on the path decisions */
	final ImmutableMap<String, PathFeasibilityLattice.EFeasibility> feasibilityState;

}
