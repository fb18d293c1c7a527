/*
 * A REST endpoint that returns the tests covering one method, named by file path and character
 * offsets, grouped by partition. The request time is moved 100 ms later. The path loses its
 * architecture prefix, and the path and offsets become a method location. The helper then opens
 * the coverage index and the method ID index at the shifted time, maps the location to a method
 * ID, and asks the coverage index for the tests covering it.
 */
package com.melnevo.service.testimpact;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.MethodIdIndex;
import com.melnevo.index.testimpact.PartitionedTestSet;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Returns all test cases that cover a certain method.
 */
@Path("api/projects/{project}/code/{uniformPath}/methods/{startOffset}-{endOffset}/tests")
public class TestwiseCoverageService extends ApiBase {

	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get tests executing a method", description = "Returns the tests executing a given method.", responses = @ApiResponse(responseCode = "204", description = "No testwise coverage was uploaded for this project."), tags = {
			"Test Coverage" })
	public PartitionedTestSet getTestsExecutingMethod(
			@PathParam("uniformPath") UniformPath uniformPath,
			@Parameter(description = "The character-based offset in file on which the method starts " +
					"(at the specified time).") @PathParam("startOffset") int startOffset,
			@Parameter(description = "The character-based offset in file on which the method ends " +
					"(at the specified time).") @PathParam("endOffset") int endOffset,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time " +
					"(in milliseconds since 1970) for which the data should be provided. This can optionally be " +
					"prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		// The same branch is read 100 ms after the requested timestamp, so data written up to 100
		// ms later is included; a timestamp of 5000 becomes 5100.
		HistoryAccessOption historyAccessOptionPlus100ms = historyAccessOption
				.cloneWithNewTimestamp(historyAccessOption.getBranchName(), historyAccessOption.getTimestamp() + 100);

		// The architecture prefix is removed before the method location is built, so the lookup
		// uses the path without it.
		uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);

		MethodLocation methodLocation = new MethodLocation(uniformPath, new OffsetBasedRegion(startOffset, endOffset));

		// The shifted option is passed here, not the original one, so both indexes are read at the
		// later time.
		return getAllCoveringTestsForMethodGrouped(methodLocation, historyAccessOptionPlus100ms);
	}

	/**
	 * There are three outcomes: null when no partition has testwise coverage, an empty set when
	 * the location matches no known method, and otherwise the index's covering tests.
	 */
	private PartitionedTestSet getAllCoveringTestsForMethodGrouped(
			MethodLocation method, HistoryAccessOption historyAccessOption) throws StorageException {
		CoverageUnitToMethodsMapIndex testsToMethodsMapIndex = openProjectIndex(
				CoverageUnitToMethodsMapIndex.class, historyAccessOption);

		/* if the index has no partitions, there is no testwise coverage */
		if (testsToMethodsMapIndex.getPartitions().isEmpty()) {
			// A null result is sent by JAX-RS as an empty 204 response, which is the "no testwise
			// coverage" case declared in the operation.
			return null;
		}

		MethodIdIndex methodIdIndex = openProjectIndex(MethodIdIndex.class, historyAccessOption);

		PartitionedTestSet testPathsByPartition = new PartitionedTestSet();
		MethodId methodId = methodIdIndex.getMethodId(method);
		if (methodId == null) {
			// An unknown method gives an empty set rather than null, which keeps "coverage exists
			// but nothing covers this" apart from "no coverage uploaded".
			return testPathsByPartition;
		}
		return testsToMethodsMapIndex.getTestsCoveringMethod(methodId);
	}
}
