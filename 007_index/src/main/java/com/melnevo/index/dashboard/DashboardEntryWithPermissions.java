/*
 * Turns stored dashboard descriptors into list entries that carry the current user's rights.
 * resolvePermissions builds one record per dashboard from its ID, name, group and owner, plus
 * flags from a dashboard-scoped permission lookup and from the favorites set.
 */
package com.melnevo.index.dashboard;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.PermissionLookup;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.NoIndexValueClass;

/** Represents a dashboard entry with resolved permissions */
@NoIndexValueClass
public record DashboardEntryWithPermissions(
		@JsonProperty UUID id,
		@JsonProperty String name,
		@JsonProperty @Nullable String group,
		@JsonProperty @Nullable String owner,
		@JsonProperty boolean canWrite,
		@JsonProperty boolean isMine,
		@JsonProperty boolean canEditRoles,
		@JsonProperty boolean isFavorite
) {

	/** Resolves the specific user permissions for each dashboard. */
	public static List<DashboardEntryWithPermissions> resolvePermissions(
			List<? extends DashboardDescriptor> dashboards,
			Set<UUID> favorites,
			ServicePermissions permissions
	) {
		return CollectionUtils.map(dashboards, dashboard -> {
			// The lookup is fetched again for each dashboard, always for the same dashboard scope.
			PermissionLookup<EBasicPermission> permissionLookup = permissions.getPermissionLookup(
					EBasicPermissionScope.DASHBOARDS);
			UUID dashboardId = dashboard.getId();
			// Every check below is keyed on the ID string, so a dashboard without an ID fails here
			// instead of yielding an entry.
			CCSMAssert.isNotNull(dashboardId, "Dashboard ID may not be null");
			boolean canWrite = permissionLookup.hasPermission(dashboardId.toString(), EBasicPermission.EDIT);
			boolean canEditRoles = permissionLookup.hasPermission(dashboardId.toString(), EBasicPermission.EDIT_ROLES);
			// isMine comes only from an instance-specific DELETE permission, not from the owner
			// field, so the two can disagree.
			boolean isMine = permissionLookup.hasInstanceSpecificPermission(dashboardId.toString(),
					EBasicPermission.DELETE
			);
			// Favorites are matched by UUID, so an empty set marks no dashboard as favorite.
			boolean isFavorite = favorites.contains(dashboardId);

			return new DashboardEntryWithPermissions(dashboardId, dashboard.getName(), dashboard.group,
					dashboard.getOwner(), canWrite, isMine, canEditRoles, isFavorite
			);
		});
	}
}
