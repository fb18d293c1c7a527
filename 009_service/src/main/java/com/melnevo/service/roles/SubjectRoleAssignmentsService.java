/*
 * Lists role assignments for users and groups from the global PermissionIndex. A user is always
 * expanded into itself plus all groups it belongs to, so its result also covers roles inherited
 * through groups. A group stands alone. The bulk endpoint needs EDIT_GLOBAL_ROLES and returns one
 * list per visible user or group. The single-subject endpoint checks permissions by hand: VIEW
 * when callers look up their own id, EDIT otherwise.
 */
package com.melnevo.service.roles;

import com.melnevo.core.permissions.ESubjectType;
import com.melnevo.core.permissions.ISubject;
import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.SubjectRoleAssignments;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;
import com.melnevo.core.user.UserUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.permissions.PermissionFilterUtils;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Service that lists all subject role assignments. */
@Path("api/subject-role-assignments")
public class SubjectRoleAssignmentsService extends ApiBase {

	/** Returns a list with all subject role assignments */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.EDIT_GLOBAL_ROLES)
	@Operation(
			summary = "Get all role assignments for all groups and users (and assigned groups).",
			description = "Returns a list of all subject role assignments.",
			tags = { "Permission" })
	public List<List<SubjectRoleAssignments>> getAllSubjectRoleAssignments() throws StorageException {
		// Users come first, then groups, so the outer list follows that order.
		List<ISubject> subjects = getAllVisibleSubjects();
		List<List<SubjectRoleAssignments>> result = new ArrayList<>();
		for (ISubject subject : subjects) {
			List<ISubject> toCheck;
			if (subject.getSubjectType() == ESubjectType.USER) {
				toCheck = determineSubjectsForUser((User) subject);
			} else {
				// A group is looked up alone, without any related subjects.
				toCheck = Arrays.asList(subject);
			}
			result.add(determineSubjectRoleAssignments(toCheck));
		}
		return result;
	}

	/** Returns a list with all role assignments for a given subject. */
	@GET
	@Path("/{subjectType}/{subjectId}")
	@RequiresNoPermission(description = "We have to do the permission check by hand as the needed permissions to display "
			+ "the own subject role assignments differ from the ones needed to view someone elses subject role assignments.")
	@Operation(summary = "Get subject role assignments for a specific subject.",
			description = "Returns a list of subject role assignments for a specific subject.",
			tags = { "Permission" })
	public List<SubjectRoleAssignments> getSubjectRoleAssignments(@PathParam("subjectId") String subjectId,
			@PathParam("subjectType") String subjectType) throws StorageException {
		// The permission is chosen before the subject is resolved, and it depends only on whether
		// the id equals the caller's own subject id.
		EBasicPermission permissionToCheck = determinePermissionToCheck(subjectId);
		List<ISubject> subjects = determineSubjects(subjectId, subjectType);
		if (subjects.isEmpty()) {
			throw new BadRequestException("Unknown subject '" + subjectId + "'");
		}
		// Only the first subject is checked; determineSubjects puts the requested user or group at
		// index 0, so group entries added for a user need no separate check.
		checkPermissions(subjects.get(0), permissionToCheck);
		return determineSubjectRoleAssignments(subjects);
	}

	private EBasicPermission determinePermissionToCheck(String subjectId) {
		if (getUser().getSubjectId().equals(subjectId)) {
			return EBasicPermission.VIEW;
		}
		return EBasicPermission.EDIT;
	}

	private void checkPermissions(ISubject subject, EBasicPermission permissionToCheck) {
		if (subject.getSubjectType() == ESubjectType.USER) {
			// Users and groups are checked in different permission scopes, keyed by the subject's
			// id.
			getPermissions().checkBasicPermission(EBasicPermissionScope.USERS, subject.getSubjectId(),
					permissionToCheck);
		} else if (subject.getSubjectType() == ESubjectType.GROUP) {
			getPermissions().checkBasicPermission(EBasicPermissionScope.GROUPS, subject.getSubjectId(),
					permissionToCheck);
		} else {
			// Any other subject type fails the assertion instead of passing unchecked.
			CCSMAssert.fail("Unsupported subject type: " + subject.getSubjectType().readableName);
		}
	}

	private List<ISubject> determineSubjects(String subjectId, String subjectType) throws StorageException {
		CCSMAssert.isNotEmpty(subjectId, "Parameter 'subjectId' must not be empty");
		CCSMAssert.isNotEmpty(subjectType, "Parameter 'subjectType' must not be empty");

		// Only the user type name is matched exactly; any other non-empty type string is handled
		// as a group lookup.
		if (subjectType.equals(ESubjectType.USER.readableName)) {
			UserIndex userIndex = openGlobalIndex(UserIndex.class);
			User user = userIndex.getUser(subjectId);
			// An unknown id fails this assertion before the caller's empty-list check is reached.
			CCSMAssert.isNotNull(user, "No user named '" + subjectId + "' found.");
			return determineSubjectsForUser(user);
		} else {
			UserGroupIndex groupIndex = openGlobalIndex(UserGroupIndex.class);
			UserGroup group = groupIndex.getUserGroup(subjectId);
			CCSMAssert.isNotNull(group, "No group named '" + subjectId + "' found.");
			return Arrays.asList(group);
		}
	}

	private List<ISubject> getAllVisibleSubjects() throws StorageException {
		List<ISubject> subjects = new ArrayList<>();
		subjects.addAll(getUserList());
		// Both lists are filtered by the caller's permissions, so subjects the caller may not see
		// never appear in the bulk result.
		subjects.addAll(PermissionFilterUtils.getVisibleGroups(getPermissions(), openGlobalIndex(UserGroupIndex.class)));
		return subjects;
	}

	private List<User> getUserList() throws StorageException {
		List<User> users = PermissionFilterUtils.getVisibleUsers(getPermissions(), openGlobalIndex(UserIndex.class));
		for (User user : users) {
			// Users are sanitized in place before they are added to the returned subject lists.
			UserUtils.sanitizeUser(user);
		}

		return users;
	}

	private List<ISubject> determineSubjectsForUser(User user) throws StorageException {
		UserGroupIndex groupIndex = openGlobalIndex(UserGroupIndex.class);
		List<ISubject> subjects = new ArrayList<>();
		// Adding the user first keeps it at index 0, which checkPermissions depends on.
		subjects.add(user);
		subjects.addAll(groupIndex.getGroupsForUser(user));
		return subjects;
	}

	private List<SubjectRoleAssignments> determineSubjectRoleAssignments(List<ISubject> subjects)
			throws StorageException {
		// The permission index is never asked with an empty list; every caller shown passes at
		// least one subject.
		CCSMAssert.isNotEmpty(subjects, "Parameter 'subjects' must not be empty");
		PermissionIndex permissionIndex = openGlobalIndex(PermissionIndex.class);
		return permissionIndex.getSubjectRoleAssignments(subjects);
	}
}
