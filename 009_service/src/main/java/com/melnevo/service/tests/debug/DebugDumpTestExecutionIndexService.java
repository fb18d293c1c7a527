/*
 * Admin-only GET endpoint that dumps the test execution index as it stands at a requested commit.
 * The commit from the required `t` query parameter becomes a history access option, and the index
 * is opened with that option. Every entry of the index's map then becomes one `key => value` line
 * of the returned plain text, in the map's iteration order.
 */
package com.melnevo.service.tests.debug;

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

@Path("api/projects/{project}/tests/debug/dump-test-execution-index")
public class DebugDumpTestExecutionIndexService extends ApiBase {

	@GET
	@io.swagger.v3.oas.annotations.Operation(tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String dumpTestExecutionIndex(
			@QueryParam("t") @Parameter(required = true) UnresolvedCommitDescriptor commit) throws StorageException {
		// The history option picks which commit's view of the index the following open call reads.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);

		StringBuilder outputBuilder = new StringBuilder();
		TestExecutionIndex testExecutionIndex = openProjectIndex(TestExecutionIndex.class, historyAccessOption);
		Map<String, TestExecutionWithPartition> allTestExecutions = testExecutionIndex.getAllTestExecutions();
		// Values go through StringBuilder.append(Object), so each line shows the entry's toString
		// form.
		allTestExecutions.forEach((key, testExecutionWithPartition) -> outputBuilder.append(key).append(" => ")
				.append(testExecutionWithPartition).append("\n"));
		return outputBuilder.toString();
	}
}
