package com.melnevo.index.issues;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;

/**
 * Provides a way to inject {@link IExternalToolLinkRoleResolver}s to a connector
 */
public interface IExternalToolLinkRoleResolverProvider {
	/**
	 * Returns an {@link IExternalToolLinkRoleResolver} to resolve link roles of the
	 * connector
	 *
	 * @throws ConnectorValidationException If link roles could not be resolved
	 */
	IExternalToolLinkRoleResolver getLinkRoleResolver() throws ConnectorValidationException;
}
