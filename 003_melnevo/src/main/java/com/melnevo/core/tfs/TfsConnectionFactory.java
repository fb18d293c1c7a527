/*
 * Hands out one shared factory that builds each connection through a per-thread constructor
 * function, which by default creates a TfsConnection from the given credentials.
 */
package com.melnevo.core.tfs;

import com.melnevo.core.accounts.ExternalCredentials;

import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * Factory and singleton for TFS connections.
 */
final class TfsConnectionFactory implements ITfsConnectionFactory {

	/**
	 * Each thread lazily gets its own function instance on its first get() call.
	 */
	private static final ThreadLocal<FunctionWithException<ExternalCredentials, ITfsConnection, TfsException>> CONNECTION_CONSTRUCTOR = ThreadLocal
			.withInitial(() -> externalAccount -> new TfsConnection(externalAccount));

	// Initialization on demand via inner class
	private enum Singleton {
		/**
		 * The enum constant, and with it the factory, is created only when Singleton is first
		 * touched by getInstance().
		 */
		INSTANCE(new TfsConnectionFactory());

		private final TfsConnectionFactory instance;

		Singleton(TfsConnectionFactory instance) {
			this.instance = instance;
		}
	}

	public static ITfsConnectionFactory getInstance() {
		return TfsConnectionFactory.Singleton.INSTANCE.instance;
	}

	@Override
	public ITfsConnection createWithExternalAccount(ExternalCredentials externalAccount) throws TfsException {
		return CONNECTION_CONSTRUCTOR.get().apply(externalAccount);
	}

	private TfsConnectionFactory() {
	}
}
