package com.melnevo.core.accounts;

import org.solmerio.engine.persistence.store.StorageException;

/** Interface for providing external credentials. */
public interface IExternalCredentialsProvider {

	/** Obtains the external credentials by name. */
	ExternalCredentials getExternalCredentials(String credentialsName) throws StorageException;

}
