package org.solmerio.lib.commons.serialization.objects;

import org.solmerio.lib.commons.serialization.SerializedEntityPool;

/** A serialized enum constant, given by its enum class and its name. */
public class SerializedEnumLiteral extends SerializedObjectBase {

	/** Handle of the enum class description. */
	private final int classHandle;

	/** The name of the enum constant. */
	private String literalName;

	/** Constructor. Registers the literal in the given pool. */
	public SerializedEnumLiteral(SerializedEntityPool pool, int enumClassHandle, String literalName) {
		super(pool);
		this.classHandle = enumClassHandle;
		this.literalName = literalName;
	}

	/**
	 * Creates a literal of the given enum class with the name of the given constant and returns
	 * its handle.
	 */
	public static int createLiteral(SerializedEntityPool pool, int enumClassHandle, Enum<?> value) {
		return new SerializedEnumLiteral(pool, enumClassHandle, value.name()).getHandle();
	}

	/** Returns the handle of the enum class description. */
	public int getClassHandle() {
		return classHandle;
	}

	/** Returns the name of the enum constant. */
	public String getLiteralName() {
		return literalName;
	}

	/** Sets the name of the enum constant. */
	public void setLiteralName(String literalName) {
		this.literalName = literalName;
	}
}
