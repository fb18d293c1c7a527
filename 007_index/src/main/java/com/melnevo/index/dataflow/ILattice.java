package com.melnevo.index.dataflow;

/**
 * A lattice of values with a bottom value and a least upper bound for each pair of values.
 *
 * @param <ValueT> The type of the values in this lattice.
 */
public interface ILattice<ValueT> {

	/**
	 * Returns the smallest value greater than or equal to both value1 and value2.
	 */
	ValueT leastUpperBound(ValueT value1, ValueT value2);

	/**
	 * Returns the bottom value of this lattice.
	 */
	ValueT getBottom();

	/**
	 * Returns the class of values used in this lattice.
	 */
	Class<ValueT> getValueType();
}
