package com.melnevo.index.issues.model;

import com.melnevo.wia.ExternalToolIssueCustomField;

/**
 * Contains the result of a failed {@link ExternalToolIssueCustomField} validation.
 *
 * @param errorMessage the error message of the validation.
 */
public record ExternalToolIssueCustomFieldValidationResultError(String errorMessage)
		implements IExternalToolIssueCustomFieldValidationResult {

	/**
	 * Error results carry no field; callers check isSuccessful first.
	 */
	@Override
	public ExternalToolIssueCustomField validatedCustomField() {
		throw new UnsupportedOperationException(
				"An unsuccessful validation result cannot contain a valid custom field.");
	}

	@Override
	public boolean isSuccessful() {
		return false;
	}
}
