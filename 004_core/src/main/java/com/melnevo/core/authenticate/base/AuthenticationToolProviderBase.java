package com.melnevo.core.authenticate.base;

import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.option.server.ServerOptionIndex;

import java.util.List;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base implementation for a {@link IAuthenticationToolProvider} that is required to support
 * authentication servers.
 */
public abstract class AuthenticationToolProviderBase<ServerDescription extends ServerDescriptionBase> implements
		IAuthenticationToolProvider {
	/** Storage system for opening global indices. */
	private final GlobalStorageSystem globalStorageSystem;

	/** The message broker to be passed to the tool providers. */
	private final IMessageBroker messageBroker;

	/** Constructor. */
	protected AuthenticationToolProviderBase(GlobalStorageSystem globalStorageSystem, IMessageBroker messageBroker) {
		// Both references are kept so that getToolProvider can build sibling providers with the
		// same storage and broker.
		this.globalStorageSystem = globalStorageSystem;
		this.messageBroker = messageBroker;
	}

	/**
	 * Retrieves server object with name serverName of authentication type {@link #getServerDescriptionClass()}.
	 * <p>
	 * Will throw an exception in case the server cannot be found.
	 *
	 * @param serverName
	 * 		Name of the server to retrieve
	 * @return Server object with name serverName
	 */
	protected NamedServer<ServerDescription> getServer(String serverName)
			throws AuthenticationToolException, StorageException {
		EAuthenticationTool authenticationTool = getAuthenticationTool();
		// The global index is opened on every lookup, so changes to server options are seen
		// without caching.
		NamedServer<ServerDescription> namedServer = ServerDescriptionBase
				.getServer(openGlobalIndex(ServerOptionIndex.class), authenticationTool, getServerDescriptionClass(),
						serverName);
		// A missing server is treated as bad input, so the client exception type lets the REST
		// layer report it to the caller.
		if (namedServer == null) {
			throw new AuthenticationToolClientException("Server does not exist: " + serverName);
		}
		return namedServer;
	}

	@Override
	public List<String> getServerList() throws StorageException {
		EAuthenticationTool authenticationTool = getAuthenticationTool();
		// Like getServer, this reads the current server options on every call.
		return AuthenticationToolUtils
				.getServerNames(authenticationTool, openGlobalIndex(ServerOptionIndex.class));
	}

	/**
	 * Obtains the global index for the passed type from the global storage.
	 *
	 * @see GlobalStorageSystem#openGlobalIndex(Class)
	 */
	protected final <T extends IGlobalIndex> T openGlobalIndex(Class<T> globalIndex) throws StorageException {
		return globalStorageSystem.openGlobalIndex(globalIndex);
	}

	/** Returns the type of the server description. */
	protected abstract Class<ServerDescription> getServerDescriptionClass();

	/** Returns the message broker to be used in sub-classes. */
	protected final IMessageBroker getMessageBroker() {
		return messageBroker;
	}

	/** Get the tool provider for the supplied enum, based on the current configuration of this provider. */
	protected final IAuthenticationToolProvider getToolProvider(EAuthenticationTool authenticationTool) {
		// A new provider instance is created on each call; nothing is cached here.
		return AuthenticationToolUtils.getProvider(authenticationTool, globalStorageSystem, messageBroker);
	}
}
