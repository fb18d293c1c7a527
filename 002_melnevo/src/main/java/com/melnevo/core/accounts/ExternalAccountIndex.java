package com.melnevo.core.accounts;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.engine.core.optional.OptionalWithException;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * A container for accounts that are used by components (like SSH+git, SSH+svn, etc.) to fetch data from melnevo.
 */
@Index(name = ExternalAccountIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BACKUP,
		EStorageOption.ENCRYPTED})
public class ExternalAccountIndex implements IGlobalIndex, IExternalAccountProvider {

	/** The name of this index in the {@link GlobalStorageSystem}. */
	public static final String INDEX_NAME = "external-credentials";

	/** The index. */
	private final ValueIndex<ExternalAccount> delegate;

	/** Creates the index on the given store. */
	public ExternalAccountIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Writes external account information.
	 */
	public void setExternalAccount(ExternalAccount externalAccount) throws StorageException {
		// Keyed by the trimmed account name, so storing an account with an existing name replaces
		// the earlier entry.
		delegate.setValue(externalAccount.accountName, externalAccount);
	}

	@Override
	@Nullable
	public ExternalAccount getExternalAccount(String accountName) throws StorageException {
		// Registered providers take precedence: the stored value is read only if no provider
		// returns a non-null account for this name.
		return OptionalWithException
				.wrap(readExternalAccountsFromRegisteredProviders(accountName))
				.orElseGet(() -> delegate.getValue(accountName));
	}

	// Providers are held in a HashSet, so when more than one provider answers for the same name it
	// is unspecified which answer findAny returns.
	private static Optional<ExternalAccount> readExternalAccountsFromRegisteredProviders(String accountName) throws StorageException {
		return IStreamWithException
				.wrap(ExternalAccountProviderRegistry.getInstance().getProviders().stream())
				.withException(StorageException.class)
				.map(provider -> provider.getExternalAccount(accountName))
				.filter(Objects::nonNull)
				.findAny();
	}

	/**
	 * Removes an external account configuration from the index.
	 */
	public void deleteExternalAccount(ExternalAccount externalAccount) throws StorageException {
		// Removal is by name only; any account with the same name is removed, whatever its other
		// fields.
		delegate.removeValue(externalAccount.accountName);
	}

	/**
	 * Returns all external account configurations in the index.
	 */
	public List<ExternalAccount> getAllExternalAccounts() throws StorageException {
		// Returns only stored accounts, not ones supplied by registered providers.
		return delegate.getAllEntries().getSecondList();
	}
}
