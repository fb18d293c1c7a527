package com.melnevo.index.resource.issue_reference;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Type of an artifact that can be related to an {@link IssueReference} in
 * Melnevo.
 */
@ExportToTypeScript
@IndexValueClass
public enum EIssueReferenceType {
	/** Issue trackers. */
	ISSUE("Issue"),
	/** Specification items. */
	SPEC_ITEM("Specification item");

	/**
	 * Human-readable name of the type.
	 */
	private final String readableName;

	/** Creates a new instance. */
	EIssueReferenceType(String readableName) {
		// The readable name is fixed per constant at construction; it is display text only, so
		// renaming it changes no stored value, unlike renaming the constant itself.
		this.readableName = readableName;
	}

	/**
	 * Gets the human-readable name of the type.
	 *
	 * @return The human-readable name of the type.
	 */
	public String getReadableName() {
		return readableName;
	}
}
