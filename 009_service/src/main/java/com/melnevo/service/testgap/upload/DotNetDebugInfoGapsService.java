/*
 * Lists the uniform paths of a project that the .NET method mapping index does not cover at a
 * given commit. The endpoint first confirms that the mapping index exists. It then opens the token
 * element index and the mapping index with one history access option derived from the commit. The
 * mapped paths are subtracted from all known paths, and the rest are returned sorted, one per
 * line, as plain text.
 */
package com.melnevo.service.testgap.upload;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.testgap.SourceLocation;
import com.melnevo.index.testgap.dotnet.DotNetMethodMappingIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Returns paths that a binary mapping could not be found for. */
@Path("api/projects/{project}/debug/dotnet-info-gaps")
public class DotNetDebugInfoGapsService extends ApiBase {

	/** Retrieves paths that have no mapping. */
	@GET
	@Operation(
			summary = "Get paths without binary source mappings",
			description = """
					Returns a list of all uniform paths of a project for which no binary source mapping is \
					available for the last uploaded version.""",
			tags = "Debugging",
			responses = @ApiResponse(responseCode = "404", description = "No .NET method mappings available"))
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public String getPathsWithoutSourceMappings(
			@Parameter(
					description = """
							This parameter can be used to pass a timestamp giving the time (in milliseconds since \
							1970) for which the data should be provided. This can optionally be prefixed by the \
							name of the branch, followed by a colon.""",
					required = true) @QueryParam("t") UnresolvedCommitDescriptor commit) throws StorageException {
		// Answers with 404 when the project has no mapping index at all, instead of computing a
		// difference against it.
		if (!projectIndexExists("dot-net-method-mappings")) {
			throw new NotFoundException("No .NET method mappings available");
		}

		// Both indexes below are read through this one option, so the full path set and the mapped
		// path set come from the same point in history.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		TokenElementIndex tokenElementIndex = openProjectIndex(TokenElementIndex.class,
				"content", historyAccessOption);
		// The paths are copied into a mutable HashSet because removeAll below changes the set; the
		// copy also merges duplicates.
		Set<String> allUniformPaths = new HashSet<>(tokenElementIndex.getAllUniformPaths());
		DotNetMethodMappingIndex index = openProjectIndex(DotNetMethodMappingIndex.class, historyAccessOption);
		// Only the source location, the second element of each mapping pair, matters here. Its
		// paths are collected into a set, so a file with many mapped methods counts once.
		Set<String> uniformPaths = CollectionUtils.mapToSet(index.getAllMappings().extractSecondList(),
				SourceLocation::getUniformPath);

		// Example: all paths {a, b, c} minus mapped paths {b, d} leaves {a, c}. Mapped paths
		// missing from the content index have no effect.
		allUniformPaths.removeAll(uniformPaths);

		// Sorting gives a repeatable output order, since HashSet iteration order is unspecified.
		List<String> unmappedPathsSorted = CollectionUtils.asSortedUnmodifiableList(allUniformPaths);

		// When every path is mapped, the response is an empty string.
		return String.join(StringUtils.LINE_SEPARATOR, unmappedPathsSorted);
	}
}
