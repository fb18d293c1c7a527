package com.melnevo.core.accounts;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.jetbrains.annotations.TestOnly;

/**
 * Registry that provides external credential provider.
 */
public final class ExternalCredentialsProviderRegistry {
	/**
	 * A set, so registering the same provider twice keeps one entry; guarded by this instance's
	 * lock.
	 */
	private final Set<IExternalCredentialsProvider> providers = new HashSet<>();

	public synchronized void registerProvider(IExternalCredentialsProvider externalCredentialsProvider) {
		providers.add(externalCredentialsProvider);
	}

	/**
	 * Returns a view built under the lock so callers can stream it without holding the registry
	 * lock.
	 */
	public synchronized UnmodifiableSet<IExternalCredentialsProvider> getProviders() {
		return UnmodifiableSet.of(providers);
	}

	/** Returns the singleton instance. */
	public static ExternalCredentialsProviderRegistry getInstance() {
		// The enum holder creates the instance lazily and thread-safely on first access through
		// class initialisation.
		return Singleton.INSTANCE.instance;
	}

	/** Singleton enumeration holder. */
	private enum Singleton {

		/** The singleton instance. */
		INSTANCE(new ExternalCredentialsProviderRegistry());

		/** The instance. */
		private final ExternalCredentialsProviderRegistry instance;

		/** Constructor. */
		Singleton(ExternalCredentialsProviderRegistry instance) {
			this.instance = instance;
		}
	}

	/** Constructor. */
	private ExternalCredentialsProviderRegistry() {
		// Forces the singleton pattern
	}

	/** Returns a new instance of this registry. This should only be used for testing. */
	@TestOnly
	public static ExternalCredentialsProviderRegistry createInstanceForTesting() {
		// Bypasses the singleton so tests get an empty registry that is isolated from the shared
		// one.
		return new ExternalCredentialsProviderRegistry();
	}
}
