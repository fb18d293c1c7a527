package org.solmerio.lib.commons.serialization.objects;

import org.solmerio.lib.commons.serialization.SerializedEntityPool;

/**
 * A serialized {@link Class} object (e.g. the element type stored by an
 * {@link java.util.EnumSet}), given by the handle of its class description.
 */
public class SerializedClassObject extends SerializedObjectBase {

	/** Handle of the described class. */
	private final int classHandle;

	/** Constructor. Registers the class object in the given pool. */
	public SerializedClassObject(int classHandle, SerializedEntityPool pool) {
		super(pool);
		this.classHandle = classHandle;
	}

	/** Returns the handle of the described class. */
	public int getClassHandle() {
		return classHandle;
	}
}
