package com.melnevo.index.resource.element_details;

import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Indicates a special type of the underlying file.
 */
@IndexValueClass
public class STFileType extends TokenElementDetailBase {

	private static final long serialVersionUID = 1L;

	/** Enumeration for {@link STFileType}. */
	@IndexValueClass
	private enum EFileTypes {

		/** Indicates a code file. */
		CODE_FILE,

		/** Indicates a type definition file. */
		TYPES_FILE
	}

	/** The {@link EFileTypes} */
	private final EFileTypes type;

	/**
	 * Private so that CODE and TYPES are the only instances that can be created here.
	 */
	private STFileType(EFileTypes type) {
		this.type = type;
	}

	/** The {@link STFileType} for code files. */
	public static final STFileType CODE = new STFileType(EFileTypes.CODE_FILE);

	/** The {@link STFileType} for type definition files. */
	public static final STFileType TYPES = new STFileType(EFileTypes.TYPES_FILE);

	@Override
	public boolean equals(Object obj) {
		// Compares by type, so copies produced by deserialization still equal CODE or TYPES.
		return ((obj instanceof STFileType) && ((STFileType) obj).type.equals(type));
	}

	@Override
	public int hashCode() {
		// Consistent with equals, which also compares only the type.
		return type.hashCode();
	}

}
