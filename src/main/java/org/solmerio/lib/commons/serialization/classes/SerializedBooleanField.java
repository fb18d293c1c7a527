package org.solmerio.lib.commons.serialization.classes;

/** Description of a field of type {@code boolean}. Its values are stored as {@link Boolean}. */
public class SerializedBooleanField extends SerializedFieldBase {

	/** Constructor. */
	public SerializedBooleanField(String name) {
		super(name);
	}

	/** {@inheritDoc} */
	@Override
	public char getTypeCode() {
		return 'Z';
	}
}
