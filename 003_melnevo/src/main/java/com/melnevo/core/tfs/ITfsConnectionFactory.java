package com.melnevo.core.tfs;

import com.melnevo.core.accounts.ExternalCredentials;

/**
 * Factory to create {@link ITfsConnection} instances.
 */
@FunctionalInterface
public interface ITfsConnectionFactory {

	/**
	 * Returns a factory instance.
	 */
	static ITfsConnectionFactory getInstance() {
		// Always hands back the shared TfsConnectionFactory instance instead of building a new one
		// per call.
		return TfsConnectionFactory.getInstance();
	}

	/**
	 * Creates a new instance using the configuration of the given {@link ExternalCredentials}.
	 */
	ITfsConnection createWithExternalAccount(ExternalCredentials account) throws TfsException;

}
