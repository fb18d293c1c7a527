/*
 * Returns the parsed stacktrace of a stored test execution. The test execution index is read at
 * the requested point in history, and the execution's failure message is taken from it. That
 * message, together with the path lookup index from the same point in history, is handed to the
 * stacktrace parser facade. A missing execution yields 404, while a missing message and an
 * unparseable one both produce a null result.
 */
package com.melnevo.service.tests;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.path_lookup.PathLookupIndex;
import com.melnevo.index.stacktrace.StacktraceParserFacade;
import com.melnevo.index.stacktrace.component.Stacktrace;
import com.melnevo.index.stacktrace.parser.StacktraceParser;
import com.melnevo.index.tests.TestExecutionIndex;
import com.melnevo.index.tests.TestExecutionWithPartition;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Optional;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

@Path("api/projects/{project}/tests/{test}/stacktrace")
public class StacktraceService extends ApiBase {

	/**
	 * Kept as a compile-time constant because annotation attribute values, such as the Parameter
	 * description below, must be constants.
	 */
	private static final String PARTITION_PARAMETER_DESCRIPTION =
			"This parameter must be set to the partition in which the test was uploaded.";

	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get stacktrace of failed test execution",
			description = "Retrieves the stacktrace of the failed test execution at a given uniform path.",
			tags = "Tests", responses = {
			@ApiResponse(responseCode = "404", description = "Test execution could not be found."),
			@ApiResponse(responseCode = "204", description = "Test execution did not contain a stacktrace.")
	})
	public Stacktrace getStacktrace(
			@Parameter(description = "Uniform path to retrieve the stacktrace for")
			@PathParam("test")
			UniformPath uniformPath,

			@Parameter(description = PARTITION_PARAMETER_DESCRIPTION, required = true)
			@QueryParam("partition")
			String partition,

			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds " +
					"since 1970) for which the data should be provided. This can optionally be prefixed by the name " +
					"of the branch, followed by a colon.")
			@QueryParam("t")
			UnresolvedCommitDescriptor commit
	) throws StorageException {
		// One history option serves both index openings, so paths in the stacktrace are resolved
		// against the same state as the test execution.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		TestExecutionIndex testExecutionIndex = openProjectIndex(TestExecutionIndex.class, historyAccessOption);
		TestExecutionWithPartition testExecutionWithPartition =
				testExecutionIndex.getTestExecution(partition, uniformPath);
		if (testExecutionWithPartition == null) {
			throw new NotFoundException(
					"Test execution for partition " + partition + " at " + uniformPath + " could not be found.");
		}

		Optional<String> failureMessage = testExecutionWithPartition.getTestExecution().getMessage();
		// A null return from a JAX-RS resource method is sent as 204 No Content, which matches the
		// documented response for an execution without a stacktrace.
		if (failureMessage.isEmpty()) {
			// no exception is reported
			return null;
		}

		// The path lookup index is opened only once a message exists, which skips that work for
		// executions without one.
		PathLookupIndex pathLookupIndex = openProjectIndex(PathLookupIndex.class, historyAccessOption);
		try {
			return StacktraceParserFacade.parseStacktraceWithUniformPath(failureMessage.get(), pathLookupIndex);
		} catch (StacktraceParser.StacktraceParserException e) {
			return null;
		}
	}
}
