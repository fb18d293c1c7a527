package org.solmerio.lib.commons.serialization.classes;

/** Description of a field of type {@code float}. Its values are stored as {@link Float}. */
public class SerializedFloatField extends SerializedFieldBase {

	/** Constructor. */
	public SerializedFloatField(String name) {
		super(name);
	}

	/** {@inheritDoc} */
	@Override
	public char getTypeCode() {
		return 'F';
	}
}
