/*
 * Offers two admin-only text endpoints for group role assignments whose stored key and subject id
 * no longer match. The GET asks the global PermissionIndex for the mismatched pairs and formats
 * them as a plain-text table that also points to the POST endpoint. The POST passes the repair to
 * the same index and returns its text result unchanged. Both require
 * ACCESS_ADMINISTRATIVE_SERVICES.
 */
package com.melnevo.service.roles;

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

/** Debug service for retrieving and fixing inconsistent subject role assignments. */
@Path("api/debug/subject-role-assignments")
public class SubjectRoleAssignmentsDebugService extends ApiBase {

	/** Returns a list with inconsistent subject role assignments. */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Get inconsistent group role assignments",
			description = "Returns role assignments for groups which renaming led to different group names in the key and the subject id.",
			tags = { "Permission", "Debugging" })
	@Produces(MediaType.TEXT_PLAIN)
	public String getInconsistentSubjectRoleMappings() throws StorageException {
		PermissionIndex permissionIndex = openGlobalIndex(PermissionIndex.class);
		List<Pair<String, SubjectRoleAssignments>> inconsistentGroupAndRoleAssignments = permissionIndex
				.getInconsistentGroupsAndRoleAssignments();
		// The list is only formatted here; this endpoint changes nothing in the index.
		return generateResultMessage(inconsistentGroupAndRoleAssignments);
	}

	/** Fixes and returns inconsistent subject role assignments. */
	@POST
	@Operation(summary = "Fix inconsistent group role assignments",
			description = "Fixes and returns inconsistent role assignments for groups wich renaming led to different group names in the key and the subject id.",
			tags = { "Permission", "Debugging" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String fixInconsistentSubjectRoleAssignments() throws StorageException {
		PermissionIndex permissionIndex = openGlobalIndex(PermissionIndex.class);
		// Repair and report happen in one index call, so the response text is whatever that call
		// produces.
		return permissionIndex.fixInconsistentGroupRoleAssignments();
	}

	private static String generateResultMessage(
			List<Pair<String, SubjectRoleAssignments>> inconsistentGroupsAndRoleAssignments) {
		StringBuilder stringBuilder = new StringBuilder();
		// An empty list still yields a complete message: "Found 0 issues." followed by the column
		// header and no rows.
		int numIssues = inconsistentGroupsAndRoleAssignments.size();
		stringBuilder.append("Found ").append(numIssues).append(" issues.\nPlease send a ");
		stringBuilder.append("POST request to \"api/debug/subject-role-assignments\" to automatically ");
		stringBuilder.append("fix these issues.\n\n");
		stringBuilder.append("Old Group Name").append("\t\t");
		stringBuilder.append("New Group Name").append("\n\n");
		for (Pair<String, SubjectRoleAssignments> groupAndRoleAssignments : inconsistentGroupsAndRoleAssignments) {
			// Each row puts the assignment's subject id under "Old Group Name" and the pair's
			// first element under "New Group Name"; for example, ("devs", assignments with subject
			// id "developers") prints "developers\t\tdevs".
			stringBuilder.append(groupAndRoleAssignments.getSecond().getSubjectId()).append("\t\t");
			stringBuilder.append(groupAndRoleAssignments.getFirst()).append("\n");
		}
		return stringBuilder.toString();
	}

}
