package com.melnevo.service.framework;

import com.melnevo.core.ai.IAiEngineProvider;
import com.melnevo.core.authenticate.AuthenticationRequestHandler;
import com.melnevo.core.config.ServerConfiguration;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.user.User;

import java.net.URI;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Information about the environment a service request runs in: the project of the request (if its path names one),
 * the storage, the current user and the server's infrastructure. Injected into services with {@code @Context}.
 */
public interface IMelnevoServiceInfo extends IStorageQueryContext {

	/** The storage system of the project of the request. */
	@Override
	CommitResolvingStorageSystem getProjectStorageSystem();

	/** Opens the storage system of the given project. */
	default CommitResolvingStorageSystem getProjectStorageSystem(IProjectId projectId) throws StorageException {
		return getIndexLayer().openProjectStorageSystem(projectId);
	}

	/** Opens the storage system of the given project. */
	default CommitResolvingStorageSystem getProjectStorageSystem(ProjectInfo project) throws StorageException {
		return getIndexLayer().openProjectStorageSystem(project);
	}

	/** The user of the request; <code>null</code> in requests to services that need no login. */
	@Override
	@Nullable
	User getUser();

	/** The permissions of the user of the request, bound to the project of the request if its path names one. */
	ServicePermissions getPermissions();

	/** The configuration of the server. */
	ServerConfiguration getServerConfiguration();

	/** The handler that authenticates requests and creates and removes the session cookies. */
	AuthenticationRequestHandler getAuthenticationRequestHandler();

	/** The broker for messages to the other server instances and workers. */
	IMessageBroker getMessageBroker();

	/** The provider of the server-wide locks. */
	ILockProvider getLockProvider();

	/** The base URI of the request, i.e. the URI the server is reached by, ending with a slash. */
	URI getRequestBaseUri();

	/** The provider of the configured AI engines. */
	IAiEngineProvider getAiEngineProvider();

	/** Whether the service log may name the users that sent requests. */
	boolean isServiceLogIncludeUsers();
}
