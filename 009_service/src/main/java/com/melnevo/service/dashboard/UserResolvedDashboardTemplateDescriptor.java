/*
 * Service DTO built from a stored dashboard template. It copies id, name, description and
 * descriptor, and adds whether the caller may edit the template and the owner resolved to a User.
 * Ownership and edit rights are read from permission data in the DASHBOARD_TEMPLATES scope, keyed
 * by the template id. Java serialization hooks are routed to SerializationUtils' unsupported
 * helpers; the Jackson-annotated fields carry the data.
 */
package com.melnevo.service.dashboard;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.ESubjectType;
import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EBasicRole;
import com.melnevo.core.user.User;
import com.melnevo.index.dashboard.templates.DashboardTemplateDescriptor;
import com.melnevo.index.user.UserAliasLookup;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.test.NoIndexValueClass;

/**
 * Extension of {@link DashboardTemplateDescriptor} that contains additional information that is
 * relevant to the user accessing the endpoint.
 */
@NoIndexValueClass(rationale = "Only used as service DTO")
public class UserResolvedDashboardTemplateDescriptor extends DashboardTemplateDescriptor {

	private static final long serialVersionUID = 1L;

	@JsonProperty("resolvedOwner")
	private final @Nullable User resolvedOwner;

	@JsonProperty("canEdit")
	private final boolean canEdit;

	public UserResolvedDashboardTemplateDescriptor(DashboardTemplateDescriptor template,
			UserAliasLookup userAliasLookup, PermissionIndex permissionIndex, ServicePermissions permissions)
			throws StorageException {
		// id must be assigned before the permission and role lookups below, which both key on
		// id.toString().
		this.id = template.getId();
		this.description = template.description;
		this.name = template.name;
		this.setDescriptor(template.getDescriptor());
		// Edit permission is checked for the caller's ServicePermissions, not for the owner.
		this.canEdit = permissions.hasBasicPermission(EBasicPermissionScope.DASHBOARD_TEMPLATES, id.toString(), EBasicPermission.EDIT);
		// The owner is the subject id of the first non-global role held by a USER whose role name
		// is the OWNER readable name. Group roles and global roles never count, and owner is null
		// if no role qualifies.
		this.owner = permissionIndex
				.getBasicRoles(EBasicPermissionScope.DASHBOARD_TEMPLATES, id.toString())
				.stream()
				.filter(role -> !role.isGlobal)
				.filter(role -> role.subjectType == ESubjectType.USER
						&& role.roleName.equals(EBasicRole.OWNER.getReadableName()))
				.map(role -> role.subjectId)
				.findFirst()
				.orElse(null);
		// The lookup result is exposed to JSON as resolvedOwner, and is stored as null when the
		// lookup returns empty.
		this.resolvedOwner = userAliasLookup.resolveUser(owner).orElse(null);
	}

	/**
	 * Returns the given list of {@link DashboardTemplateDescriptor}s mapped to
	 * {@link UserResolvedDashboardTemplateDescriptor}s containing the information relevant to the {@link User} that is
	 * accessing the endpoints.
	 */
	public static List<UserResolvedDashboardTemplateDescriptor> resolveUsers(
			List<? extends DashboardTemplateDescriptor> templates,
			UserAliasLookup userAliasLookup, PermissionIndex permissionIndex,
			ServicePermissions permissions) throws StorageException {
		// Each template is converted in list order with the same lookup, index and permissions.
		// The StorageException the constructor declares is allowed to escape from this call.
		return CollectionUtils.mapWithException(templates,
				it -> new UserResolvedDashboardTemplateDescriptor(it, userAliasLookup, permissionIndex, permissions));
	}

	/**
	 * Both serialization hooks hand off to SerializationUtils instead of reading or writing the
	 * fields.
	 */
	private void readObject(ObjectInputStream in) {
		SerializationUtils.unsupportedReadObject(in);
	}

	private void writeObject(ObjectOutputStream out) {
		SerializationUtils.unsupportedWriteObject(out);
	}
}
