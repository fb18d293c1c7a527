/*
 * Checks a user's password against one named server of a single authentication tool, and lists the
 * authentication names that server configuration offers. The public authenticate looks up the
 * server description by tool, description class and name through ServerDescriptionBase.getServer.
 * A missing or empty server is rejected before any subclass code runs. Otherwise the work goes to
 * the abstract overload, which each tool implements. getAllNames prefixes every configured server
 * name of the tool with this authenticator's identifier.
 */
package com.melnevo.core.authenticate.base;

import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.melnevo.AuthenticatorBase;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.user.User;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base class for implementing an {@link IAuthenticator} with a specific {@link EAuthenticationTool}. The base class
 * provides a consistent way to collect a list of all servers for that tool and only implements the concrete
 * authentication.
 *
 * @param <ServerDescription> the concrete server description class
 */
public abstract class ToolAuthenticatorBase<ServerDescription extends ServerDescriptionBase> extends AuthenticatorBase {

	private final Logger LOGGER = LogManager.getLogger();

	/**
	 * Used both to look up the server for authentication and to list server names in getAllNames.
	 */
	private final EAuthenticationTool authenticationTool;
	/**
	 * Passed to the server lookup so that the stored description comes back typed as the
	 * subclass's own description class.
	 */
	private final Class<ServerDescription> serverDescriptionClass;

	public ToolAuthenticatorBase(EAuthenticationTool tool, Class<ServerDescription> serverDescriptionClass) {
		this.authenticationTool = tool;
		this.serverDescriptionClass = serverDescriptionClass;
	}

	@Override
	public boolean authenticate(User user, byte[] password, String name, ServerOptionIndex serverOptionIndex)
			throws StorageException {

		NamedServer<ServerDescription> foundServer = ServerDescriptionBase.getServer(
				serverOptionIndex, authenticationTool, serverDescriptionClass, name
		);

		// A null result and a server whose description reports isEmpty() are both treated as
		// unknown. For Crowd, isEmpty means the URL is blank, so such a server is never contacted.
		if (foundServer == null || foundServer.serverDescription().isEmpty()) {
			LOGGER.error("No matching server found with name " + name);
			return false;
		}

		return authenticate(foundServer, user, password, serverOptionIndex);
	}

	/**
	 * Implementations receive a server that is non-null and not empty. They return true only when
	 * the tool accepts the password.
	 */
	protected abstract boolean authenticate(NamedServer<ServerDescription> server, User user, byte[] password,
											ServerOptionIndex serverOptionIndex) throws StorageException;

	@Override
	public List<String> getAllNames(ServerOptionIndex serverOptionIndex) throws StorageException {
		// For example, identifier "CrowdAuthenticator" and server "main" give the name
		// "CrowdAuthenticator:main".
		String prefix = getAuthenticatorIdentifier() + ":";
		List<String> serverNames = getServerNames(serverOptionIndex);
		return CollectionUtils.map(serverNames, name -> prefix + name);
	}

	private List<String> getServerNames(ServerOptionIndex serverOptionIndex) throws StorageException {
		return AuthenticationToolUtils.getServerNames(authenticationTool, serverOptionIndex);
	}

	/**
	 * The identifier-prefixed name is shown unchanged.
	 */
	@Override
	public String getDisplayName(String authentication) {
		return authentication;
	}

}
