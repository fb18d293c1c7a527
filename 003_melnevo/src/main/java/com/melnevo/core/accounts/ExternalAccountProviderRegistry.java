package com.melnevo.core.accounts;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.jetbrains.annotations.TestOnly;

/**
 * Access to external providers for an {@link ExternalAccount}.
 *
 * @see #getProviders()
 */
public final class ExternalAccountProviderRegistry {

	/** Active providers when accessing {@linkplain ExternalAccountIndex the index}. */
	private final Set<IExternalAccountProvider> providers = new HashSet<>();

	/** Registers the given provider to be used when accessing {@linkplain ExternalAccountIndex the index}. */
	public synchronized void registerProvider(IExternalAccountProvider externalAccountProvider) {
		// A provider already in the set is not added twice, so registering it again has no effect.
		providers.add(externalAccountProvider);
	}

	/**
	 * Test only getter.
	 *
	 * @see ExternalAccountProviderRegistry#createInstanceForTesting()
	 * @see #registerProvider(IExternalAccountProvider)
	 */
	@TestOnly
	public synchronized UnmodifiableSet<IExternalAccountProvider> getProviders() {
		// Returned under the lock so the snapshot is taken while no registration runs
		// concurrently.
		return UnmodifiableSet.of(providers);
	}

	/** Combines all registered providers into one. */
	public synchronized Optional<IExternalAccountProvider> getAccumulatedProvider() {
		// The stream is reduced with andThen, so the result is empty when no provider is
		// registered. Because the set is a HashSet, which provider wins for a name known to
		// several is not fixed by registration order.
		return providers.stream().reduce(IExternalAccountProvider::andThen);
	}

	/** Returns the singleton instance that is the default behaviour. */
	public static ExternalAccountProviderRegistry getInstance() {
		// The enum holder creates the instance once, lazily and thread-safely, on first access.
		return Singleton.INSTANCE.instance;
	}

	/** For internal usage only! */
	private ExternalAccountProviderRegistry() {
	}

	/** For internal usage only! */
	private enum Singleton {
		/** Initialises the only instance. */
		INSTANCE(new ExternalAccountProviderRegistry());

		/** Value of the only instance. */
		private final ExternalAccountProviderRegistry instance;

		/** Initialises instance with the given value. */
		Singleton(ExternalAccountProviderRegistry instance) {
			this.instance = instance;
		}
	}

	/** Factory method for test. */
	@TestOnly
	public static ExternalAccountProviderRegistry createInstanceForTesting() {
		// Returns a fresh, separate registry, so providers registered in tests do not leak into
		// the shared instance.
		return new ExternalAccountProviderRegistry();
	}
}
