package com.melnevo.index.repository.git.common;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;

/**
 * {@link GitRepositoryManagementConnectorDescriptorBase} for app based connectors.
 */
public abstract class AppBasedGitRepositoryConnectorDescriptorBase extends GitRepositoryManagementConnectorDescriptorBase {

	protected AppBasedGitRepositoryConnectorDescriptorBase(ERepositoryConnector type) {
		super(type);
		// The Account option is hidden because subclasses supply the account through
		// getAccountIdentifier and resolveExternalAccount instead of user input.
		hideOption("Account");
	}

	/**
	 * App based connectors provide their own account identifier, as the account option is hidden.
	 */
	@Override
	public abstract String getAccountIdentifier();

	/**
	 * App based connectors resolve their external account themselves instead of using the account option.
	 */
	@Override
	protected abstract ExternalAccount resolveExternalAccount() throws ConnectorValidationException;
}
