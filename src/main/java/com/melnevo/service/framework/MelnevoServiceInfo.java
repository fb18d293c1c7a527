package com.melnevo.service.framework;

import com.melnevo.core.ai.IAiEngineProvider;
import com.melnevo.core.authenticate.AuthenticationRequestHandler;
import com.melnevo.core.config.ServerConfiguration;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.user.User;

import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.container.ContainerRequestContext;

import java.net.URI;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.cache.StorageCacheConfiguration;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The {@link IMelnevoServiceInfo} of one request. It is created by the sign-in filter, which sets its user, kept as a
 * property of the request, completed by the permission filter (permissions, project and project storage) and handed
 * to the services.
 */
public class MelnevoServiceInfo implements IMelnevoServiceInfo {

	/** Name of the request property that holds the service info of the request. */
	private static final String REQUEST_PROPERTY = MelnevoServiceInfo.class.getName();

	/** Name of the path parameter that names the project of a request. */
	public static final String PROJECT_PATH_PARAMETER = "project";

	/** The server-wide environment. */
	private final MelnevoServiceEnvironment environment;

	/** The request. */
	private final ContainerRequestContext requestContext;

	/** The authenticated user; <code>null</code> while the request is not authenticated. */
	private @Nullable User user;

	/** The permissions of the user, loaded by {@link #loadPermissions()}. */
	private @Nullable ServicePermissions permissions;

	/** The project named by the request's path, once resolved by {@link #resolveProject()}. */
	private @Nullable ProjectInfo project;

	/** The storage system of the project, once opened by {@link #openProjectStorageSystem}. */
	private @Nullable CommitResolvingStorageSystem projectStorageSystem;

	private MelnevoServiceInfo(MelnevoServiceEnvironment environment, ContainerRequestContext requestContext) {
		this.environment = environment;
		this.requestContext = requestContext;
	}

	/** Returns the service info of the given request, creating it (without a user) on first access. */
	public static MelnevoServiceInfo of(MelnevoServiceEnvironment environment, ContainerRequestContext requestContext) {
		Object existing = requestContext.getProperty(REQUEST_PROPERTY);
		if (existing instanceof MelnevoServiceInfo serviceInfo) {
			return serviceInfo;
		}
		MelnevoServiceInfo serviceInfo = new MelnevoServiceInfo(environment, requestContext);
		requestContext.setProperty(REQUEST_PROPERTY, serviceInfo);
		return serviceInfo;
	}

	/** Sets the authenticated user of the request. */
	public void setUser(User user) {
		this.user = user;
		this.permissions = null;
	}

	/** Returns whether the request is authenticated. */
	public boolean isAuthenticated() {
		return user != null;
	}

	/**
	 * Returns the id of the project named by the request's {@value #PROJECT_PATH_PARAMETER} path parameter, empty if
	 * the request names none.
	 */
	public Optional<IProjectId> getRequestedProjectId() {
		String projectParameter = requestContext.getUriInfo().getPathParameters().getFirst(PROJECT_PATH_PARAMETER);
		if (projectParameter == null || projectParameter.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(IProjectId.getInstance(projectParameter));
	}

	/**
	 * Loads the permissions of the user (no permissions at all if the request is not authenticated), bound to the
	 * project of the request if it names one.
	 */
	public ServicePermissions loadPermissions() throws StorageException {
		if (permissions == null) {
			IndexLayer indexLayer = environment.getIndexLayer();
			GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
			permissions = new ServicePermissions(environment.createUserPermissionsProvider().getUserPermissions(user),
					getRequestedProjectId().orElse(null), globalStorageSystem.openGlobalIndex(ProjectIndex.class),
					globalStorageSystem.openGlobalIndex(PermissionIndex.class));
		}
		return permissions;
	}

	/**
	 * Resolves the project named by the request.
	 *
	 * @return the project, empty if the request names no project or the named project does not exist.
	 */
	public Optional<ProjectInfo> resolveProject() throws StorageException {
		if (project == null) {
			Optional<IProjectId> projectId = getRequestedProjectId();
			if (projectId.isEmpty()) {
				return Optional.empty();
			}
			project = environment.getIndexLayer().openProjectIndex().tryResolveProject(projectId.get()).orElse(null);
		}
		return Optional.ofNullable(project);
	}

	/**
	 * Resolves the project named by the request and opens its storage system.
	 *
	 * @param cacheConfiguration
	 *            the read cache of the storage system; {@link StorageCacheConfiguration#NO_CACHING} for none.
	 * @throws NotFoundException
	 *             if the project does not exist.
	 */
	public void openProjectStorageSystem(StorageCacheConfiguration cacheConfiguration) throws StorageException {
		ProjectInfo resolvedProject = resolveProject().orElseThrow(() -> new NotFoundException(
				"Project '" + getRequestedProjectId().map(Object::toString).orElse("") + "' does not exist."));
		projectStorageSystem = environment.getIndexLayer().openProjectStorageSystem(resolvedProject.getInternalId(),
				cacheConfiguration);
	}

	/** Returns the project of the request, which must have been resolved by the permission filter. */
	private ProjectInfo getProject() {
		if (project == null) {
			throw new IllegalStateException("The request " + requestContext.getUriInfo().getPath()
					+ " names no existing project (path parameter '" + PROJECT_PATH_PARAMETER + "').");
		}
		return project;
	}

	@Override
	public InternalProjectId getInternalId() {
		return getProject().getInternalId();
	}

	@Override
	public PublicProjectId getPrimaryPublicId() {
		return getProject().getPrimaryPublicId();
	}

	@Override
	public CommitResolvingStorageSystem getProjectStorageSystem() {
		if (projectStorageSystem == null) {
			throw new IllegalStateException("The project storage system of the request "
					+ requestContext.getUriInfo().getPath() + " is not open: the request names no project or the "
					+ "service is marked with @" + NoProjectStorageSystem.class.getSimpleName() + ".");
		}
		return projectStorageSystem;
	}

	@Override
	public GlobalStorageSystem getGlobalStorageSystem() {
		try {
			return environment.getIndexLayer().openGlobalStorageSystem();
		} catch (StorageException e) {
			throw new InternalServerErrorException("Could not open the global storage: " + e.getMessage(), e);
		}
	}

	@Override
	public IndexLayer getIndexLayer() {
		return environment.getIndexLayer();
	}

	/** Returns the authenticated user, <code>null</code> for requests to services that need no login. */
	@Override
	public @Nullable User getUser() {
		return user;
	}

	@Override
	public ServicePermissions getPermissions() {
		try {
			return loadPermissions();
		} catch (StorageException e) {
			throw new InternalServerErrorException("Could not load the permissions: " + e.getMessage(), e);
		}
	}

	@Override
	public ServerConfiguration getServerConfiguration() {
		return environment.getServerConfiguration();
	}

	@Override
	public AuthenticationRequestHandler getAuthenticationRequestHandler() {
		return environment.getAuthenticationRequestHandler();
	}

	@Override
	public IMessageBroker getMessageBroker() {
		return environment.getIndexLayer().getMessageBroker();
	}

	@Override
	public ILockProvider getLockProvider() {
		return environment.getLockProvider();
	}

	@Override
	public URI getRequestBaseUri() {
		return requestContext.getUriInfo().getBaseUri();
	}

	@Override
	public IAiEngineProvider getAiEngineProvider() {
		return environment.getAiEngineProvider();
	}

	@Override
	public boolean isServiceLogIncludeUsers() {
		return environment.getServerConfiguration().isServiceLogIncludeUsers();
	}
}
