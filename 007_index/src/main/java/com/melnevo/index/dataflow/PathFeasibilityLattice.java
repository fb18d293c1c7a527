package com.melnevo.index.dataflow;

import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * The lattice for record value feasibility.
 * <p>
 * The Lattice is:
 * <pre>
 * Top(Unknown) -> NULL -> Bot
 * Top(Unknown) -> Non-NULL -> Bot
 * </pre>
 * The moving towards bottom is used when checking a value on NON-NULL, making it infeasible for it to be null, yet it
 * was uncertain before AND was used in a earlier point in this path. When canceling a path however we move towards the
 * top (of the lattice), narrowing down the possible implementation.
 */
public class PathFeasibilityLattice extends EnumLatticeBase<PathFeasibilityLattice.EFeasibility> {

	/** Singleton */
	public static final PathFeasibilityLattice INSTANCE = new PathFeasibilityLattice();

	/** Singleton constructor. */
	private PathFeasibilityLattice() {
		super(EFeasibility.class);
	}

	/**
	 * Mapping of all possible feasibilities of this lattice
	 */
	public enum EFeasibility {

		/**
		 * Unknown is the state we assume as least concrete. Unknown means, it is not certain, whether the value is null or not null on the
		 * given point in the control flow.
		 */
		UNKNOWN,

		/**
		 * This value was canceled to have a NULL check in a earlier point of code, but also used in a later point. The
		 * analysis will flag this as an infeasible path.
		 */
		NULL,

		/**
		 * This value was canceled to have a NON-NULL check in a earlier point of code, but also used in a later point. The
		 * analysis will flag this as an infeasible path.
		 */
		NON_NULL,

		/**
		 * A null, followed by not null or vice versa check alternates the state to infeasible, which means it cannot be that case,
		 * as entering this node means the value must be both null and not null.
		 */
		INFEASIBLE_VALUE,

	}

	/**
	 * NULL joined with NON_NULL means both checks hold on the path, which is impossible and
	 * therefore infeasible; all other pairs follow the default enum ordering of the base class.
	 */
	@Override
	protected void addNonTrivialCombinations(TwoDimHashMap<EFeasibility, EFeasibility, EFeasibility> leastUpperBound) {
		// Move to Bottom in the Lattice when entering path with implication of opposed feasibility
		leastUpperBound.putValue(EFeasibility.NULL, EFeasibility.NON_NULL, EFeasibility.INFEASIBLE_VALUE);
	}

}
