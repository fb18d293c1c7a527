/*
 * Abstracts sapgenpse credential operations; each call returns an ExecutionResult.
 */
package com.melnevo.index.repository.sap.abapsystem.snc;

import java.util.List;

/**
 * Interface for SAPGENPSE runner calls.
 */
public interface ISapgenpseRunner {

	ExecutionResult createCredentials(List<String> pseFiles);

	ExecutionResult addPseIntoCredentials(String pseFile);

	ExecutionResult removePseFromCredentials(String pseFile);

	ExecutionResult viewCredentials();

	/**
	 * Return code plus captured standard output and error text.
	 */
	record ExecutionResult(int returnCode, String output, String errorsAndWarnings) {

	}
}
