package org.solmerio.lib.commons.serialization.classes;

/** Description of a field of type {@code long}. Its values are stored as {@link Long}. */
public class SerializedLongField extends SerializedFieldBase {

	/** Constructor. */
	public SerializedLongField(String name) {
		super(name);
	}

	/** {@inheritDoc} */
	@Override
	public char getTypeCode() {
		return 'J';
	}
}
