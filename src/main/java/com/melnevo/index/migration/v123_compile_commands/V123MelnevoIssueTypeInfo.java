package com.melnevo.index.migration.v123_compile_commands;

import java.io.Serializable;

/**
 * Stored form of the type of a spec item at storage version 123.
 */
public final class V123MelnevoIssueTypeInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The type of the item. */
	private String type;

	/** The abbreviation of the type. */
	private String typeAbbreviation;

	@Override
	public String toString() {
		return type + " (" + typeAbbreviation + ")";
	}
}
