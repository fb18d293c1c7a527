/*
 * Serves a GET endpoint that lists the history entries of the methods one test execution covers,
 * between a baseline commit and an end commit. The handler rejects paths that are not test
 * executions and time windows that are not strictly increasing. It then sets per-request fields
 * inherited from MethodHistoryServiceBase (repository log index, partitions, user alias lookup,
 * cross-annotator) before calling the base methods. Covered methods are found in two steps: the
 * coverage index maps the test to method ids, and the method id index maps those ids to locations,
 * whose entries are then wrapped for the response.
 */
package com.melnevo.service.testgap.method_history;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.MethodIdIndex;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Returns the recent commit history of changes in the methods executed by the given test. */
@Path("api/projects/{project}/tests/{testUniformPath}/executed-methods-changelog")
public class ChangelogMethodsExecutedByTestService extends MethodHistoryServiceBase {

	/**
	 * Returns the entries for all methods the test covers, with an empty cross-annotation list and
	 * the end commit's timestamp as the last tested time.
	 */
	@GET
	@Operation(summary = "Get related changes to a test", description = "Returns the commit history of commits that "
			+ "affected code tested by the test.", tags = "Test Coverage", responses = @ApiResponse(responseCode = "400", description = "The given path is not a test."))
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public MethodHistoryEntriesWrapper getHistoryForChangedMethods(
			@PathParam("testUniformPath") UniformPath testUniformPath,

			@Parameter(description = "This parameter can be used to pass a timestamp giving the time " +
					"(in milliseconds since 1970) for which the data should be provided. " +
					"This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("baseline") UnresolvedCommitDescriptor startCommit,

			@Parameter(description = "This parameter can be used to pass a timestamp giving the time " +
					"(in milliseconds since 1970) for which the data should be provided. " +
					"This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("end") UnresolvedCommitDescriptor endCommit,

			@Parameter(description = "This parameter may be given multiple times. Specifies the test " +
					"coverage partitions to consider. If this parameter is omitted " +
					"every partition will be taken.") @QueryParam("partitions") Set<String> partitions)
			throws StorageException {
		// Only test execution paths are accepted; any other path yields the 400 response declared
		// in the operation's annotation.
		if (!testUniformPath.isTestExecutionPath()) {
			throw new BadRequestException("The given path is not a test execution.");
		}

		CommitDescriptor startCommitResolved = resolve(startCommit);
		CommitDescriptor endCommitResolved = resolve(endCommit);
		// Equal timestamps are rejected as well, because the check uses >=; for example, a start
		// and an end that both resolve to 1000 fail here.
		if (startCommitResolved.getTimestamp() >= endCommitResolved.getTimestamp()) {
			throw new BadRequestException("Invalid timeframe. Start commit must be earlier than end commit.");
		}

		// The history option comes from the unresolved end parameter, so the coverage and method
		// id indexes are read as of the end of the window.
		HistoryAccessOption historyAccessOption = determineHistoryOption(endCommit);
		this.repositoryLogIndex = openProjectIndex(RepositoryLogIndex.class, null);

		// A null or empty partition set means every partition of the end commit's branch is used,
		// copied into a new HashSet.
		if (partitions != null && !partitions.isEmpty()) {
			this.partitions = partitions;
		} else {
			this.partitions = new HashSet<>(getAllPartitions(endCommitResolved.getBranchName()));
		}

		this.userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		// An empty list is passed, so this endpoint never draws execution data from
		// cross-annotation projects.
		initializeCrossAnnotator(List.of());

		List<MethodLocation> testedMethods =
				getTestedMethods(testUniformPath, this.partitions, historyAccessOption);

		SortedSet<UserResolvedMethodHistoryEntry> entries =
				getMethodHistoryEntriesForMethodLocations(startCommitResolved, endCommitResolved, testedMethods);

		// Unlike MethodHistoryService, the last tested timestamp is not derived from the entries;
		// it is simply the end of the requested window.
		return new MethodHistoryEntriesWrapper(entries, crossAnnotationExecutionProjects,
				endCommitResolved.getTimestamp());
	}

	/**
	 * Maps the test to covered method ids at the given history option, then turns those ids into
	 * method locations; both indexes are opened with the same option so they describe the same
	 * point in time.
	 */
	private List<MethodLocation> getTestedMethods(UniformPath uniformPath, Set<String> partitions,
												  HistoryAccessOption historyAccessOption) throws StorageException {
		CoverageUnitToMethodsMapIndex coverageIndex =
				openProjectIndex(CoverageUnitToMethodsMapIndex.class, historyAccessOption);
		Set<MethodId> methodIds = coverageIndex.getMethodsCoveredBy(uniformPath, partitions);
		MethodIdIndex methodIdIndex = openProjectIndex(MethodIdIndex.class, historyAccessOption);
		return methodIdIndex.getMethodLocations(methodIds);
	}
}
