package com.melnevo.service.framework.authorization;

import com.melnevo.core.permissions.PermissionSummary;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EConfigurationFeature;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.MelnevoServiceEnvironment;
import com.melnevo.service.framework.MelnevoServiceInfo;
import com.melnevo.service.framework.NoProjectStorageSystem;
import com.melnevo.service.framework.ResourceAnnotations;
import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.framework.cache.ReadCacheEnabled;

import jakarta.annotation.Priority;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.cache.StorageCacheConfiguration;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Enforces the permission annotations of the service methods ({@link RequiresGlobalPermission},
 * {@link RequiresProjectPermission}, {@link RequiresBasicPermission}, {@link RequiresUserPermission},
 * {@link RequiresComplexPermission}, {@link RequiresNoPermission}) through the {@link ServicePermissions} of the
 * request's user; a refused check answers 403. The annotations of the method count, or, if it has none, those of its
 * class. A method of a service that needs a login and declares no permission at all is refused too. Once the checks
 * pass, it resolves the project the request names (404 if it does not exist) and opens its storage system, with a
 * read cache for {@link ReadCacheEnabled} services, unless the method is marked {@link NoProjectStorageSystem}.
 */
@Priority(Priorities.AUTHORIZATION)
public class PermissionFilter implements ContainerRequestFilter {

	/** The annotations that declare the permissions of a service method. */
	private static final Set<Class<? extends Annotation>> PERMISSION_ANNOTATIONS = Set.of(
			RequiresGlobalPermission.class, RequiresProjectPermission.class, RequiresBasicPermission.class,
			RequiresUserPermission.class, RequiresComplexPermission.class, RequiresNoPermission.class);

	private static final Logger LOGGER = LogManager.getLogger();

	/** The server-wide environment of the services. */
	private final MelnevoServiceEnvironment environment;

	/** Constructor. */
	public PermissionFilter(MelnevoServiceEnvironment environment) {
		this.environment = environment;
	}

	@Override
	public void filter(ContainerRequestContext requestContext) {
		MelnevoServiceInfo serviceInfo = MelnevoServiceInfo.of(environment, requestContext);
		try {
			List<Annotation> permissionAnnotations = findPermissionAnnotations(requestContext);
			if (permissionAnnotations.isEmpty() && !ResourceAnnotations.isPresent(requestContext, RequiresNoLogin.class)) {
				LOGGER.error("The service method of {} declares no permission; the request is refused.",
						requestContext.getUriInfo().getPath());
				throw new ForbiddenException("The service declares no permission.");
			}
			if (!permissionAnnotations.isEmpty()) {
				ServicePermissions permissions = serviceInfo.loadPermissions();
				for (Annotation annotation : permissionAnnotations) {
					check(annotation, permissions, serviceInfo, requestContext);
				}
			}
			if (serviceInfo.getRequestedProjectId().isPresent()) {
				if (ResourceAnnotations.isPresent(requestContext, NoProjectStorageSystem.class)) {
					serviceInfo.resolveProject();
				} else {
					serviceInfo.openProjectStorageSystem(determineCacheConfiguration(requestContext));
				}
			}
		} catch (StorageException e) {
			LOGGER.error("Checking the permissions of a request to " + requestContext.getUriInfo().getPath()
					+ " failed: " + e.getMessage(), e);
			requestContext.abortWith(Response.serverError().entity("Checking the permissions failed: " + e.getMessage())
					.type(MediaType.TEXT_PLAIN).build());
		}
	}

	/**
	 * Returns the permission annotations of the matched service method: those of the first element (the method, then
	 * its class and the class's super types) that carries any.
	 */
	private static List<Annotation> findPermissionAnnotations(ContainerRequestContext requestContext) {
		for (AnnotatedElement element : ResourceAnnotations.getAnnotatedElements(requestContext)) {
			List<Annotation> annotations = new ArrayList<>();
			for (Class<? extends Annotation> annotationClass : PERMISSION_ANNOTATIONS) {
				Annotation annotation = element.getAnnotation(annotationClass);
				if (annotation != null) {
					annotations.add(annotation);
				}
			}
			if (!annotations.isEmpty()) {
				return annotations;
			}
		}
		return List.of();
	}

