package com.melnevo.index.repository.git.common;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;

/**
 * Base class for descriptors for connectors to Git repositories that have an app based access approach.
 */
public abstract class AppBasedGitRepositoryConnectorDescriptorBase extends GitRepositoryManagementConnectorDescriptorBase {

	protected AppBasedGitRepositoryConnectorDescriptorBase(ERepositoryConnector type) {
		super(type);
		// App-based connectors get their credentials from the app rather than from a user account,
		// so the account option is hidden in the configuration.
		hideOption("Account");
	}

	/**
	 * Redeclared abstract so that every app-based connector must resolve its own credentials
	 * instead of inheriting the account-based behavior.
	 */
	@Override
	protected abstract ExternalCredentials resolveExternalCredentials() throws ConnectorValidationException;
	
	@Override
	public abstract String getAccountIdentifier();
}
