package com.melnevo.core.accounts;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.optional.OptionalWithException;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NullMarked;

/**
 * An index for storing and obtaining credentials to external services. Also acts as an {@link IExternalAccountProvider}
 * to support obtaining accounts from other providers if they are registered.
 */
@Index(name = ExternalAccountIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP,
		EStorageOption.ENCRYPTED })
@NullMarked
public class ExternalAccountIndex implements IGlobalIndex, IExternalAccountProvider {

	/** {@link Index#name()} */
	public static final String INDEX_NAME = "external-credentials";

	/** Delegate for storage and retrieval. */
	private final ValueIndex<ExternalAccount> delegate;

	/** Creates the index on top of the given store. */
	public ExternalAccountIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Sets the credentials for the given external account */
	public void setExternalAccount(ExternalAccount externalAccount) throws StorageException {
		// The account name is the key, so storing a second account with the same name replaces the
		// first one.
		delegate.setValue(externalAccount.accountName, externalAccount);
	}

	/**
	 * Returns the available account for the given name. This service also tries to obtain the account from
	 * {@linkplain ExternalAccountProviderRegistry registered providers}.
	 */
	@Override
	public Optional<ExternalAccount> getExternalAccount(String accountName) throws StorageException {
		// Registered providers are asked first and the stored value is only read when none of them
		// returns an account, so a provider can shadow a stored account of the same name. With no
		// provider registered the store alone answers.
		return OptionalWithException.ofOptional(
						ExternalAccountProviderRegistry.getInstance().getAccumulatedProvider())
				.flatMapWithException(provider -> provider.getExternalAccount(accountName))
				.or(() -> readAccountFromStore(accountName));
	}

	// A missing key comes back as null from the delegate and is turned into an empty Optional, so
	// callers never see null.
	private Optional<ExternalAccount> readAccountFromStore(String accountName) throws StorageException {
		return Optional.ofNullable(delegate.getValue(accountName));
	}

	/** Deletes the given account if present */
	public void deleteExternalAccount(ExternalAccount externalAccount) throws StorageException {
		// Only the name of the given account is used; any stored account with that name is
		// removed, whatever its other fields hold.
		delegate.removeValue(externalAccount.accountName);
	}

	/** Returns all accounts configured via {@link ExternalAccountIndex} existing in the store. */
	public List<ExternalAccount> getAllExternalAccounts() throws StorageException {
		// Only accounts in the store are listed; accounts that only registered providers know
		// about are not included.
		return delegate.getAllEntries().getSecondList();
	}

}
