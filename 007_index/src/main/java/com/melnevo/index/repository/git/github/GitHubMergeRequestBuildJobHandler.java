package com.melnevo.index.repository.git.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.merge_request.MergeRequestBuildJobHandler;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.data.GitHubBuildJob;
import com.melnevo.index.repository.git.github.data.GitHubCommitStatus;
import com.melnevo.index.repository.git.github.services.ExtendedGitHubClient;
import com.melnevo.index.repository.git.github.services.GitHubCheckRunService;
import com.melnevo.index.repository.git.github.services.GitHubCombinedCommitStatusService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.eclipse.egit.github.core.RepositoryId;

/**
 * Handler for build jobs of GitHub pull requests.
 */
public class GitHubMergeRequestBuildJobHandler
		extends MergeRequestBuildJobHandler<GitHubBuildJob> {

	private final String repositoryName;
	private final String contextIdentifier;
	private final GitHubCheckRunService checkRunService;
	private final GitHubCombinedCommitStatusService commitStatusService;

	/**
	 * Wires both GitHub sources of build results, check runs and commit statuses, to one client;
	 * the include/exclude filter is kept by the base class.
	 */
	public GitHubMergeRequestBuildJobHandler(ExtendedGitHubClient client,
			IncludeExcludeRegexSupport buildIncludeExcludeRegexSupport, String repositoryName,
			String contextIdentifier) {
		super(buildIncludeExcludeRegexSupport);
		this.repositoryName = repositoryName;
		this.contextIdentifier = contextIdentifier;
		this.checkRunService = new GitHubCheckRunService(client);
		this.commitStatusService = new GitHubCombinedCommitStatusService(client);
	}

	@Override
	protected List<GitHubBuildJob> getPlatformMergeRequestBuildJobs(String mergeRequestSourceHead)
			throws ServiceCallException {
		try {
			List<GitHubBuildJob> allBuildJobs = new ArrayList<>();

			// Check runs are listed before commit statuses; both go into one list and no
			// duplicates are removed between the two sources.
			allBuildJobs.addAll(getMatchingCheckRuns(mergeRequestSourceHead));
			allBuildJobs.addAll(getMatchingCommitStatuses(mergeRequestSourceHead));

			return allBuildJobs;
		} catch (IOException e) {
			// Any IO failure from either source fails the whole lookup, so no partial list of
			// build jobs is returned.
			throw new ServiceCallException(e);
		}
	}

	/**
	 * Returns all check runs for the given commit that match the {@link #buildIncludeExcludeRegexSupport} and are not
	 * created by Melnevo.
	 */
	private List<GitHubBuildJob> getMatchingCheckRuns(String mergeRequestSourceHead) throws IOException {
		List<CheckRun> allCheckRuns = checkRunService
				.getCheckRuns(RepositoryId.createFromId(repositoryName), mergeRequestSourceHead, null);

		// Melnevo's own check runs are dropped so that Melnevo never waits on or votes against
		// its own reports.
		Set<String> melnevoCheckRunNames = CheckRun.Builder.getMelnevoCheckRunNames(contextIdentifier);
		// A check run is kept only if its name is not one of Melnevo's names and the
		// include/exclude patterns accept it.
		List<CheckRun> matchingCheckRuns = CollectionUtils.filter(allCheckRuns,
				checkRun -> !melnevoCheckRunNames.contains(checkRun.name()) && buildIncludeExcludeRegexSupport
						.isIncluded(checkRun.name()));
		return CollectionUtils.map(matchingCheckRuns, GitHubBuildJob::new);
	}

	/**
	 * Returns all commit statuses for the given commit that match the {@link #buildIncludeExcludeRegexSupport}.
	 */
	private Collection<GitHubBuildJob> getMatchingCommitStatuses(String mergeRequestSourceHead) throws IOException {
		List<GitHubCommitStatus> allCommitStatuses = commitStatusService
				.getCombinedCommitStatus(RepositoryId.createFromId(repositoryName), mergeRequestSourceHead);

		// Commit statuses are matched on their context, and unlike check runs they are not
		// screened for Melnevo's own entries.
		return allCommitStatuses.stream()
				.filter(commitStatus -> buildIncludeExcludeRegexSupport.isIncluded(commitStatus.context()))
				.map(GitHubBuildJob::new)
				.toList();
	}

}
