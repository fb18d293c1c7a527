package org.solmerio.lib.commons.serialization.objects;

import org.solmerio.lib.commons.serialization.SerializedEntityPool;

/** A serialized {@link String}. */
public class SerializedStringObject extends SerializedObjectBase {

	/** The string value. */
	private String value;

	/** Constructor. Registers the string in the given pool. */
	public SerializedStringObject(String value, SerializedEntityPool pool) {
		super(pool);
		this.value = value;
	}

	/** Returns the string value. */
	public String getValue() {
		return value;
	}

	/** Sets the string value. This changes all objects that refer to this string. */
	public void setValue(String value) {
		this.value = value;
	}
}
