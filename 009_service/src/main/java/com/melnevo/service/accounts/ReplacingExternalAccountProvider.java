package com.melnevo.service.accounts;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.IExternalCredentialsProvider;

import java.util.Objects;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * An {@link IExternalCredentialsProvider} that replaces the account with the specified account name
 * with the given {@link #externalAccountReplacement}.
 * In case the account is not present, uses {@link #externalAccountReplacement}.
 * <p>
 * Moreover, if {@link #externalAccountReplacement#username} or {@link #externalAccountReplacement#password} contain
 * "_#_mskd_#_", then the username / password from the replaced account is used, if present.
 */
public class ReplacingExternalAccountProvider implements IExternalCredentialsProvider {

	/**
	 * Answers every account name from this provider; only the one named by accountName is
	 * replaced.
	 */
	private final IExternalCredentialsProvider underlyingExternalAccountProvider;
	private final String accountName;
	private final ExternalCredentials externalAccountReplacement;

	/** Constructor. */
	public ReplacingExternalAccountProvider(IExternalCredentialsProvider underlyingExternalAccountProvider,
			String accountName,
			ExternalCredentials externalAccountReplacement) {
		this.underlyingExternalAccountProvider = underlyingExternalAccountProvider;
		this.accountName = accountName;
		this.externalAccountReplacement = externalAccountReplacement;

		// The replacement may be null, but its account name must equal accountName, so the
		// returned account keeps the name it was requested by.
		CCSMAssert.isNotNull(accountName);
		CCSMAssert.isTrue(this.externalAccountReplacement == null
						|| accountName.equals(externalAccountReplacement.credentialsName),
				"Replacement must be null or the account names must be equal.");
	}

	@Override
	public ExternalCredentials getExternalCredentials(String accountName) throws StorageException {
		// Looked up first because its username and password may be reused by the replacement.
		ExternalCredentials storedAccount = underlyingExternalAccountProvider.getExternalCredentials(accountName);

		if (Objects.equals(this.accountName, accountName)) {
			if (storedAccount != null) {
				// The marker value "_#_mskd_#_" keeps the stored password. For example, a
				// replacement with password "_#_mskd_#_" and a stored password "s3" yields "s3",
				// while any other value overrides it.
				String password = "_#_mskd_#_".equals(externalAccountReplacement.password) ? storedAccount.password :
						externalAccountReplacement.password;
				String username = "_#_mskd_#_".equals(externalAccountReplacement.username) ? storedAccount.username :
						externalAccountReplacement.username;
				return new ExternalCredentials(externalAccountReplacement.credentialsName, externalAccountReplacement.uri,
						username, password,
						externalAccountReplacement.connectorTypeInfo);
			} else {
				// Without a stored account the replacement is returned as is, markers included. It
				// is null if no replacement was given.
				return externalAccountReplacement;
			}
		} else {
			return storedAccount;
		}
	}
}
