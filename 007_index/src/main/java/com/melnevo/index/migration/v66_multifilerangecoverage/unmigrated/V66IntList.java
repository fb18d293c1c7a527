package com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated;

import java.io.Serializable;

/**
 * List of primitive <code>int</code> items. Unlike a normal list, this one does
 * not support removal of entries.
 */
public class V66IntList extends V66ManagedIntArray implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Adds an object to the collection. */
	public void add(int obj) {
		// Take the slot index before growing, because addArrayElement raises size by one.
		int index = size;
		addArrayElement();
		// The new slot is written only after any resize, so the value lands in the current array.
		array[index] = obj;
	}

}
