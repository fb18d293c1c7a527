package com.melnevo.core.accounts;

import java.util.Optional;

import org.solmerio.engine.core.optional.OptionalWithException;
import org.solmerio.engine.persistence.store.StorageException;
import org.jetbrains.annotations.Contract;
import org.jspecify.annotations.NullMarked;

/** Service provider interface for providing {@link ExternalAccount}s. */
@FunctionalInterface
@NullMarked
public interface IExternalAccountProvider {

	/** Returns a provider that only provides the given {@link ExternalAccount}. */
	@Contract(pure = true)
	static IExternalAccountProvider provideExactly(ExternalAccount account) {
		return requestedName -> {
			// Names are compared exactly and case-sensitively; any other name yields empty.
			if (account.accountName.equals(requestedName)) {
				return Optional.of(account);
			}
			return Optional.empty();
		};
	}

	/** Returns a provider that only provides {@link Optional#empty()}. */
	@Contract(pure = true)
	static IExternalAccountProvider provideNone() {
		return s -> Optional.empty();
	}

	/**
	 * Obtains an external account by name.
	 *
	 * @return Empty optional if not found.
	 */
	Optional<ExternalAccount> getExternalAccount(String accountName) throws StorageException;

	/**
	 * Creates a new provider which combines this provider with the given one. If both providers provide an account,
	 * the account of this provider is used.
	 */
	@Contract(pure = true)
	default IExternalAccountProvider andThen(IExternalAccountProvider otherProvider) {
		// The other provider is only queried when this one returns empty, so this provider takes
		// precedence and the other is skipped entirely on a hit.
		return requestedName -> OptionalWithException.ofOptional(getExternalAccount(requestedName))
				.or(() -> otherProvider.getExternalAccount(requestedName));
	}
}
