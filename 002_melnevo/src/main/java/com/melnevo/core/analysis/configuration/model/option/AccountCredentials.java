package com.melnevo.core.analysis.configuration.model.option;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.accounts.IExternalAccountProvider;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Value object naming an external account; equality and hashing use only the identifier, which
 * must be non-null.
 */
public class AccountCredentials {

	/**
	 * Prefix that can be used in the account identifier to create an account on the fly. The rest of the identifier
	 * is used as the server URL.
	 */
	public static final String GENERATE_ACCOUNT_PREFIX = "##generate-account##";

	/** The id of the account. */
	private final String accountIdentifier;

	public AccountCredentials(String accountIdentifier) {
		this.accountIdentifier = accountIdentifier;
	}

	public String getAccountIdentifier() {
		return accountIdentifier;
	}

	/**
	 * Check if the given identifier contains the {@link #GENERATE_ACCOUNT_PREFIX} and create an account with the given
	 * options.
	 * 
	 * @return the created account or null if the identifier is not prefixed with {@link #GENERATE_ACCOUNT_PREFIX}
	 */
	public static ExternalAccount createOptionsFromAutoGenerateIdentifier(String identifier,
			ExternalAccountIndex externalAccountIndex) throws StorageException {
		if (!identifier.startsWith(GENERATE_ACCOUNT_PREFIX)) {
			return null;
		}
		String url = StringUtils.stripPrefix(identifier, GENERATE_ACCOUNT_PREFIX);
		ExternalAccount externalAccount = new ExternalAccount(createUniqueIdentifierFromUrl(url, externalAccountIndex),
				url);
		// The new account is persisted immediately, so calling this twice with the same identifier
		// creates two accounts with different names.
		externalAccount.setLastChangeInformation("Melnevo (auto-created)", System.currentTimeMillis());
		externalAccountIndex.setExternalAccount(externalAccount);
		return externalAccount;
	}

	/**
	 * Create a unique identifier from the url. Take the {@link StringUtils#getLastPart(String, char)} of the given url
	 * and append a number in case there already exists an account with the created identifier.
	 */
	private static String createUniqueIdentifierFromUrl(String url, IExternalAccountProvider externalAccountProvider)
			throws StorageException {
		String baseName = StringUtils.getLastPart(url, '/');
		String name = baseName;
		int counter = 1;
		while (true) {
			ExternalAccount externalAccount = externalAccountProvider.getExternalAccount(name);
			// An empty base name (URL ending in '/') is never returned, so the loop moves on to
			// "1", "2", and so on.
			if (externalAccount == null && !StringUtils.isEmpty(name)) {
				return name;
			}
			name = baseName + (counter++);
		}
	}

	@Override
	public String toString() {
		return accountIdentifier;
	}

	@Override
	public int hashCode() {
		return accountIdentifier.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof AccountCredentials && ((AccountCredentials) obj).accountIdentifier
				.equals(accountIdentifier);
	}

}
