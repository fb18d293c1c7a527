package com.melnevo.index.repository.git.github.services;

import com.google.gson.reflect.TypeToken;
import com.melnevo.index.repository.git.github.data.CombinedCommitStatus;
import com.melnevo.index.repository.git.github.data.GitHubCommitStatus;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.egit.github.core.IRepositoryIdProvider;
import org.eclipse.egit.github.core.client.PagedRequest;
import org.eclipse.egit.github.core.service.GitHubService;

/**
 * A {@link GitHubService} that implements the combined commit status api of
 * Github. The combined commit status api wraps the commit statuses
 * ({@link CommitStatus}) around the status of a ref.
 */
public class GitHubCombinedCommitStatusService extends GitHubService {

	/**
	 * Create commit status service using client
	 *
	 * @param client client
	 */
	public GitHubCombinedCommitStatusService(ExtendedGitHubClient client) {
		super(client);
	}

	/**
	 * Get the combined CombinedCommitStatus for a commit. It unwraps the CommitStatuses in
	 * the status object.
	 *
	 * @param repository repository provider
	 * @param commitHash the commit sha
	 * @return list of combined commit statuses
	 * @throws IOException in case there is an error in the calls
	 */
	public List<GitHubCommitStatus> getCombinedCommitStatus(IRepositoryIdProvider repository, String commitHash) throws IOException {
		PagedRequest<CombinedCommitStatus> request = createCombinedCommitStatusRequest(repository, commitHash);
		List<CombinedCommitStatus> result = getAll(createPageIterator(request));
		// Statuses from all pages are flattened into one list in page order.
		return result.stream().flatMap(s -> s.getCommitStatuses().stream()).collect(Collectors.toList());
	}

	private PagedRequest<CombinedCommitStatus> createCombinedCommitStatusRequest(IRepositoryIdProvider repository,
																				 String sha) {
		String id = getId(repository);
		// Checked after getId, so an invalid repository is reported before an invalid SHA.
		if (sha == null)
			throw new IllegalArgumentException("SHA-1 cannot be null");
		if (sha.isEmpty())
			throw new IllegalArgumentException("SHA-1 cannot be empty");

		StringBuilder uri = new StringBuilder("/repos");
		uri.append('/').append(id);
		uri.append("/commits");
		uri.append('/').append(sha);
		uri.append("/status");
		// Starts at page 1 with 100 items per page.
		PagedRequest<CombinedCommitStatus> request = createPagedRequest(1, 100);
		request.setUri(uri);
		request.setType(new TypeToken<CombinedCommitStatus>() {
		}.getType());
		return request;
	}
}
