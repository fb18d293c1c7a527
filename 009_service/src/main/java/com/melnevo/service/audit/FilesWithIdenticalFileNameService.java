/*
 * Groups files by their bare file name, so files with the same name in different directories end
 * up together. The request method resolves the commit to a history option and hands it to the
 * inherited findFilesWithIdenticalProperties. That method calls groupPaths, removes names that
 * occur only once, attaches metric data and sorts the groups. Grouping needs no index or instance
 * state, so this service keeps no fields.
 */
package com.melnevo.service.audit;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Finds duplicate file names in a project and returns them sorted by the number of duplicates */
@Path("api/projects/{project}/audit/files-with-identical-name/{uniformPath: .*}")
public class FilesWithIdenticalFileNameService extends FilesWithIdenticalPropertyServiceBase {

	/**
	 * @see FilesWithIdenticalPropertyServiceBase#findFilesWithIdenticalProperties(String, HistoryAccessOption, UniformPath)
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get files with an identical names", description = "Retrieves files.", tags = {
			"Audit" }, responses = {
					@ApiResponse(responseCode = "204", description = "No data available") })
	public List<FileGroup> getFilesWithIdenticalNames(@PathParam("uniformPath") UniformPath uniformPath,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit,
			@QueryParam(PARAM_NAME_REGEX_FILTER) String regexFilter)
			throws StorageException {
		// Kept local because this groupPaths, unlike the content-based one, never needs the
		// history option.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		return findFilesWithIdenticalProperties(regexFilter, historyAccessOption, uniformPath);
	}

	@Override
	protected Map<String, Set<UniformPath>> groupPaths(List<UniformPath> uniformPaths) {
		Map<String, Set<UniformPath>> result = new HashMap<>();
		for (UniformPath path : uniformPaths) {
			// For example, "src/a/Util.java" and "test/b/Util.java" both give the key "Util.java";
			// the comparison is exact and case-sensitive, as for any HashMap string key.
			String fileName = path.getLastSegment();
			// A name seen for the first time gets a new set, and later paths with that name are
			// added to it.
			result.computeIfAbsent(fileName, x -> new HashSet<>()).add(path);
		}
		return result;
	}

}
