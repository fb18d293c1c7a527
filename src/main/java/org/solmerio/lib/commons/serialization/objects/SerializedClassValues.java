package org.solmerio.lib.commons.serialization.objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The data an object stores for one class of its class hierarchy: the values of the class's
 * fields (by field index; primitives boxed, objects as handles with 0 for <code>null</code>) and
 * the custom data a {@code writeObject} method writes. Custom data is a list of
 * {@code byte[]} (primitive block data) and {@link Integer} handles (objects). It is kept as
 * pre-field data for classes without serialized fields and as post-field data otherwise, e.g. the
 * post-field data of an {@link java.util.ArrayList} is the capacity block followed by the element
 * handles.
 */
public class SerializedClassValues {

	/** The field values by field index. */
	private final List<@Nullable Object> values;

	/** Custom data written before the field values. */
	private final List<Object> preFieldData = new ArrayList<>();

	/** Custom data written after the field values. */
	private final List<Object> postFieldData = new ArrayList<>();

	/**
	 * Constructor.
	 *
	 * @param valueCount
	 *            the number of values, which are initially <code>null</code> (a missing value is
	 *            serialized as 0, <code>false</code> or <code>null</code>).
	 */
	public SerializedClassValues(int valueCount) {
		values = new ArrayList<>(Collections.nCopies(valueCount, null));
	}

	/** Returns the value at the given field index, <code>null</code> if there is none. */
	public @Nullable Object getValue(int index) {
		if (index >= values.size()) {
			return null;
		}
		return values.get(index);
	}

	/** Sets the value at the given field index, extending the values as needed. */
	public void setValue(int index, @Nullable Object value) {
		while (values.size() <= index) {
			values.add(null);
		}
		values.set(index, value);
	}

	/** Removes the value at the given field index, so the following values move up by one. */
	public void removeValue(int index) {
		if (index < values.size()) {
			values.remove(index);
		}
	}

	/** Returns the (modifiable) custom data written before the field values. */
	public List<Object> getPreFieldData() {
		return preFieldData;
	}

	/** Returns the (modifiable) custom data written after the field values. */
	public List<Object> getPostFieldData() {
		return postFieldData;
	}

	/** Appends a copy of the given primitive data to the pre-field or post-field data. */
	public void appendData(byte[] data, boolean toPreFieldData) {
		List<Object> target = toPreFieldData ? preFieldData : postFieldData;
		target.add(Arrays.copyOf(data, data.length));
	}
}
