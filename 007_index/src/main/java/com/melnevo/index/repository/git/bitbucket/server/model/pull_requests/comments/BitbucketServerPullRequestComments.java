/*
 * One page of pull request comments. The private Jackson creator passes the paging fields and the
 * comment array to the shared pagination base.
 */
package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPagination;

/**
 * Each item is a full comment, whose replies can nest further comments.
 */
public class BitbucketServerPullRequestComments extends BitbucketServerPagination<BitbucketServerPullRequestComment> {

    @JsonCreator
    private BitbucketServerPullRequestComments(
            @JsonProperty("nextPageStart") long nextPageStart,
            @JsonProperty("isLastPage") boolean isLastPage,
            @JsonProperty("values") BitbucketServerPullRequestComment[] values) {
        super(nextPageStart, isLastPage, values);
    }
}
