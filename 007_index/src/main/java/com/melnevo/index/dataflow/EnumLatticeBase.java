package com.melnevo.index.dataflow;

import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * A lattice whose elements are represented in an Enum. The order of the enum values determines the order in this
 * lattice, i.e. for consecutive values a and b in the lattice, a is smaller than b. The first value in the lattice is
 * the bottom value, the last the top value. This lattice is based on a structure as in the following image:
 * <p>
 * Top
 * / | \
 * a b c
 * \ | /
 * Bottom
 * <p>
 * In such a lattice, the least upper bound of two values a and b is either b, if there exists a path from a to b (having
 * the lower index a and the higher index b), c or top. All combinations not leading to c or top as the least upper bound
 * need to be specified in an inheriting class.
 *
 * @param <EnumT> The actual type of the enum based lattice.
 */
public abstract class EnumLatticeBase<EnumT extends Enum<EnumT>> implements ILattice<EnumT> {

	private final TwoDimHashMap<EnumT, EnumT, EnumT> leastUpperBound = new TwoDimHashMap<>();
	private Class<EnumT> enumClass;
	private EnumT bottom;

	public EnumLatticeBase(Class<EnumT> enumClass) {
		this.enumClass = enumClass;
		// Relies on declaration order: the first constant is bottom and the last is top, so the
		// enum must have at least one constant.
		EnumT[] values = enumClass.getEnumConstants();
		bottom = values[0];
		EnumT top = values[values.length - 1];

		for (EnumT latticeValue : values) {
			// Only pairs with the lower ordinal first are stored; leastUpperBound sorts its
			// arguments to match this layout.
			leastUpperBound.putValue(latticeValue, latticeValue, latticeValue);

			leastUpperBound.putValue(bottom, latticeValue, latticeValue);
			// Entries are written for bottom first and top second, so the pair (bottom, top)
			// resolves to top as required.
			leastUpperBound.putValue(latticeValue, top, top);
		}

		// Runs after the trivial entries, so a subclass may override any of them; pairs it does
		// not add yield null from the lookup.
		addNonTrivialCombinations(leastUpperBound);
	}

	/**
	 * Adds the combinations that are neither top nor one of a or b, i.e. combinations where there is a path from a to b
	 * in the lattice.
	 */
	protected abstract void addNonTrivialCombinations(
			TwoDimHashMap<EnumT, EnumT, EnumT> leastUpperBoundMap);

	@Override
	public EnumT leastUpperBound(EnumT value1, EnumT value2) {
		EnumT lower = value1;
		EnumT higher = value2;
		// Orders the arguments by ordinal so that lookups hit the entries stored with the lower
		// value first.
		if (value1.ordinal() > value2.ordinal()) {
			lower = value2;
			higher = value1;
		}
		return leastUpperBound.getValue(lower, higher);
	}

	@Override
	public EnumT getBottom() {
		return bottom;
	}

	@Override
	public Class<EnumT> getValueType() {
		return enumClass;
	}

}
