package com.melnevo.index.issues.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Base class for results of fetching issue field data from an external tool.
 * <p>
 * Contains an error message that can be set in case the fetching of the data from the external tool was
 * unsuccessful.
 */
@ExportToTypeScript
public class ExternalToolIssueFieldResultBase {
	/** Error message of the external tool fetching. */
	@JsonProperty("errorMessage")
	protected final String errorMessage;

	/**
	 * An empty message is used for success by subclasses such as the custom field result.
	 */
	public ExternalToolIssueFieldResultBase(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@VisibleForTesting
	public String getErrorMessage() {
		return errorMessage;
	}
}
