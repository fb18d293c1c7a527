/*
 * Supplies the external build statuses reported on a pull request's commit to the merge request
 * build-job logic in the base class. It fetches all statuses for the commit from the server and
 * keeps only those that pass the include/exclude patterns.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.merge_request.MergeRequestBuildJobHandler;
import com.melnevo.index.repository.git.bitbucket.BitbucketUtils;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;
import com.melnevo.index.repository.git.bitbucket.server.model.commit_status.CommitStatus;

import java.util.List;
import java.util.Objects;

import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.lib.commons.collections.CollectionUtils;

public class BitbucketServerMergeRequestBuildJobHandler extends MergeRequestBuildJobHandler<CommitStatus> {

	private final BitbucketServerClient client;

	public BitbucketServerMergeRequestBuildJobHandler(BitbucketServerClient client,
													  IncludeExcludeRegexSupport buildIncludeExcludeRegexSupport) {
		super(buildIncludeExcludeRegexSupport);
		this.client = client;
	}

	@Override
	protected List<CommitStatus> getPlatformMergeRequestBuildJobs(String commit) throws ServiceCallException {
		List<CommitStatus> commitBuildStatuses = client.getCommitBuildStatuses(commit);
		return CollectionUtils.filter(commitBuildStatuses, commitBuildStatus -> {
					// A status without a name is matched by its key, so the patterns then apply to
					// the key. The merge request provider uses the same fallback when naming build
					// jobs.
					String buildStatusName = Objects.requireNonNullElseGet(commitBuildStatus.getName(),
							commitBuildStatus::getKey);
					// Statuses whose key is in the Melnevo build keys are dropped, so the tool
					// does not count its own reports as external builds.
					return !BitbucketUtils.MELNEVO_BUILD_KEYS.contains(commitBuildStatus.getKey())
							&& buildIncludeExcludeRegexSupport.isIncluded(buildStatusName);
				}
		);
	}
}
