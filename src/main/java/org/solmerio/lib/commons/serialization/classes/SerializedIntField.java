package org.solmerio.lib.commons.serialization.classes;

/** Description of a field of type {@code int}. Its values are stored as {@link Integer}. */
public class SerializedIntField extends SerializedFieldBase {

	/** Constructor. */
	public SerializedIntField(String name) {
		super(name);
	}

	/** {@inheritDoc} */
	@Override
	public char getTypeCode() {
		return 'I';
	}
}
