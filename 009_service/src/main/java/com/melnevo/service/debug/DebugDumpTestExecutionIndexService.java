/*
 * Lists every test execution in the test execution index as seen at the requested commit, one "key
 * => value" line each, with the value rendered by its toString.
 */
package com.melnevo.service.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.tests.TestExecutionIndex;
import com.melnevo.index.tests.TestExecutionWithPartition;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Map;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

@Path("api/projects/{project}/debug/dump-test-execution-index")
public class DebugDumpTestExecutionIndexService extends ApiBase {

	/** Dump the Test Execution Index for a given commit */
	@GET
	@Operation(tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String dumpTestExecutionIndex(
			@QueryParam("t") @Parameter(required = true) UnresolvedCommitDescriptor commit) throws StorageException {
		// The index is read as of the resolved commit, so executions recorded later are not
		// listed.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		StringBuilder outputBuilder = new StringBuilder();

		TestExecutionIndex testExecutionIndex = openProjectIndex(TestExecutionIndex.class, historyAccessOption);

		Map<String, TestExecutionWithPartition> allTestExecutions = testExecutionIndex.getAllTestExecutions();

		// Lines follow the iteration order of the map returned by the index, and each value is
		// fetched again by its key.
		for (String testExecutionKey : allTestExecutions.keySet()) {
			outputBuilder.append(testExecutionKey).append(" => ").append(allTestExecutions.get(testExecutionKey))
					.append("\n");
		}

		return outputBuilder.toString();
	}
}
