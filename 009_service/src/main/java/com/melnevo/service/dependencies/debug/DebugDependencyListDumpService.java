/*
 * Serves a plain-text dump of the dependency index at a requested commit, for debugging: the
 * commit is resolved to a history access option, the index is opened at that state, and each
 * dependency is written with its affected files as an indented list.
 */
package com.melnevo.service.dependencies.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.dependencies.DependencyListIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.ArrayList;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Returns all dependencies of the dependency index in a human readable format, for debugging.
 */
@Path("api/projects/{project}/dependencies/debug/dump")
public class DebugDependencyListDumpService extends ApiBase {

	@GET
	@Operation(summary = "Get a dependency dump for debugging.", description = "Returns all dependencies from the dependency index formatted as string.", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String getDependencyListDump(
			@QueryParam("t") @Parameter(required = true) UnresolvedCommitDescriptor commit) throws StorageException {
		// Resolved first because the index must be opened at the state of the requested commit,
		// not the latest one.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		DependencyListIndex dependencyListIndex = openProjectIndex(DependencyListIndex.class, "dependencies",
				historyAccessOption);
		PairList<String, ArrayList<String>> allDependencies = dependencyListIndex.getAllDependencies();
		StringBuilder result = new StringBuilder();

		for (Pair<String, ArrayList<String>> dependency : allDependencies) {
			ArrayList<String> affectedFiles = dependency.getSecond();

			// A dependency with no affected files would print only a header, so it is left out.
			if (affectedFiles.isEmpty()) {
				continue;
			}

			// For dependency "a" with files x and y this writes "a:\n - x\n - y\n"; if every list
			// is empty, the result is an empty string.
			result.append(dependency.getFirst() + ":\n");
			for (String value : affectedFiles) {
				result.append(" - ").append(value).append("\n");
			}
		}

		return result.toString();
	}
}
