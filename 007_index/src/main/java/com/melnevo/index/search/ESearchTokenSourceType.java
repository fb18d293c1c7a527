package com.melnevo.index.search;

import org.solmerio.lib.commons.test.IndexValueClass;

/** The type of element for which a {@link SearchToken} was created. */
@IndexValueClass
public enum ESearchTokenSourceType {
	/** Matched path of a file. */
	PATH,

	/**
	 * Some code snippet in the source such as identifiers, comments or string contents.
	 */
	CODE,

	/** Matched issue ID or subject. */
	ISSUE,

	/** Commit message or commit hash. */
	COMMIT,

	/** Matched spec item ID or title. */
	SPEC_ITEM;

	/**
	 * Encoded bytes are consecutive letters from this value, so changing the order of constants
	 * changes the stored encoding.
	 */
	private static final int ENCODING_OFFSET = 97; // 'a'

	/** @return The encoding for this class. */
	/* package */ byte getEncodingByte() {
		return (byte) (ENCODING_OFFSET + this.ordinal());
	}

	/** @see #getEncodingByte */
	/* package */ static ESearchTokenSourceType fromEncodingByte(byte b) {
		// A byte outside the range of constants throws an ArrayIndexOutOfBoundsException.
		return ESearchTokenSourceType.values()[b - ENCODING_OFFSET];
	}
}
