package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.io.Serializable;

/**
 * A list of pairs that is implemented optimized for memory usage. To save on
 * overhead it is not possible to remove or modify any element once added.
 *
 * @param <S>
 *            the type of the first/left element
 * @param <T>
 *            the type of the second/right element
 */
public class V48PairList<S, T> implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Current number of elements in this list. */
	private int size = 0;

	/** Elements of the Pairs. */
	private Object[] firstElements;
	/**
	 * Holds the right elements; it pairs by index with firstElements, and only the first size
	 * entries of each array are in use.
	 */
	private Object[] secondElements;

	/** If this list is empty. */
	public boolean isEmpty() {
		// Only the size counter is checked, not the arrays, which may be longer.
		return size == 0;
	}

}
