package com.melnevo.index.dataflow;

/**
 * A lattice of three values of an enum that form a chain: bottom, middle and top. The least upper bound of two values
 * is the higher one.
 *
 * @param <ValueT>
 *            the enum of the values.
 */
public class TernaryLattice<ValueT extends Enum<ValueT>> implements ILattice<ValueT> {

	/** The bottom value. */
	private final ValueT bottom;

	/** The value between bottom and top. */
	private final ValueT middle;

	/** The top value. */
	private final ValueT top;

	/** Constructor. */
	public TernaryLattice(ValueT bottom, ValueT middle, ValueT top) {
		this.bottom = bottom;
		this.middle = middle;
		this.top = top;
	}

	@Override
	public ValueT leastUpperBound(ValueT value1, ValueT value2) {
		if (value1 == top || value2 == top) {
			return top;
		}
		if (value1 == middle || value2 == middle) {
			return middle;
		}
		return bottom;
	}

	@Override
	public ValueT getBottom() {
		return bottom;
	}

	@Override
	public Class<ValueT> getValueType() {
		return bottom.getDeclaringClass();
	}
}
