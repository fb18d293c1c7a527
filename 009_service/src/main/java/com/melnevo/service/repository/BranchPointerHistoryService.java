/*
 * Exposes administrative REST endpoints that read, truncate or clear the branch pointer history
 * kept in each repository's BranchPointerHistoryIndex of the current project. Every operation
 * comes in three scopes: all indexes of the project (via openProjectIndexes), one repository
 * (index named by getIndexName(repository)), or one branch inside that repository's index. Read
 * results are wrapped in nested records whose only component carries @JsonValue, so the JSON is
 * plain nested objects: outer key, then inner key, then timestamp to value. Truncate and clear
 * calls pass the request data straight to the index and return nothing. Every endpoint requires
 * the ACCESS_ADMINISTRATIVE_SERVICES global permission.
 */
package com.melnevo.service.repository;

import com.fasterxml.jackson.annotation.JsonValue;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.repository.base.BranchPointerHistoryIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.function.Function;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Service to view and manipulate the {@link BranchPointerHistoryIndex}.
 */
@Path("api/projects/{project}/branch-pointer-history")
public class BranchPointerHistoryService extends ApiBase {

	public record ProjectBranchPointerHistoryDto(
			@JsonValue Map<String, RepositoryBranchPointerHistoryDto> history
	) {}

	/**
	 * Serialized the same way as the project-level record: the inner map appears directly as the
	 * JSON object, with one entry per key of the index's full history map.
	 */
	public record RepositoryBranchPointerHistoryDto(
			@JsonValue Map<String, BranchPointerHistoryDto> history
	) {
		/**
		 * Built with CollectionUtils.map, using Function.identity() for the keys and the
		 * BranchPointerHistoryDto constructor for the values, so each key is kept and each per-key
		 * history is wrapped; for example {"main": {t1: "a", t2: "b"}} becomes {"main":
		 * BranchPointerHistoryDto({t1: "a", t2: "b"})}.
		 */
		static RepositoryBranchPointerHistoryDto of(
				Map<String, NavigableMap<Instant, String>> branchPointerHistory
		) {
			return new RepositoryBranchPointerHistoryDto(CollectionUtils.map(branchPointerHistory,
				Function.identity(), BranchPointerHistoryDto::new
			));
		}
	}

	/**
	 * The history is a NavigableMap, so entries stay sorted by their Instant keys, and that order
	 * carries into the serialized timestamp list.
	 */
	public record BranchPointerHistoryDto(
			@JsonValue NavigableMap<Instant, String> history
	) {}

