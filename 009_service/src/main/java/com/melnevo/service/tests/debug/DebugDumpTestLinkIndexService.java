/*
 * Admin-only GET endpoint that dumps the test links index at a requested commit as plain text. It
 * fetches every uniform path the index knows and looks up their test links in one batch call. It
 * then writes one `path => links` line per path.
 */
package com.melnevo.service.tests.debug;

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

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.jspecify.annotations.Nullable;

@Path("api/projects/{project}/tests/debug/dump-test-link-index")
public class DebugDumpTestLinkIndexService extends ApiBase {

	@GET
	@io.swagger.v3.oas.annotations.Operation(tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String dumpTestLinkIndex(
			@QueryParam("t") @Parameter(required = true) UnresolvedCommitDescriptor commit) throws StorageException {
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);

		StringBuilder outputBuilder = new StringBuilder();
		TestLinksIndex testLinksIndex = openProjectIndex(TestLinksIndex.class, historyAccessOption);
		List<String> testLinkKeys = testLinksIndex.getAllUniformPaths();
		// The batch lookup answers by position, so element i belongs to key i, and entries may be
		// null.
		List<@Nullable TestLinks> testLinkValues = testLinksIndex.getTestLinks(testLinkKeys);

		for (int i = 0; i < testLinkKeys.size(); i++) {
			// A null entry goes through append(Object) and so prints as the text null.
			outputBuilder.append(testLinkKeys.get(i)).append(" => ").append(testLinkValues.get(i)).append("\n");
		}

		return outputBuilder.toString();
	}
}
