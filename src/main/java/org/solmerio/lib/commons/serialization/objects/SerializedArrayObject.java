package org.solmerio.lib.commons.serialization.objects;

import java.lang.reflect.Array;

import org.solmerio.lib.commons.serialization.SerializedEntityPool;

/**
 * A serialized array. Elements of primitive arrays are the primitive values, elements of object
 * arrays are handles (0 for <code>null</code>).
 */
public class SerializedArrayObject extends SerializedObjectBase {

	/** Handle of the array class description, e.g. of {@code [I}. */
	private final int classHandle;

	/**
	 * The elements: a primitive array for primitive arrays, an {@code int[]} of handles for object
	 * arrays.
	 */
	private final Object values;

	/**
	 * Constructor. Registers the array in the given pool.
	 *
	 * @param values
	 *            a primitive array for a primitive array class, an {@code int[]} of handles for an
	 *            object array class. The array is used, not copied.
	 */
	public SerializedArrayObject(int classHandle, Object values, SerializedEntityPool pool) {
		super(pool);
		this.classHandle = classHandle;
		this.values = values;
	}

	/** Returns the handle of the array class description. */
	public int getClassHandle() {
		return classHandle;
	}

	/** Returns the number of elements. */
	public int size() {
		return Array.getLength(values);
	}

	/** Returns the element at the given index, boxed (a handle for object arrays). */
	public Object getValue(int index) {
		return Array.get(values, index);
	}

	/**
	 * Creates the element storage for an array of the given array class name (e.g. {@code [I} or
	 * {@code [Ljava.lang.String;}) and size: a primitive array, or an {@code int[]} of handles for
	 * object arrays.
	 */
	public static Object createValues(String arrayClassName, int size) {
		return switch (arrayClassName.charAt(1)) {
			case 'Z' -> new boolean[size];
			case 'B' -> new byte[size];
			case 'C' -> new char[size];
			case 'S' -> new short[size];
			case 'F' -> new float[size];
			case 'J' -> new long[size];
			case 'D' -> new double[size];
			default -> new int[size];
		};
	}
}
