package com.melnevo.index.repository.git.gitlab;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.merge_request.MergeRequestBuildJobHandler;
import com.melnevo.index.repository.git.gitlab.data.GitLabCommitStatus;

import java.util.List;

import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Provides the commit statuses (pipeline jobs and external builds) that GitLab reports for the source head of a merge
 * request, restricted to those accepted by the include and exclude patterns of the builds.
 */
public class GitLabMergeRequestBuildJobHandler extends MergeRequestBuildJobHandler<GitLabCommitStatus> {

	private final GitLabClient client;

	private final String repositoryName;

	/** Constructor. */
	public GitLabMergeRequestBuildJobHandler(GitLabClient client, String repositoryName,
			IncludeExcludeRegexSupport buildIncludeExcludeRegexSupport) {
		super(buildIncludeExcludeRegexSupport);
		this.client = client;
		this.repositoryName = repositoryName;
	}

	@Override
	protected List<GitLabCommitStatus> getPlatformMergeRequestBuildJobs(String commit) throws ServiceCallException {
		return CollectionUtils.filter(client.getCommitStatuses(repositoryName, commit),
				commitStatus -> buildIncludeExcludeRegexSupport.isIncluded(commitStatus.name()));
	}
}
