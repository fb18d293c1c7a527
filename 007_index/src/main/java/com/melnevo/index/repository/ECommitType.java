package com.melnevo.index.repository;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Commit type used to differentiate commits into pre-defined categories
 */
@ExportToTypeScript
@IndexValueClass
public enum ECommitType {

	/** Code commit */
	CODE_COMMIT("Code Commit"),

	/** Architecture change */
	ARCHITECTURE_CHANGE("Architecture Changes"),

	/** Code review */
	CODE_REVIEW("Code Review"),

	/** External analysis */
	EXTERNAL_ANALYSIS("External Analysis"),

	/** Finding Exclusion */
	BLACKLIST_COMMIT("Finding Exclusion");

	/**
	 * Display label shown to users. ARCHITECTURE_CHANGE and BLACKLIST_COMMIT use labels that
	 * differ from their constant names.
	 */
	public final String readableName;

	private ECommitType(String readableName) {
		this.readableName = readableName;
	}

}
