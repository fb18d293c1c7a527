package org.solmerio.lib.commons.serialization.classes;

/** Description of a field of type {@code double}. Its values are stored as {@link Double}. */
public class SerializedDoubleField extends SerializedFieldBase {

	/** Constructor. */
	public SerializedDoubleField(String name) {
		super(name);
	}

	/** {@inheritDoc} */
	@Override
	public char getTypeCode() {
		return 'D';
	}
}
