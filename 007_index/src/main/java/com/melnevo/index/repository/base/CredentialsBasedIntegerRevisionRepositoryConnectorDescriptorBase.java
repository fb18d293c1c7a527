/*
 * Narrows the credentials-based connector descriptor to connectors whose revisions are plain
 * numbers: a revision is accepted only if it parses as a non-negative int.
 */
package com.melnevo.index.repository.base;

import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;

/**
 * Convenience class to simplify setting up {@link com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase} whose
 * revisions are an integer.
 */
public abstract class CredentialsBasedIntegerRevisionRepositoryConnectorDescriptorBase
		extends CredentialsBasedRepositoryConnectorDescriptorBase {

	protected CredentialsBasedIntegerRevisionRepositoryConnectorDescriptorBase(ERepositoryConnector connectorType,
                                                                               String defaultBranchName) {
		super(connectorType, defaultBranchName);
	}

	@Override
	protected boolean validateRevision(String revision) {
		// For example, "42" and "0" pass, and "-1" fails the comparison. "abc", a null revision or
		// "3000000000" (beyond int range) throw NumberFormatException and so yield false.
		try {
			return Integer.parseInt(revision) >= 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

}
