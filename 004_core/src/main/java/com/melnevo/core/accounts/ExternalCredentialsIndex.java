package com.melnevo.core.accounts;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.jetbrains.annotations.VisibleForTesting;

/** Index for managing external credentials. */
@Index(name = ExternalCredentialsIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP,
		EStorageOption.ENCRYPTED })
public class ExternalCredentialsIndex implements IGlobalIndex, IExternalCredentialsProvider {

	/** Name of the index. */
	public static final String INDEX_NAME = "external-credentials";

	// Entries are keyed by the trimmed credentials name.
	private final ValueIndex<ExternalCredentials> delegate;

	/** Constructor. */
	public ExternalCredentialsIndex(IStore store) {
		this.delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Adds new account to index. If an account with given name already exist it will be updated. Can throw a
	 * {@link StorageException} if adding or updating the account fails.
	 */
	public void setExternalCredentials(ExternalCredentials externalCredentials) throws StorageException {
		// Storing under an existing name replaces the previous entry.
		delegate.setValue(externalCredentials.credentialsName, externalCredentials);
	}

	/**
	 * Returns an account by given name or null if no account with this name exists. The
	 * {@linkplain ExternalCredentialsProviderRegistry registered providers} are asked first. Can throw a
	 * {@link StorageException} if getting the account fails.
	 */
	@Override
	public @Nullable ExternalCredentials getExternalCredentials(String credentialsName) throws StorageException {
		// A provider answers null for names it does not know, so a provider can shadow stored
		// credentials of the same name and the store answers all other names.
		for (IExternalCredentialsProvider provider : ExternalCredentialsProviderRegistry.getInstance().getProviders()) {
			ExternalCredentials credentials = provider.getExternalCredentials(credentialsName);
			if (credentials != null) {
				return credentials;
			}
		}
		return delegate.getValue(credentialsName);
	}

	/**
	 * Deletes an account. Can throw a {@link StorageException} if deleting the account fails.
	 */
	public void deleteExternalCredentials(ExternalCredentials externalCredentials) throws StorageException {
		// Only the name is used, so any credentials with the same name are removed, whatever their
		// other fields.
		delegate.removeValue(externalCredentials.credentialsName);
	}

	/**
	 * Deletes an account by given name. Can throw a {@link StorageException} if deleting the account fails.
	 */
	@VisibleForTesting
	public void deleteExternalCredentialsByName(String externalCredentialsName) throws StorageException {
		delegate.removeValue(externalCredentialsName);
	}

	/**
	 * Returns a list of all accounts. Can throw a {@link StorageException} if getting the accounts fails.
	 */
	public List<ExternalCredentials> getAllExternalCredentials() throws StorageException {
		// Only the values are returned; the name keys are dropped since each value carries its own
		// name.
		return delegate.getAllEntries().extractSecondList();
	}

}
