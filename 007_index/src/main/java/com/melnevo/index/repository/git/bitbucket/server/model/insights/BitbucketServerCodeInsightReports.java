/*
 * Holds one page of code insight reports from a paginated response, which Jackson builds by
 * passing the page start, last-page flag and values array to the shared pagination base. Tests can
 * instead build a page directly from a collection.
 */
package com.melnevo.index.repository.git.bitbucket.server.model.insights;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPagination;

import java.util.Collection;

import org.jetbrains.annotations.TestOnly;

public class BitbucketServerCodeInsightReports
		extends BitbucketServerPagination<BitbucketServerCodeInsightReport> {

	/**
	 * Jackson binds the JSON fields nextPageStart, isLastPage and values by name to this private
	 * constructor.
	 */
	@JsonCreator
	private BitbucketServerCodeInsightReports(
			@JsonProperty("nextPageStart") long nextPageStart,
			@JsonProperty("isLastPage") boolean isLastPage,
			@JsonProperty("values") BitbucketServerCodeInsightReport[] values) {
		super(nextPageStart, isLastPage, values);
	}

	/**
	 * Creates an instance of this class for test-purposes directly.
	 */
	@TestOnly
	public static BitbucketServerCodeInsightReports createForTesting(long nextPageStart, boolean isLastPage,
																	  Collection<BitbucketServerCodeInsightReport> values) {
		// The collection is copied into an array because the constructor takes one. An empty
		// collection gives an empty page.
		return new BitbucketServerCodeInsightReports(nextPageStart, isLastPage,
				values.toArray(new BitbucketServerCodeInsightReport[0]));
	}
}
