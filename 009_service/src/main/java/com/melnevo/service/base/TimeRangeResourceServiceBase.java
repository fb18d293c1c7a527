package com.melnevo.service.base;

import com.melnevo.core.options.DataPrivacyOption;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.service.permissions.PermissionFilterUtils;

import jakarta.ws.rs.BadRequestException;

import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;

public abstract class TimeRangeResourceServiceBase extends ApiBase {

	/**
	 * Minimum group size by default. This can be exceeded if DataPrivacy.limitDevelopersLogToOwnCommits is set to false
	 * in the data privacy settings.
	 */
	protected static final int MINIMUM_REQUIRED_GROUP_SIZE = 3;

	/**
	 * Passes a method reference so the project storage is opened only when a commit actually needs
	 * resolving.
	 */
	protected TimeRange createTimeRange(TimeRangeResourceServiceQueryOptions parameters) throws StorageException {
		return parameters.resolve(this::getProjectStorageSystem);
	}

	/**
	 * Returns the group with the given {@code userGroupName} if a group_name was provided when calling the service,
	 * checks whether the group exists and throws a {@link BadRequestException} if it does not. If
	 * userGroupName is null, it returns an empty Optional.
	 */
	protected Optional<UserGroup> getValidatedUserGroup(@Nullable String userGroupName) throws StorageException {
		// A null name means no group filter was requested, which is not an error.
		if (userGroupName == null) {
			return Optional.empty();
		}
		UserGroup userGroup = openGlobalIndex(UserGroupIndex.class).getUserGroup(userGroupName);
		// Groups the caller may not see are reported as nonexistent, the same as missing groups,
		// so the error reveals nothing about them.
		if (userGroup == null || !isUserVisibleGroup(userGroupName)) {
			throw new BadRequestException("The group '" + userGroupName + "' does not exist.");
		}
		// Small groups are refused only when the privacy option is on, and administrators bypass
		// the limit; this keeps data for very few users from being singled out.
		if (DataPrivacyOption.getDataPrivacyOption(getGlobalStorageSystem()).limitDevelopersLogToOwnCommits
				&& userGroup.getUserNames().size() < MINIMUM_REQUIRED_GROUP_SIZE
				&& !getPermissions().hasGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)) {
			throw new BadRequestException("The group '" + userGroupName + "' has less than " +
					MINIMUM_REQUIRED_GROUP_SIZE + " users. This is not allowed due to the configured Data Privacy " +
					"Settings.");
		}

		return Optional.of(userGroup);
	}

	private boolean isUserVisibleGroup(String userGroupName) throws StorageException {
		List<UserGroup> userVisibleGroups =
				PermissionFilterUtils.getVisibleGroups(getPermissions(),
						openGlobalIndex(UserGroupIndex.class));
		// Groups are compared by exact, case-sensitive name.
		return userVisibleGroups.stream().anyMatch(groupName -> groupName.getName().equals(userGroupName));
	}
}
