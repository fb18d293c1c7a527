package com.melnevo.core.analysis.configuration.model.option;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The category of messages that will be written to a Jira issue matching the message pattern. */
@ExportToTypeScript
public enum EJiraIssueUpdateCategory {
	/** Indicates statistics about the Melnevo findings balance. */
	FINDINGS_BALANCE,

	/** Indicates statistics about the balance between changes covered by test and not covered by tests. */
	TGA_COVERAGE
}
