package com.melnevo.service.metrics.history;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.ReadCacheEnabled;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * Returns the full commit descriptors (with branch names) for points in time of a metric history trend (see
 * {@link MetricHistoryService}).
 */
@ReadCacheEnabled
@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
@Path("api/projects/{project}/metrics/history/commits")
public class MetricHistoryCommitsService extends ApiBase {

	@GET
	@Operation(summary = "Get metric history commits",
			description = "Returns the full commits (with branch name) for points in time of a metric history trend",
			tags = "Metrics", responses = {
			@ApiResponse(responseCode = "400", description = "Invalid timestamp provided.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<CommitDescriptor> getMetricHistoryCommits(
			@BeanParam MetricHistoryServiceQueryOptions parameters,
			@Parameter(description = "The timestamps to look up.") @QueryParam("timestamp") List<Long> timestamps)
			throws StorageException {
		CommitDescriptor endCommit = MetricHistoryService.getEndCommit(parameters, getProjectStorageSystem(),
				DateTimeUtils.millisNow());
		CommitDescriptorIndex commitDescriptorIndex = openCommitDescriptorIndex();
		CommitDescriptor realEnd = commitDescriptorIndex.getFirstActualCommitBeforeOrAt(
				endCommit, 0L).orElse(endCommit);
		List<ParentedCommitDescriptor> relevantCommits = commitDescriptorIndex
				.getCommitHistoryWithFirstParentCommits(realEnd, 0L);
		// the relevant commits are only obtained in descending order (first parent), so we need to reverse the list
		Collections.reverse(relevantCommits);

		String defaultBranchName = getDefaultBranchName();
		List<CommitDescriptor> result = new ArrayList<>();
		for (long timestamp : timestamps) {
			try {
				result.add(lookupTimestampForTrend(timestamp, relevantCommits, defaultBranchName));
			} catch (NumberFormatException e) {
				throw new BadRequestException("Not a valid timestamp: " + timestamp);
			}
		}
		return result;
	}

	private static CommitDescriptor lookupTimestampForTrend(long timestamp,
			List<ParentedCommitDescriptor> commits, String defaultBranchName) {
		int index = Collections.binarySearch(commits,
				CommitDescriptor.createUnbranchedDescriptor(timestamp),
				Comparator.comparingLong(CommitDescriptor::getTimestamp));
		if (index >= 0) {
			return commits.get(index);
		}

		index = -index - 1;
		if (index == 0) {
			// timestamp is before list of commits. We take the default branch name for this case, as we
			// expect this Commit to be on the default branch generally
			return new CommitDescriptor(defaultBranchName, timestamp);
		}

		// timestamp lies after an existing commit. We take the branch of the preceding commit to represent only
		// the points in time when the branch was actually active
		String branchName = commits.get(index - 1).getBranchName();
		return new CommitDescriptor(branchName, timestamp);
	}
}
