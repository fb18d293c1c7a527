/*
 * Lists the names of the partitions that have test coverage data, as recorded in the
 * method-last-tested index. The index is read at the commit given by the optional "t" query
 * parameter, and the names are returned sorted.
 */
package com.melnevo.service.testgap;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Returns the available test coverage partitions of the project.
 */
@Path("api/projects/{project}/test-coverage/line-based/partitions")
public class TgaPartitionsService extends ApiBase {

	/**
	 * Returns the partitions with test coverage data at the specified commit.
	 */
	@GET
	@Operation(summary = "Get test coverage partitions",
			description = "Returns the available test coverage partitions of the project.",
			tags = {"Test Coverage"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<String> getTgaTestCoveragePartitions(@QueryParam("t")
													 @Parameter(description = "This parameter can be used to pass "
															 + "a timestamp giving the time (in milliseconds since "
															 + "1970) for which the data should be provided. This "
															 + "can optionally be prefixed by the name of the "
															 + "branch, followed by a colon.")
													 UnresolvedCommitDescriptor commit) throws StorageException {
		// The history option comes from the optional commit parameter, which may be a timestamp or
		// a branch followed by a colon and a timestamp; determineHistoryOption resolves it to the
		// index state that is read.
		MethodLastTestedIndex methodLastTestedIndex = openProjectIndex(MethodLastTestedIndex.class,
				determineHistoryOption(commit));

		// Partition names are sorted in natural string order, so the response order does not
		// depend on the order the index returns them in.
		return CollectionUtils.sort(methodLastTestedIndex.getPartitions());
	}
}
