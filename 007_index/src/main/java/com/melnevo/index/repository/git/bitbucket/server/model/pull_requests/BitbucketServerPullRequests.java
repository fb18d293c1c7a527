/*
 * One page of pull requests: Jackson fills nextPageStart, isLastPage and values through the
 * private constructor, and the superclass receives them as given.
 */
package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPagination;

import java.util.Collection;

import org.jetbrains.annotations.TestOnly;

public class BitbucketServerPullRequests extends BitbucketServerPagination<BitbucketServerPullRequest> {

	/**
	 * The constructor is private, so outside code gets instances only from Jackson or from
	 * createForTesting.
	 */
	@JsonCreator
	private BitbucketServerPullRequests(@JsonProperty("nextPageStart") long nextPageStart,
										@JsonProperty("isLastPage") boolean isLastPage,
										@JsonProperty("values") BitbucketServerPullRequest[] values) {
		super(nextPageStart, isLastPage, values);
	}

	@TestOnly
	public static BitbucketServerPullRequests createForTesting(long nextPageStart, boolean isLastPage,
															   Collection<BitbucketServerPullRequest> values) {
		// Copies the collection into an array in iteration order.
		return new BitbucketServerPullRequests(nextPageStart, isLastPage,
											   values.toArray(new BitbucketServerPullRequest[0]));
	}
}
