package org.solmerio.lib.commons.serialization.classes;

/** Description of a field of type {@code short}. Its values are stored as {@link Short}. */
public class SerializedShortField extends SerializedFieldBase {

	/** Constructor. */
	public SerializedShortField(String name) {
		super(name);
	}

	/** {@inheritDoc} */
	@Override
	public char getTypeCode() {
		return 'S';
	}
}
