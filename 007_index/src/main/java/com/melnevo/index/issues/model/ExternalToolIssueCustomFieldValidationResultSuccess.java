package com.melnevo.index.issues.model;

import com.melnevo.wia.ExternalToolIssueCustomField;

/**
 * Contains the result of a successful {@link ExternalToolIssueCustomField} validation.
 *
 * @param validatedCustomField the custom field that was successfully validated.
 */
public record ExternalToolIssueCustomFieldValidationResultSuccess(ExternalToolIssueCustomField validatedCustomField)
		implements IExternalToolIssueCustomFieldValidationResult {

	/**
	 * Success results carry no message; callers check isSuccessful first.
	 */
	@Override
	public String errorMessage() {
		throw new UnsupportedOperationException("A validated custom field cannot contain an error message.");
	}

	@Override
	public boolean isSuccessful() {
		return true;
	}
}
