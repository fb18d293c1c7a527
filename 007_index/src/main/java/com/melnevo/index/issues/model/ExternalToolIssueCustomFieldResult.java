package com.melnevo.index.issues.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.wia.ExternalToolIssueCustomField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Wraps a list of {@link ExternalToolIssueCustomField}s or an error message in case the fetching from an external tool
 * of the external tool custom fields was unsuccessful.
 */
public class ExternalToolIssueCustomFieldResult extends ExternalToolIssueFieldResultBase {

	@JsonProperty("customFields")
	private final List<ExternalToolIssueCustomField> customFields;

	/**
	 * Error case: there are no custom fields, only the message.
	 */
	@JsonCreator
	public ExternalToolIssueCustomFieldResult(
			@JsonProperty("errorMessage") String errorMessage) {
		super(errorMessage);
		this.customFields = Collections.emptyList();
	}

	public ExternalToolIssueCustomFieldResult(List<ExternalToolIssueCustomField> customFields) {
		// Success case uses an empty error message rather than null.
		super("");
		this.customFields = customFields;
	}

	public List<ExternalToolIssueCustomField> getCustomFields() {
		// Returns a copy, so callers cannot change the held list.
		return new ArrayList<>(customFields);
	}

}
