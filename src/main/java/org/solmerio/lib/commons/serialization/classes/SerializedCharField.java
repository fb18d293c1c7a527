package org.solmerio.lib.commons.serialization.classes;

/** Description of a field of type {@code char}. Its values are stored as {@link Character}. */
public class SerializedCharField extends SerializedFieldBase {

	/** Constructor. */
	public SerializedCharField(String name) {
		super(name);
	}

	/** {@inheritDoc} */
	@Override
	public char getTypeCode() {
		return 'C';
	}
}
