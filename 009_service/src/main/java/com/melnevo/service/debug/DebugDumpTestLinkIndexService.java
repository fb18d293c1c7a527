/*
 * Prints each uniform path in the test links index at the requested commit together with its test
 * links, one "path => links" line per path.
 */
package com.melnevo.service.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.testimpact.TestLinks;
import com.melnevo.index.testimpact.TestLinksIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

@Path("api/projects/{project}/debug/dump-test-link-index")
public class DebugDumpTestLinkIndexService extends ApiBase {

	/** Dump the Test Link Index for a given commit */
	@GET
	@Operation(tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String dumpTestLinkIndex(
			@QueryParam("t") @Parameter(required = true) UnresolvedCommitDescriptor commit) throws StorageException {
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		StringBuilder outputBuilder = new StringBuilder();

		TestLinksIndex testLinksIndex = openProjectIndex(TestLinksIndex.class, historyAccessOption);

		List<String> testLinkKeys = testLinksIndex.getAllUniformPaths();
		// The values are looked up in one batch; the loop pairs them with testLinkKeys by
		// position, so this list must match the keys in size and order.
		List<@Nullable TestLinks> testLinkValues = testLinksIndex.getTestLinks(testLinkKeys);

		for (int i = 0; i < testLinkKeys.size(); i++) {
			// A path without test links has a null entry, which StringBuilder appends as the text
			// "null".
			outputBuilder.append(testLinkKeys.get(i)).append(" => ").append(testLinkValues.get(i)).append("\n");
		}

		return outputBuilder.toString();
	}
}
