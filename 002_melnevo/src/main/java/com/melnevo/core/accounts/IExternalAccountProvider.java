package com.melnevo.core.accounts;

import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * A provider for accounts. Multiple of these can be registered with {@link ExternalAccountProviderRegistry} so that
 * the {@link ExternalAccountIndex} can get account data from an application.
 */
@FunctionalInterface
public interface IExternalAccountProvider {

	/**
	 * Returns {@code null} if the provider has no control over the given account, or the account to the corresponding
	 * name.
	 */
	@Nullable
	ExternalAccount getExternalAccount(String accountName) throws StorageException;

}
