/*
 * Serves a test implementation and the execution paths linked to it, reading each from its own
 * project index opened at the point in history chosen by the optional t commit. The two lookups
 * report a missing path differently: the implementation lookup answers 404, and the executions
 * lookup answers with an empty list.
 */
package com.melnevo.service.tests;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.testimpact.TestImplementation;
import com.melnevo.index.testimpact.TestImplementationIndex;
import com.melnevo.index.tests.TestImplementationPathToExecutionPathIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Returns a specific test implementation and its executions.
 */
@Path("api/projects/{project}/test-implementations/{testImplementation}")
public class TestImplementationsService extends ApiBase {

	/** Gets the test implementation for the given path. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get test implementation", description = "Returns a test implementation.", tags = "Tests")
	public TestImplementation getTestImplementation(
			@PathParam("testImplementation") @Parameter(description = "The path of the test implementation to return.") UniformPath testUniformPath,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit
	) throws StorageException {
		// The index is opened at the point in history given by t, so an implementation that
		// appears only at a later commit is reported as missing.
		TestImplementationIndex testImplementationIndex = openProjectIndex(TestImplementationIndex.class, determineHistoryOption(commit));

		TestImplementation testImplementation = testImplementationIndex.getTestImplementation(testUniformPath);
		// A missing implementation becomes a 404 that names the path, rather than an empty
		// response.
		if (testImplementation == null) {
			throw new NotFoundException("Test " + testUniformPath + " does not exist!");
		}
		return testImplementation;
	}

	/** Gets the execution paths of the test implementation. */
	@GET
	@Path("executions")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get test executions", description = "Returns the test executions for a given test implementation path.", tags = "Tests")
	public List<String> getTestImplementationTestExecutions(
			@PathParam("testImplementation") @Parameter(description = "The path of the test implementation for which to " + "return the test executions.") UniformPath testUniformPath,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit
	) throws StorageException {
		TestImplementationPathToExecutionPathIndex testImplementationPathToExecutionPathIndex = openProjectIndex(TestImplementationPathToExecutionPathIndex.class, determineHistoryOption(commit));
		// This index is keyed by the path's string form, and a null result is handled in the next
		// step.
		Set<String> testExecutions = testImplementationPathToExecutionPathIndex.getExecutionPathsForImplementationPath(testUniformPath.toString());

		// emptyIfNull maps a null set to an empty one, so an unknown implementation path answers
		// with [] rather than an error. The set is then copied into a list in its iteration order.
		return new ArrayList<>(CollectionUtils.emptyIfNull(testExecutions));
	}
}
