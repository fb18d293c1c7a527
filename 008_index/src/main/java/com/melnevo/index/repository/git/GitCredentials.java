package com.melnevo.index.repository.git;

import com.melnevo.core.accounts.ExternalCredentials;

import java.net.URI;

import org.jspecify.annotations.Nullable;

/**
 * Required credentials for accessing Git repositories.
 * <ul>
 * <li>username and password may be null (or empty)
 * <li>privateKeyOption is required when accessing repositories via SSH
 * </ul>
 */
public record GitCredentials(
		String username,
		String password,
		URI repositoryPath,
		@Nullable GitPrivateKeyOption privateKeyOption
) {

	public GitCredentials(
			ExternalCredentials externalAccount,
			URI repositoryPath,
			@Nullable GitPrivateKeyOption privateKeyOption
	) {
		// Takes username and password from the account but uses the separately given repository
		// path, not the account's URI.
		this(
				externalAccount.username,
				externalAccount.password,
				repositoryPath,
				privateKeyOption
		);
	}
}
