package com.melnevo.index.issues.model;

import com.melnevo.wia.ExternalToolIssueCustomField;

/**
 * Interface containing the result of an {@link ExternalToolIssueCustomField} validation.
 * <p>
 * Two implementations are available:
 * <li> {@link ExternalToolIssueCustomFieldValidationResultSuccess} containing a successfully validated
 * {@link ExternalToolIssueCustomField}.
 * <li> {@link ExternalToolIssueCustomFieldValidationResultError} containing the error message of an
 * {@link ExternalToolIssueCustomField} that could not be validated with the provided data.
 */
public sealed interface IExternalToolIssueCustomFieldValidationResult
		permits ExternalToolIssueCustomFieldValidationResultSuccess, ExternalToolIssueCustomFieldValidationResultError {

	/**
	 * The validated custom field.
	 *
	 * @throws UnsupportedOperationException in case the implementation is {@link ExternalToolIssueCustomFieldValidationResultError}.
	 */
	ExternalToolIssueCustomField validatedCustomField() throws UnsupportedOperationException;

	/**
	 * The error message of the failed {@link ExternalToolIssueCustomField} validation.
	 *
	 * @throws UnsupportedOperationException in case the implementation is {@link ExternalToolIssueCustomFieldValidationResultSuccess}.
	 */
	String errorMessage() throws UnsupportedOperationException;

	/**
	 * Indicates whether the passed {@link ExternalToolIssueCustomField} validation was successful.
	 */
	boolean isSuccessful();
}
