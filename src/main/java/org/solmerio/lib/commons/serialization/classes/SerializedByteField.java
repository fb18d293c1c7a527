package org.solmerio.lib.commons.serialization.classes;

/** Description of a field of type {@code byte}. Its values are stored as {@link Byte}. */
public class SerializedByteField extends SerializedFieldBase {

	/** Constructor. */
	public SerializedByteField(String name) {
		super(name);
	}

	/** {@inheritDoc} */
	@Override
	public char getTypeCode() {
		return 'B';
	}
}