	/**
	 * Returns the full branch pointer history for all repositories of a project.
	 */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Get full branch pointer history", description = "Get the recorded "
			+ "branch " + "pointer history for all repositories and branches.", tags = "Debugging")
	public ProjectBranchPointerHistoryDto getBranchPointerHistory() throws StorageException {
		// Opens every BranchPointerHistoryIndex of the project at once; the string keys of this
		// map become the top-level keys of the response.
		Map<String, BranchPointerHistoryIndex> indexes = getProjectStorageSystem().openProjectIndexes(
				BranchPointerHistoryIndex.class, null);
		// Sized up front for the known number of indexes; as a HashMap it gives no ordering of the
		// repositories in the output.
		Map<String, RepositoryBranchPointerHistoryDto> result = HashMap.newHashMap(indexes.size());
		for (Map.Entry<String, BranchPointerHistoryIndex> entry : indexes.entrySet()) {
			// Each index's full history is read and converted separately, so a StorageException
			// from any index aborts the whole request with no partial result.
			result.put(entry.getKey(), RepositoryBranchPointerHistoryDto.of(
					entry.getValue().getBranchPointerHistory()));
		}
		return new ProjectBranchPointerHistoryDto(result);
	}

	/**
	 * Returns the full branch pointer history for a single repository.
	 */
	@GET
	@Path("{repository}")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Get full branch pointer history for a repository", description = "Get the recorded "
			+ "branch pointer history for all branches in the provided repository.", tags = "Debugging")
	public RepositoryBranchPointerHistoryDto getBranchPointerHistory(
			@PathParam("repository") @Parameter(description = "Id of the repository/connector") String repository
	) throws StorageException {
		// The index name is derived from the repository id through getIndexName, so the read,
		// truncate and clear endpoints for one repository all resolve to the same index.
		BranchPointerHistoryIndex index = openProjectIndex(
				BranchPointerHistoryIndex.class, BranchPointerHistoryIndex.getIndexName(repository), null
		);
		return RepositoryBranchPointerHistoryDto.of(index.getBranchPointerHistory());
	}

	/**
	 * Returns the full branch pointer history for a single branch.
	 */
	@GET
	@Path("{repository}/{branch}")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Get full branch pointer history for a branch in a repository", description = "Get the " +
			"recorded branch pointer history for the provided branch in the provided repository.", tags = "Debugging")
	public BranchPointerHistoryDto getBranchPointerHistory(
			@PathParam("repository") @Parameter(description = "Id of the repository/connector") String repository,
			@PathParam("branch") @Parameter(description = "branch to receive the history for") String branch
	) throws StorageException {
		BranchPointerHistoryIndex index = openProjectIndex(
				BranchPointerHistoryIndex.class, BranchPointerHistoryIndex.getIndexName(repository), null
		);
		// Only the one branch's timestamp map is returned, without the repository or branch name
		// as an enclosing key.
		return new BranchPointerHistoryDto(index.getBranchPointerHistory(branch));
	}

	/**
	 * Truncates the history for all repositories of a project
	 */
	@PUT
	@Path("truncate")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Truncate the branch pointer history", description = "Truncates the branch pointer history " +
			"of all repositories/branches.", tags = "Debugging")
	public void truncateBranchPointerHistory(
			@QueryParam("timestamp") @Parameter(description = "Truncation timestamp") Instant timestamp
	) throws StorageException {
		// Truncates each index in turn; if one throws StorageException, indexes already truncated
		// stay truncated and the remaining ones are not touched.
		Map<String, BranchPointerHistoryIndex> indexes = getProjectStorageSystem().openProjectIndexes(
				BranchPointerHistoryIndex.class, null);
		for (BranchPointerHistoryIndex branchPointerHistoryIndex : indexes.values()) {
			// The timestamp query parameter is passed through without a check, so a request that
			// omits it passes null to truncateHistory.
			branchPointerHistoryIndex.truncateHistory(timestamp);
		}
	}

	/**
	 * Truncates the history for a repository
	 */
	@PUT
	@Path("{repository}/truncate")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Truncate the branch pointer history of a repository", description = "Truncates the branch " +
			"pointer history of all branches in the provided repository.", tags = "Debugging")
	public void truncateBranchPointerHistory(
			@PathParam("repository") @Parameter(description = "Id of the repository/connector") String repository,
			@QueryParam("timestamp") @Parameter(description = "Truncation timestamp") Instant timestamp
	) throws StorageException {
		BranchPointerHistoryIndex index = openProjectIndex(
				BranchPointerHistoryIndex.class, BranchPointerHistoryIndex.getIndexName(repository), null
		);
		// Same unchecked timestamp pass-through as the project-wide truncate, limited to this
		// repository's index.
		index.truncateHistory(timestamp);
	}

	/**
	 * Truncates the history for a branch within a repository
	 */
	@PUT
	@Path("{repository}/{branch}/truncate")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Truncate the branch pointer history of a branch in a repository", description = "Truncates " +
			"the branch pointer history of the provided branch in the provided repository.", tags = "Debugging")
	public void truncateBranchPointerHistory(
			@PathParam("repository") @Parameter(description = "Id of the repository/connector") String repository,
			@PathParam("branch") @Parameter(description = "branch to truncate the history for") String branch,
			@QueryParam("timestamp") @Parameter(description = "Truncation timestamp") Instant timestamp
	) throws StorageException {
		BranchPointerHistoryIndex index = openProjectIndex(
				BranchPointerHistoryIndex.class, BranchPointerHistoryIndex.getIndexName(repository), null
		);
		// Only the named branch is truncated; other branches in the same repository index keep
		// their full history.
		index.truncateBranchHistory(branch, timestamp);
	}

	/**
	 * Clears all history
	 */
	@DELETE
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Clear the branch pointer history", description = "Clears the recorded branch pointer " +
			"history for all branches in all repositories.", tags = "Debugging")
	public void clearBranchPointerHistory() throws StorageException {
		// Like the project-wide truncate, indexes are cleared one after another with no rollback
		// if a later clear fails.
		Map<String, BranchPointerHistoryIndex> indexes = getProjectStorageSystem().openProjectIndexes(
				BranchPointerHistoryIndex.class, null);
		for (BranchPointerHistoryIndex index : indexes.values()) {
			index.clear();
		}
	}

	/**
	 * Clears the history for a repository
	 */
	@DELETE
	@Path("{repository}")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Clear the branch pointer history of a repository", description = "Clears the recorded " +
			"branch pointer history for all branches in the provided repository.", tags = "Debugging")
	public void clearBranchPointerHistory(
			@PathParam("repository") @Parameter(description = "Id of the repository/connector") String repository
	) throws StorageException {
		// The index is opened and cleared in one chained call; the opened index is not kept.
		openProjectIndex(BranchPointerHistoryIndex.class, BranchPointerHistoryIndex.getIndexName(repository), null)
				.clear();
	}

	/**
	 * Clears the history for a branch within a repository
	 */
	@DELETE
	@Path("{repository}/{branch}")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Clear the branch pointer history of a branch in a repository", description = "Clears the " +
			"recorded branch pointer history for the provided branch in the provided repository.", tags = "Debugging")
	public void clearBranchPointerHistory(
			@PathParam("repository") @Parameter(description = "Id of the repository/connector") String repository,
			@PathParam("branch") @Parameter(description = "branch to clear the history for") String branch
	) throws StorageException {
		// Removes the history of only the given branch, leaving the rest of the repository's index
		// in place.
		openProjectIndex(BranchPointerHistoryIndex.class, BranchPointerHistoryIndex.getIndexName(repository), null)
				.clearBranchHistory(branch);
	}
}
