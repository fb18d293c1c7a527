/*
 * Runs GitHub REST lookups through one authenticated GitHubClient, each on a shared static thread
 * pool, so every request method returns a Future instead of blocking. Each method builds its URI
 * and result type, then submits a task that makes the call. Callers read results through
 * getWithTimeout, which waits a bounded time and turns every failure into ExecutionException.
 */
package com.melnevo.core.authenticate.github;

import com.google.common.base.Verify;
import com.google.common.reflect.TypeToken;
import com.melnevo.core.authenticate.github.dto.Collaborator;
import com.melnevo.core.authenticate.github.dto.Email;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.eclipse.egit.github.core.Repository;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.client.GitHubRequest;
import org.eclipse.egit.github.core.client.PagedRequest;
import org.eclipse.egit.github.core.service.RepositoryService;
import org.jetbrains.annotations.VisibleForTesting;

public class GitHubRequestClient {

	private static final int DEFAULT_TIMEOUT_MILLIS = 3000;
	/**
	 * Shared by every instance. A cached pool adds threads on demand, and the static block raises
	 * its core size to 10 so that many idle threads are kept instead of timing out.
	 */
	private static final ThreadPoolExecutor THREAD_POOL_EXECUTOR = (ThreadPoolExecutor) Executors.newCachedThreadPool();

	private final GitHubClient client;

	static {
		THREAD_POOL_EXECUTOR.setCorePoolSize(10);
	}

	public GitHubRequestClient(String token, String hostname) {
		client = GitHubUtils.createOAuthClient(token, hostname);
	}

	/**
	 * Constructor for testing purposes only
	 */
	@VisibleForTesting
	public GitHubRequestClient(String token, String hostname, int port, String scheme) {
		// GitHubTestingClient sends URIs exactly as built, so tests can point at a plain host,
		// port and scheme.
		this.client = new GitHubTestingClient(hostname, port, scheme);
		this.client.setOAuth2Token(token);
	}

	public Future<List<Collaborator>> getCollaborators(String repositoryPath)
			throws IOException {
		// The whole string must be owner/repo: owner is 1 to 38 letters, digits or hyphens, and
		// repo is 1 to 100 word characters, dots or hyphens. "my-org/app.core" passes, while
		// "a/b/c" throws Guava's VerifyException before anything is submitted.
		Verify.verify(repositoryPath.matches("([A-Za-z0-9\\-]{1,38})\\/[\\w.-]{1,100}"));

		String[] repoPath = repositoryPath.split("/");
		GitHubRequest request = new PagedRequest<Collaborator>();
		StringBuilder uri = new StringBuilder("/repos");
		uri.append('/').append(repoPath[0]).append("/").append(repoPath[1]);
		uri.append("/collaborators");
		request.setUri(uri);
		// The TypeToken carries the generic list type so the client deserializes the JSON array
		// into Collaborator objects, which the unchecked cast in the task relies on.
		request.setType(new TypeToken<List<Collaborator>>() {
		}.getType());
		return THREAD_POOL_EXECUTOR.submit(() -> (List<Collaborator>) client.get(request).getBody());
	}

	public Future<List<String>> getVerifiedUserEMails() throws IOException {
		GitHubRequest request = new PagedRequest<Email>();
		StringBuilder uri = new StringBuilder("/user");
		uri.append("/emails");
		request.setUri(uri);
		request.setType(new TypeToken<List<Email>>() {
		}.getType());
		// Reads the addresses of the user who owns the token, keeps those that pass
		// Email::isVerified, and returns Email::getEmail of each.
		return THREAD_POOL_EXECUTOR
				.submit(() -> CollectionUtils.filterAndMap((List<Email>) client.get(request).getBody(),
						Email::isVerified, Email::getEmail));
	}

	public Future<Map<String, Long>> getProjectLanguages(String repositoryPath)
			throws IOException {
		Verify.verify(repositoryPath.matches("([A-Za-z0-9\\-]{1,38})\\/[\\w.-]{1,100}"));
		RepositoryService repositoryService =
				new RepositoryService(client);
		return THREAD_POOL_EXECUTOR.submit(() -> repositoryService.getLanguages(
				repositoryService.getRepository(repositoryPath.split("/")[0], repositoryPath.split("/")[1])));
	}

	public Future<Boolean> isProjectPublic(String repositoryPath) {
		String[] splitPath = repositoryPath.split("/");
		RepositoryService finalRepositoryService = new RepositoryService(client);
		return THREAD_POOL_EXECUTOR.submit(() -> {
			try {
				Repository repository =
						finalRepositoryService.getRepository(splitPath[0], splitPath[1]);
				return !repository.isPrivate();
			} catch (IOException ex) {
				// Any IOException from the lookup yields false, so a repository that cannot be
				// read counts as not public.
				return false;
			}
		});
	}

	public static <T> T getWithTimeout(Future<T> future) throws ExecutionException {
		return getWithTimeout(future, DEFAULT_TIMEOUT_MILLIS);
	}

	public static <T> T getWithTimeout(Future<T> future, int timeOutInMilliSeconds) throws ExecutionException {
		try {
			return future.get(timeOutInMilliSeconds, TimeUnit.MILLISECONDS);
		} catch (InterruptedException | java.util.concurrent.ExecutionException | TimeoutException e) {
			// Interruption, a failed task and a missed deadline all become one ExecutionException
			// with the original as its cause; a timeout does not cancel the task.
			throw new ExecutionException(e);
		}
	}

}
