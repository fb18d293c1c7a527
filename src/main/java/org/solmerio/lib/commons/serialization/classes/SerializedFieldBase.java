package org.solmerio.lib.commons.serialization.classes;

/**
 * Base class of the field descriptions of a {@link SerializedClass}. The subclasses determine the
 * field type.
 */
public abstract class SerializedFieldBase {

	/** The field name. */
	private String name;

	/** Constructor. */
	protected SerializedFieldBase(String name) {
		this.name = name;
	}

	/** Returns the field name. */
	public String getName() {
		return name;
	}

	/** Sets the field name. */
	/* package */ void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the type code of the field as used by Java serialization, e.g. {@code I} for int
	 * or {@code L} for an object.
	 */
	public abstract char getTypeCode();
}
