package com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated;

import java.io.Serializable;

/** Backing implementation for int array logic. */
public class V66ManagedIntArray implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The current size of the collection. */
	protected int size = 0;

	/** The storage. */
	protected int[] array = new int[8];

	/** Adds an additional array element. */
	protected void addArrayElement() {
		addArrayElements(1);
	}

	/**
	 * Adds a given number of array elements. Note that array elements are not
	 * properly initialized afterwards. You are supposed to do this yourself!
	 */
	protected void addArrayElements(int amount) {
		// Grows when the new size would reach the capacity, so at least one slot always stays
		// free. Example: length 8, size 7, amount 1 gives 8 >= 8, so the array grows to 16.
		if (size + amount >= array.length) {
			int newSize = 2 * array.length;
			// Keep doubling until the capacity is strictly above the new size, which covers large
			// amounts in one step.
			while (newSize <= size + amount) {
				newSize *= 2;
			}
			int[] oldArray = array;
			array = new int[newSize];
			// Only the first size entries hold data, so only they are copied.
			System.arraycopy(oldArray, 0, array, 0, size);
		}
		// The new slots count toward size but stay zero until the caller fills them.
		size += amount;
	}

}
