package com.melnevo.index.dataflow.nullpointer;

import com.melnevo.index.dataflow.EnumLatticeBase;

import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * A lattice representing null-ness attributes of variables.
 */
public class NullPointerLattice extends EnumLatticeBase<NullPointerLattice.ENullness> {

	/** Singleton instance of this lattice. */
	public static final NullPointerLattice INSTANCE = new NullPointerLattice();

	private NullPointerLattice() {
		super(ENullness.class);
	}

	@Override
	protected void addNonTrivialCombinations(
			TwoDimHashMap<ENullness, ENullness, ENullness> leastUpperBound) {
		// the least upper bound of NON_NULL and MAYBE_NULL is MAYBE_NULL
		leastUpperBound.putValue(ENullness.NON_NULL, ENullness.MAYBE_NULL, ENullness.MAYBE_NULL);
	}

	/**
	 * The declaration order is the enum's ordinal order, which the base lattice may rely on.
	 */
	public enum ENullness {
		UNKNOWN,
		NON_NULL,
		MAYBE_NULL,
		NULL
	}
}
