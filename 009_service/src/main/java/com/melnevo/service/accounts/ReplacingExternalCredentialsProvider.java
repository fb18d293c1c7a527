package com.melnevo.service.accounts;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.IExternalCredentialsProvider;

import java.util.Objects;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Provides credentials based on an underlying external credentials provider
 * and by replacing one account.
 */
public class ReplacingExternalCredentialsProvider implements IExternalCredentialsProvider {
	/** The actual external credentials provider. */
	private final IExternalCredentialsProvider underlyingExternalCredentialsProvider;

	/** The name of the account to replace. */
	private final String credentialsName;

	/** The replacement account for the account with credentialsName. */
	private final ExternalCredentials externalCredentialsReplacement;

	public ReplacingExternalCredentialsProvider(
			IExternalCredentialsProvider underlyingExternalCredentialsProvider, String credentialsName,
			ExternalCredentials externalCredentialsReplacement) {
		this.underlyingExternalCredentialsProvider = underlyingExternalCredentialsProvider;
		this.credentialsName = credentialsName;
		this.externalCredentialsReplacement = externalCredentialsReplacement;
		// The name is checked but the replacement may be null, which makes the replaced account
		// read as absent.
		CCSMAssert.isNotNull(credentialsName);
		CCSMAssert.isTrue(externalCredentialsReplacement == null ||
						credentialsName.equals(externalCredentialsReplacement.credentialsName),
				"Replacement must be null or the account names must be equal.");
	}

	@Override
	public ExternalCredentials getExternalCredentials(String credentialsName) throws StorageException {
		ExternalCredentials storedCredentials =
				underlyingExternalCredentialsProvider.getExternalCredentials(credentialsName);
		// The underlying provider is queried even for the replaced name, because its stored
		// password may be reused.
		if (Objects.equals(this.credentialsName, credentialsName)) {
			// Special case. If password == _#_mskd_#_ we keep the old password in store.
			if (externalCredentialsReplacement != null
					&& "_#_mskd_#_".equals(externalCredentialsReplacement.password) && storedCredentials != null) {
				// The masked-password marker means the caller did not change the password, so the
				// stored one is kept while every other field comes from the replacement.
				return new ExternalCredentials(externalCredentialsReplacement.credentialsName,
						externalCredentialsReplacement.uri, externalCredentialsReplacement.username,
						storedCredentials.password, externalCredentialsReplacement.connectorTypeInfo);
			}
			// With no stored entry the marker cannot be resolved, so the replacement is returned
			// with the marker as its password.
			return externalCredentialsReplacement;
		}
		return storedCredentials;
	}
}
