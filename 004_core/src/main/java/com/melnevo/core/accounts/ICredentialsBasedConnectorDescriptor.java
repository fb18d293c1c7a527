package com.melnevo.core.accounts;

/** Provides the account identifier used by a connector. */
public interface ICredentialsBasedConnectorDescriptor {

	/** Returns the account identifier. */
	String getAccountIdentifier();
}
