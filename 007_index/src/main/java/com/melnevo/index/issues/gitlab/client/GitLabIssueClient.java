package com.melnevo.index.issues.gitlab.client;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.issues.gitlab.client.model.GitLabIssue;
import com.melnevo.index.issues.gitlab.client.model.GitLabIssueStateEvent;

import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jetbrains.annotations.TestOnly;

import retrofit2.Call;

/** Provides access to GitLab issues and related objects. */
public class GitLabIssueClient {

	/** The actual open API implementation. */
	private final IGitLabIssueApi gitlab;

	/**
	 * Creates the Retrofit-backed API proxy; every request this client sends carries the access
	 * token as a bearer token and is reported to the interaction logger.
	 */
	public GitLabIssueClient(String baseUrl, String accessToken, Logger interactionLogger) {
		this.gitlab = Retrofit.builder(baseUrl)
				.withBearerAuthentication(accessToken)
				.withInteractionLogger(interactionLogger)
				.create(IGitLabIssueApi.class);
	}

	/**
	 * Returns the per-project IIDs as strings, not the global ids, so two issues from different
	 * projects with the same IID would collapse into one entry.
	 */
	public Set<String> retrieveAllIssueIds(String project) throws ServiceCallException {
		// An empty label list and no update bound mean every issue of the project in every state
		// is fetched, page by page.
		IStreamWithException<GitLabIssue, ServiceCallException> issues =
				getIssues(project, CollectionUtils.emptyList(), null);
		return issues.map(GitLabIssue::issueId).map(String::valueOf).collect(Collectors.toSet());
	}

	/**
	 * Creates a single (test) issue in GitLab. You likely do not need to use this method outside a test.
	 */
	@TestOnly
	public void createIssue(String project, String issueTitle) throws ServiceCallException {
		gitlab.createProjectIssue(project, issueTitle);
	}

	/**
	 * Deletes a single (test) issue from GitLab. You likely do not need to use this method outside a test.
	 */
	@TestOnly
	public void deleteIssue(String project, Integer issueId) throws ServiceCallException {
		gitlab.deleteProjectIssue(project, issueId);
	}

	/**
	 * Returns all issues for the given project that have at least one of the given labels. If no labels are given,
	 * all issues are returned.
	 */
	public IStreamWithException<GitLabIssue, ServiceCallException> getIssues(String project, Collection<String> labels,
			@Nullable Instant updateAfter) {
		// With no labels the API call itself applies no label filter, so a single paginated
		// request covers all issues.
		if (labels.isEmpty()) {
			return getPaginatedResults(gitlab.getProjectIssues(project, Collections.emptyList(), updateAfter),
					gitlab::getNextProjectIssues);
		}

		// One request per label gives the "any of the labels" semantics; an issue carrying two
		// requested labels is returned by both requests and the global id deduplicates it.
		return IStreamWithException
				.wrap(labels.stream(), ServiceCallException.class)
				.flatMap(label -> getPaginatedResults(gitlab.getProjectIssues(project, List.of(label), updateAfter),
						gitlab::getNextProjectIssues))
				.distinctBy(GitLabIssue::id);
	}

	/** Returns the state change events for the given issue (the last event is reflected in the respective issue). */
	public IStreamWithException<GitLabIssueStateEvent, ServiceCallException> getStateChangeEvents(GitLabIssue issue) {
		return getStateChangeEvents(String.valueOf(issue.projectId()), issue.issueId());
	}

	/**
	 * Returns the state change events for the issue with the given issue IID in the given project (the last event is
	 * reflected in the respective issue).
	 */
	public IStreamWithException<GitLabIssueStateEvent, ServiceCallException> getStateChangeEvents(
			String projectIdOrPath, long issueId) {
		// Events arrive in pages; the stream fetches the next page only when the current one is
		// used up.
		return getPaginatedResults(gitlab.getIssueStateEvents(projectIdOrPath, issueId),
				gitlab::getNextIssueStateEvents);
	}

	/**
	 * Both the first request and the follow-ups must return the same element type, since the
	 * follow-ups only receive the next-page URL taken from the response headers.
	 */
	private <T> IStreamWithException<T, ServiceCallException> getPaginatedResults(
			Call<? extends Iterable<T>> initialRequest, Function<String, Call<? extends Iterable<T>>> followupRequest) {
		return IStreamWithException.of(new PaginatedServiceCallStreamSource<>(initialRequest, followupRequest));
	}
}
