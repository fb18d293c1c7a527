package org.solmerio.lib.commons.serialization.objects;

import org.solmerio.lib.commons.serialization.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;

/**
 * Base class of the serialized values that may be referenced from fields, arrays or custom data:
 * objects, strings, arrays, enum literals and class objects.
 */
public abstract class SerializedObjectBase extends SerializedEntityBase {

	/** Constructor. Registers the object in the given pool. */
	protected SerializedObjectBase(SerializedEntityPool pool) {
		super(pool);
	}
}
