/*
 * Jackson builds one page of webhooks from a paged JSON response by reading nextPageStart,
 * isLastPage and values, then passing them to the generic pagination base type.
 */
package com.melnevo.index.repository.git.bitbucket.server.model.web_hooks;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPagination;

/** Wrapper for multiple webhooks. Supports pagination to handle responses with paginated webhooks. */
public class BitbucketServerWebHooks extends BitbucketServerPagination<BitbucketServerWebHook> {

	/**
	 * Jackson can use this annotated creator even though it is protected, and matches each
	 * parameter by its JSON property name rather than by position.
	 */
	@JsonCreator
	protected BitbucketServerWebHooks(@JsonProperty("nextPageStart") long nextPageStart,
									  @JsonProperty("isLastPage") boolean isLastPage,
									  @JsonProperty("values") BitbucketServerWebHook[] values) {
		super(nextPageStart, isLastPage, values);
	}
}