	/**
	 * Checks one permission annotation.
	 *
	 * @throws ForbiddenException
	 *             if the user lacks a permission the annotation requires.
	 */
	private static void check(Annotation annotation, ServicePermissions permissions, MelnevoServiceInfo serviceInfo,
			ContainerRequestContext requestContext) throws StorageException {
		switch (annotation) {
			case RequiresGlobalPermission global -> {
				for (EGlobalPermission permission : global.value()) {
					permissions.checkGlobalPermission(permission);
				}
			}
			case RequiresProjectPermission project -> {
				IProjectId projectId = serviceInfo.getRequestedProjectId()
						.orElseThrow(() -> new IllegalStateException("The service " + requestContext.getUriInfo().getPath()
								+ " requires project permissions, but its path names no project."));
				for (EProjectPermission permission : project.value()) {
					permissions.checkProjectPermission(projectId, permission);
				}
			}
			case RequiresBasicPermission basic -> {
				String entity = getEntity(requestContext, basic.entityPathParameter(), basic.entityQueryParameter());
				for (EBasicPermission permission : basic.permissions()) {
					permissions.checkBasicPermission(basic.scope(), entity, permission);
				}
			}
			case RequiresUserPermission user -> {
				String entity = getEntity(requestContext, user.entityPathParameter(), "");
				for (EBasicPermission permission : user.value()) {
					permissions.checkBasicPermission(EBasicPermissionScope.USERS, entity, permission);
				}
			}
			case RequiresComplexPermission complex -> {
				PermissionSummary summary = permissions.createPermissionSummary();
				for (EComplexPermission permission : complex.value()) {
					if (!holds(permission, summary)) {
						throw new ForbiddenException("User doesn't have the permission " + permission + ".");
					}
				}
			}
			default -> {
				// RequiresNoPermission: the method checks what it needs itself
			}
		}
	}

	/**
	 * Returns the name of the entity a basic permission is checked on: the value of the given path parameter or, if
	 * that is empty, of the given query parameter.
	 *
	 * @throws BadRequestException
	 *             if the request does not name the entity.
	 */
	private static String getEntity(ContainerRequestContext requestContext, String pathParameter,
			String queryParameter) {
		String entity = null;
		if (!pathParameter.isEmpty()) {
			entity = requestContext.getUriInfo().getPathParameters().getFirst(pathParameter);
		} else if (!queryParameter.isEmpty()) {
			entity = requestContext.getUriInfo().getQueryParameters().getFirst(queryParameter);
		}
		if (entity == null) {
			throw new BadRequestException("The request names no entity to check the permissions on (parameter '"
					+ pathParameter + queryParameter + "').");
		}
		return entity;
	}

	/** Returns whether the complex permission holds for a user with the given permissions. */
	private static boolean holds(EComplexPermission permission, PermissionSummary summary) {
		return switch (permission) {
			case MAY_CONFIGURE_PROJECTS -> summary.accessibleFeatures.contains(EConfigurationFeature.CONFIGURE_PROJECTS);
			case MAY_CONFIGURE_ANALYSIS_PROFILES ->
				summary.accessibleFeatures.contains(EConfigurationFeature.CONFIGURE_ANALYSIS_PROFILES);
			// external accounts and external credentials are the same configuration section
			case MAY_CONFIGURE_EXTERNAL_CREDENTIALS, MAY_CONFIGURE_EXTERNAL_ACCOUNTS ->
				summary.accessibleFeatures.contains(EConfigurationFeature.CONFIGURE_EXTERNAL_CREDENTIALS);
			// the authentication servers are chosen when users or groups are configured
			case MAY_VIEW_AUTHENTICATION_SERVERS ->
				summary.accessibleFeatures.contains(EConfigurationFeature.CONFIGURE_USERS)
						|| summary.accessibleFeatures.contains(EConfigurationFeature.CONFIGURE_GROUPS);
			// the audit perspective shows the data of the projects the user may view
			case MAY_ACCESS_AUDIT_PERSPECTIVE -> mayViewAnyProject(summary);
			case MAY_RETRIEVE_GLOBAL_ANALYSIS_PROGRESS ->
				summary.globalPermissions.contains(EGlobalPermission.VIEW_SYSTEM_STATUS) || mayViewAnyProject(summary);
		};
	}

	/** Returns whether the user may view at least one project. */
	private static boolean mayViewAnyProject(PermissionSummary summary) {
		return summary.globalProjectPermissions.contains(EProjectPermission.VIEW) || summary.projectPermissions
				.values().stream().anyMatch(projectPermissions -> projectPermissions.contains(EProjectPermission.VIEW));
	}

	/** Returns the read cache of the project storage: the one of {@link ReadCacheEnabled}, else none. */
	private static StorageCacheConfiguration determineCacheConfiguration(ContainerRequestContext requestContext) {
		Optional<ReadCacheEnabled> readCache = ResourceAnnotations.find(requestContext, ReadCacheEnabled.class);
		return readCache
				.map(annotation -> new StorageCacheConfiguration(Math.toIntExact(annotation.maximumStoreCacheSize()),
						true))
				.orElse(StorageCacheConfiguration.NO_CACHING);
	}
}
