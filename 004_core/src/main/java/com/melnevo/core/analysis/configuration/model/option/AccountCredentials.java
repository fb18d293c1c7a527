package com.melnevo.core.analysis.configuration.model.option;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Defines a username/password configuration which is stored as external
 * credential and referenced via the identifier.
 */
public class AccountCredentials {

	/**
	 * Prefix that triggers the automatic creation of a credentials entry based on
	 * information given in the option value. The value has to be of the form
	 * ##generate-account##&lt;url>;
	 */
	public static final String GENERATE_ACCOUNT_PREFIX = "##generate-account##";

	private final String accountIdentifier;

	/**
	 * Creates an instance from an account identifier.
	 */
	public AccountCredentials(String accountIdentifier) {
		this.accountIdentifier = accountIdentifier;
	}

	/** Returns the identifier of the external credentials to use. */
	public String getAccountIdentifier() {
		return accountIdentifier;
	}

	/**
	 * Creates an {@link ExternalCredentials} instance from a given autoGenerate
	 * identifier and stores it in the {@link ExternalCredentialsIndex}.
	 * <p>
	 * The identifier is assumed to start with {@value #GENERATE_ACCOUNT_PREFIX}. If
	 * not, null is returned and nothing happens.
	 */
	public static ExternalCredentials createOptionsFromAutoGenerateIdentifier(String identifier,
			ExternalCredentialsIndex externalCredentialsIndex) throws StorageException {
		// A null identifier fails here with a NullPointerException rather than returning null;
		// only prefixed identifiers go on to create and store credentials.
		if (!identifier.startsWith(GENERATE_ACCOUNT_PREFIX)) {
			return null;
		}

		String url = StringUtils.stripPrefix(identifier, GENERATE_ACCOUNT_PREFIX);
		ExternalCredentials externalCredentials = new ExternalCredentials(
				createUniqueIdentifierFromUrl(url, externalCredentialsIndex), url);
		// The change time is stamped before the entry is stored, so the saved entry always carries
		// it.
		externalCredentials.setLastChangeInformation("Melnevo (auto-created)", System.currentTimeMillis());
		externalCredentialsIndex.setExternalCredentials(externalCredentials);

		return externalCredentials;
	}

	private static String createUniqueIdentifierFromUrl(String url, ExternalCredentialsIndex externalCredentialsIndex)
			throws StorageException {
		String baseName = StringUtils.getLastPart(url, '/');
		String name = baseName;
		int counter = 1;

		ExternalCredentials externalCredentials;
		// Appends 1, 2, ... until the name is both non-empty and unused, e.g. "repo", "repo1",
		// "repo2". A URL ending in '/' yields an empty base name and so starts at "1". Every probe
		// is a storage lookup.
		while ((externalCredentials = externalCredentialsIndex.getExternalCredentials(name)) != null
				|| StringUtils.isEmpty(name)) {
			name = baseName + counter++;
		}

		return name;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return accountIdentifier;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Requires a non-null identifier, as does equals; both compare only the identifier.
		return accountIdentifier.hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof AccountCredentials && ((AccountCredentials) obj).accountIdentifier.equals(accountIdentifier);
	}

}
