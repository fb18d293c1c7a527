package com.melnevo.service.framework;

import com.melnevo.core.ai.AiEngineUsageIndex;
import com.melnevo.core.ai.DefaultAiEngineProvider;
import com.melnevo.core.ai.IAiEngineProvider;
import com.melnevo.core.authenticate.AuthenticationRequestHandler;
import com.melnevo.core.config.ServerConfiguration;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.permissions.PermissionCache;
import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.UserPermissionsProvider;
import com.melnevo.core.user.UserGroupIndex;

import jakarta.ws.rs.InternalServerErrorException;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The server-wide part of the environment of the services: the storage, the lock provider, the server
 * configuration, the authentication request handler and the AI engine provider. One instance serves all requests;
 * {@link MelnevoServiceInfo} adds the request's user, project and permissions to it.
 */
public class MelnevoServiceEnvironment {

	/** The index layer of the server's storage. */
	private final IndexLayer indexLayer;

	/** The provider of the server-wide locks. */
	private final ILockProvider lockProvider;

	/** The configuration of the server. */
	private final ServerConfiguration serverConfiguration;

	/** Authenticates the requests; shared by all requests so its session and access key caches are too. */
	private final AuthenticationRequestHandler authenticationRequestHandler;

	/** The provider of the AI engines, created on first use (it reads the AI options and starts a timer). */
	private @Nullable IAiEngineProvider aiEngineProvider;

	/**
	 * Constructor. Opens the global storage for the authentication request handler, whose session cookie is named
	 * after the HTTP port and the instance name of the configuration.
	 */
	public MelnevoServiceEnvironment(IndexLayer indexLayer, ILockProvider lockProvider,
			ServerConfiguration serverConfiguration) throws StorageException {
		this.indexLayer = indexLayer;
		this.lockProvider = lockProvider;
		this.serverConfiguration = serverConfiguration;
		this.authenticationRequestHandler = new AuthenticationRequestHandler(serverConfiguration.getHttpPort(),
				serverConfiguration.getInstanceName(), indexLayer.openGlobalStorageSystem(),
				indexLayer.getMessageBroker());
	}

	/** Returns the index layer of the server's storage. */
	public IndexLayer getIndexLayer() {
		return indexLayer;
	}

	/** Returns the provider of the server-wide locks. */
	public ILockProvider getLockProvider() {
		return lockProvider;
	}

	/** Returns the configuration of the server. */
	public ServerConfiguration getServerConfiguration() {
		return serverConfiguration;
	}

	/** Returns the handler that authenticates requests. */
	public AuthenticationRequestHandler getAuthenticationRequestHandler() {
		return authenticationRequestHandler;
	}

	/**
	 * Returns the provider of the configured AI engines, creating it on first use.
	 *
	 * @throws InternalServerErrorException
	 *             if the AI options cannot be read from the storage.
	 */
	public synchronized IAiEngineProvider getAiEngineProvider() {
		if (aiEngineProvider == null) {
			try {
				GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
				aiEngineProvider = new DefaultAiEngineProvider(
						globalStorageSystem.openGlobalIndex(ServerOptionIndex.class),
						globalStorageSystem.openGlobalIndex(AiEngineUsageIndex.class), indexLayer.getMessageBroker());
			} catch (StorageException e) {
				throw new InternalServerErrorException("Could not read the AI engine options: " + e.getMessage(), e);
			}
		}
		return aiEngineProvider;
	}

	/**
	 * Creates the provider of the users' permissions, which resolves them from the groups and role assignments of the
	 * global storage and caches them in the server-wide permission cache.
	 */
	public UserPermissionsProvider createUserPermissionsProvider() throws StorageException {
		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		return new UserPermissionsProvider(globalStorageSystem.openGlobalIndex(UserGroupIndex.class),
				globalStorageSystem.openGlobalIndex(PermissionIndex.class),
				indexLayer.getStorageCacheProvider().getCacheProvider(IndexLayer.GLOBAL_PARTITION)
						.getCacheAccess(PermissionCache.class));
	}
}
