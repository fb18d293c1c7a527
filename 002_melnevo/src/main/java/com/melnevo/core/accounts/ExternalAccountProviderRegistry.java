package com.melnevo.core.accounts;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.jetbrains.annotations.TestOnly;

/**
 * A singleton registry holding all registered {@link IExternalAccountProvider} which are asked for accounts requested
 * by the application. This can be used to connect different services to directly use account information from an
 * application without the need for persistent storage
 */
public final class ExternalAccountProviderRegistry {

	/**
	 * Guarded by this instance's monitor; a HashSet, so registering the same provider twice keeps
	 * one entry.
	 */
	private final Set<IExternalAccountProvider> providers = new HashSet<>();

	public synchronized void registerProvider(IExternalAccountProvider externalAccountProvider) {
		providers.add(externalAccountProvider);
	}

	public synchronized UnmodifiableSet<IExternalAccountProvider> getProviders() {
		// Returned while holding the lock so the view is taken from a consistent set.
		return UnmodifiableSet.of(providers);
	}

	public static ExternalAccountProviderRegistry getInstance() {
		return Singleton.INSTANCE.instance;
	}

	private ExternalAccountProviderRegistry() {
	}

	/**
	 * Enum-based holder so the single instance is created once by the class loader, without
	 * explicit locking.
	 */
	private enum Singleton {
		INSTANCE(new ExternalAccountProviderRegistry());

		private final ExternalAccountProviderRegistry instance;

		Singleton(ExternalAccountProviderRegistry instance) {
			this.instance = instance;
		}
	}

	@TestOnly
	public static ExternalAccountProviderRegistry createInstanceForTesting() {
		// Returns a separate instance, so tests do not register providers on the shared singleton.
		return new ExternalAccountProviderRegistry();
	}

}
