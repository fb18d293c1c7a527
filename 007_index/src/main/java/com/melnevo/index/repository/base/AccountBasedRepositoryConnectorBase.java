package com.melnevo.index.repository.base;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.index.repository.IRepositoryConnection;

import java.util.Optional;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for all repository connector steps that allow for credentials to be used. These credentials are stored in
 * the external credentials index and can be accessed via a step parameter.
 */
public abstract class AccountBasedRepositoryConnectorBase<C extends IRepositoryConnection>
		extends RepositoryConnectorBase<C> {

	/**
	 * The name of the account whose credentials should be used when connecting to the repository.
	 */
	@StepParameter(value = "account-identifier", optional = true)
	protected String accountIdentifier;

	/** Accessor to the external accounts. */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	public ExternalCredentialsIndex externalCredentialsIndex;

	/**
	 * Resolves the configured account, failing with a RepositoryException when the account is
	 * unknown or the index cannot be read.
	 */
	public ExternalCredentials getExternalCredentials() throws RepositoryException {
		try {
			Optional<ExternalCredentials> externalCredentials = getExternalCredentials(accountIdentifier, externalCredentialsIndex);
			return externalCredentials.orElseThrow(() -> new RepositoryException("Account doesn't exist: " + accountIdentifier));
		} catch (StorageException e) {
			throw new RepositoryException("Failed to read external accounts: " + accountIdentifier, e);
		}
	}

	/**
	 * Wraps the index lookup so that a missing account becomes an empty Optional instead of null.
	 */
	public static Optional<ExternalCredentials> getExternalCredentials(String accountIdentifier, ExternalCredentialsIndex externalCredentialsIndex) throws StorageException {
		return Optional.ofNullable(externalCredentialsIndex.getExternalCredentials(accountIdentifier));
	}

}
