/*
 * Collects the permissions resolved for one user. Global permissions and configuration features
 * sit in two sets here, while project and basic permissions sit in the ProjectPermissions and
 * BasicPermissions objects that this class creates and callers fill through the getters. The two
 * local sets are only ever added to. Checks read from them, and createPermissionSummary bundles
 * the current state of all four parts.
 */
package com.melnevo.core.permissions;

import com.melnevo.core.log.AuditLogs;
import com.melnevo.core.permissions.roles.EConfigurationFeature;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.GlobalRole;
import com.melnevo.core.user.User;

import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.NotAuthorizedException;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import org.solmerio.lib.commons.collections.CollectionUtils;

class UserPermissions {
	private final Set<EConfigurationFeature> configurationFeatures = new HashSet<>();
	private final Set<EGlobalPermission> globalPermissions = new HashSet<>();
	private final ProjectPermissions projectPermissions;
	private final BasicPermissions basicPermissions;
	private final Supplier<User> authorizedUserSupplier;

	public UserPermissions(User user) {
		// The user is captured in a lambda, so a null user is accepted at construction and only
		// fails once getLoggedInUserChecked is called.
		authorizedUserSupplier = () -> {
			if (user == null) {
				throw new NotAuthorizedException("No user logged in.");
			}

			return user;
		};
		this.basicPermissions = new BasicPermissions();
		this.projectPermissions = new ProjectPermissions();
	}

	public UserPermissions() {
		// Permissions with no user, so every getLoggedInUserChecked call throws
		// NotAuthorizedException.
		this(null);
	}

	/**
	 * Returns the logged in user.
	 *
	 * @throws NotAuthorizedException If no user is logged in.
	 */
	public User getLoggedInUserChecked() {
		return authorizedUserSupplier.get();
	}

	/** Adds all permissions of the global role to the current user. */
	public void addGlobalPermissions(GlobalRole globalRole) {
		// Set union, so the same permission arriving from several roles is stored once.
		globalPermissions.addAll(globalRole.getPermissions());
	}

	public void addConfigurationFeature(EConfigurationFeature configurationFeature) {
		configurationFeatures.add(configurationFeature);
	}

	public ProjectPermissions getProjectPermissions() {
		return projectPermissions;
	}

	public BasicPermissions getBasicPermissions() {
		return basicPermissions;
	}

	/** Checks for a global permission. */
	public void checkGlobalPermission(EGlobalPermission globalPermission) throws ForbiddenException {
		// The failed check is written to the audit log before the exception is thrown, so a denied
		// request is recorded even if the exception is caught later.
		if (!hasGlobalPermission(globalPermission)) {
			String message = "The current user doesn't have the global permission '" + globalPermission.readableName
					+ "'.";
			AuditLogs.failedGlobalPermissionCheck(globalPermission, message);
			throw new ForbiddenException(message);
		}
	}

	/**
	 * Checks whether there exists a global permission assignment.
	 */
	public boolean hasGlobalPermission(EGlobalPermission globalPermission) {
		return globalPermissions.contains(globalPermission);
	}

	/** Creates a summary of all user permissions. */
	public PermissionSummary createPermissionSummary() {
		// The summary reflects the sets as they are at call time, so it should be built only after
		// the provider has finished adding features and permissions.
		return new PermissionSummary(CollectionUtils.asUnmodifiable(configurationFeatures),
				CollectionUtils.asUnmodifiable(globalPermissions), projectPermissions.getGlobalEProjectPermissions(),
				projectPermissions.getProjectPermissionsByProject());
	}

	/** Checks whether the given user may access the configuration feature. */
	public boolean mayAccessConfigurationFeature(EConfigurationFeature feature) {
		return configurationFeatures.contains(feature);
	}
}
