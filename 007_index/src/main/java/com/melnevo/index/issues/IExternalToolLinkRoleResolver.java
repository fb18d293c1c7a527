package com.melnevo.index.issues;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.issues.model.ExternalToolLinkRole;

import java.util.List;

/**
 * Allows resolving external tool link roles
 */
public interface IExternalToolLinkRoleResolver {
	/**
	 * Loads ALL external tool link roles from the connected instance
	 *
	 * @throws ServiceCallException If anything went wrong with calling the service
	 */
	List<ExternalToolLinkRole> loadLinkRoles() throws ServiceCallException;
}
