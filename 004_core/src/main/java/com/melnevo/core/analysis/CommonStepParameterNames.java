/*
 * Shared string keys for step parameters that name an account, a repository's name and a
 * repository's path.
 */
package com.melnevo.core.analysis;

public class CommonStepParameterNames {
	public static final String ACCOUNT_IDENTIFIER = "account-identifier";
	public static final String REPOSITORY_NAME = "repository-name";
	public static final String REPOSITORY_PATH = "repository-path";
}
