/*
 * Exposes two administrative debug endpoints for group role assignments whose key and subject id
 * name different groups. The GET handler asks the global permission index for the mismatched
 * entries and renders them as a plain-text report. The POST handler hands the repair to the same
 * index and returns its text unchanged. Both need the administrative global permission, and the
 * report tells the caller to POST to the same path to repair what it lists.
 */
package com.melnevo.service.roles.debug;

import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.SubjectRoleAssignments;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

@SuppressWarnings("unused")
@Path("api/roles/debug/subject-role-assignments")
public class SubjectRoleAssignmentsDebugService extends ApiBase {

	/**
	 * Returns inconsistent role assignments for groups. Inconsistent role assignments are role assignments for groups which
	 * renaming led to different group names in the key and the subject id.
	 */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Get inconsistent group role assignments", description = "Returns role assignments for groups which " +
			"renaming led to different group names in the key and the subject id.", tags = {"Permission", "Debugging"})
	@Produces(MediaType.TEXT_PLAIN)
	public String getInconsistentSubjectRoleMappings() throws StorageException {
		PermissionIndex permissionIndex = openGlobalIndex(PermissionIndex.class);
		// Each entry pairs a name string with a SubjectRoleAssignments, and generateResultMessage
		// reads both halves.
		List<Pair<String, SubjectRoleAssignments>> inconsistentGroupAndRoleAssignments = permissionIndex.getInconsistentGroupsAndRoleAssignments();
		return generateResultMessage(inconsistentGroupAndRoleAssignments);
	}

	/**
	 * Fixes inconsistent role assignments for groups. Inconsistent role assignments are role assignments for groups which
	 * renaming led to different group names in the key and the subject id.
	 */
	@POST
	@Operation(summary = "Fix inconsistent group role assignments", description = "Fixes and returns inconsistent role assignments for groups wich " +
			"renaming led to different group names in the key and the subject id.", tags = {"Permission", "Debugging"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String fixInconsistentSubjectRoleAssignments() throws StorageException {
		PermissionIndex permissionIndex = openGlobalIndex(PermissionIndex.class);
		// The response body is exactly the string the index returns; this method adds no
		// formatting of its own.
		return permissionIndex.fixInconsistentGroupRoleAssignments();
	}

	private static String generateResultMessage(
			List<Pair<String, SubjectRoleAssignments>> inconsistentGroupsAndRoleAssignments) {
		StringBuilder stringBuilder = new StringBuilder();
		// An empty list still yields the header and column titles, reading "Found 0 issues." with
		// no rows.
		int numIssues = inconsistentGroupsAndRoleAssignments.size();
		stringBuilder.append("Found ").append(numIssues)
				.append(" issues." + "\nPlease send a POST request to \"api/roles/debug/subject-role-assignments\" to automatically fix these issues.\n\n");

		stringBuilder.append("Old Group Name\t\t" + "New Group Name\n\n");

		for (Pair<String, SubjectRoleAssignments> groupAndRoleAssignments : inconsistentGroupsAndRoleAssignments) {
			// Each pair becomes one row: the assignments' subject id goes under "Old Group Name"
			// and the pair's first string under "New Group Name". For example, subject id "teamA"
			// with first string "teamB" prints "teamA\t\tteamB".
			stringBuilder.append(groupAndRoleAssignments.getSecond().getSubjectId()).append("\t\t")
					.append(groupAndRoleAssignments.getFirst()).append("\n");
		}

		return stringBuilder.toString();
	}

}
