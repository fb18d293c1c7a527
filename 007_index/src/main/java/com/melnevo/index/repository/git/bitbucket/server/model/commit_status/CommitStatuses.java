/*
 * One page of commit statuses: Jackson maps nextPageStart, isLastPage and the values array into
 * the constructor, which hands all three to the pagination superclass unchanged.
 */
package com.melnevo.index.repository.git.bitbucket.server.model.commit_status;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPagination;

import java.util.Collection;

import org.jetbrains.annotations.TestOnly;

public class CommitStatuses extends BitbucketServerPagination<CommitStatus> {

	@JsonCreator
	protected CommitStatuses(@JsonProperty("nextPageStart") long nextPageStart,
							 @JsonProperty("isLastPage") boolean isLastPage,
							 @JsonProperty("values") CommitStatus[] values) {
		super(nextPageStart, isLastPage, values);
	}

	@TestOnly
	public static CommitStatuses createForTesting(long nextPageStart, boolean isLastPage,
												  Collection<CommitStatus> values) {
		// Copies the collection into an array in its iteration order, so tests can build a page
		// without JSON.
		return new CommitStatuses(nextPageStart, isLastPage, values.toArray(new CommitStatus[0]));
	}
}
