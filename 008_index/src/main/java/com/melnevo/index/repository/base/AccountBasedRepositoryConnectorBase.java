package com.melnevo.index.repository.base;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.index.repository.IRepositoryConnection;

import java.util.Optional;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for repository connectors that use an {@link ExternalAccount} to configure authentication credentials.
 * <p>
 * The account is referenced through the {@code account-identifier} parameter. This class provides a
 * {@link #getExternalAccount()} helper method that resolves the referenced {@link ExternalAccount}.
 */
public abstract class AccountBasedRepositoryConnectorBase<C extends IRepositoryConnection> extends
		RepositoryConnectorBase<C> {


	/**
	 * Optional in the step config, but getExternalAccount() requires it to name an existing
	 * account and throws RepositoryException otherwise.
	 */
	@StepParameter(value = "account-identifier", optional = true)
	protected String accountIdentifier;

	/**
	 * Index to access information about accounts
	 */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	public ExternalAccountIndex externalAccountIndex;

	/**
	 * Returns the {@link ExternalAccount} for this repository as per the configuration.
	 */
	public ExternalAccount getExternalAccount() throws RepositoryException {
		try {
			// A missing account and a storage failure both surface as RepositoryException, so
			// callers handle one exception type; the message carries the identifier in both cases.
			Optional<ExternalAccount> externalAccount = getExternalAccount(accountIdentifier, externalAccountIndex);
			return externalAccount
					.orElseThrow(() -> new RepositoryException("Account doesn't exist: " + accountIdentifier));
		} catch (StorageException e) {
			throw new RepositoryException("Failed to read external accounts: " + accountIdentifier, e);
		}
	}

	/**
	 * Returns the {@link ExternalAccount} specified using the {@code accountIdentifier} parameter.
	 */
	private static Optional<ExternalAccount> getExternalAccount(String accountIdentifier, ExternalAccountIndex externalAccountIndex)
			throws StorageException {
		// The index returns null for an unknown identifier; wrapping it here lets the caller turn
		// absence into an error.
		return Optional.ofNullable(externalAccountIndex.getExternalAccount(accountIdentifier));
	}
}
