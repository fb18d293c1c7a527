/*
 * One page of pull request activities. Jackson builds it through the private creator, which hands
 * the paging fields and the activity array to the shared pagination base.
 */
package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPagination;

public class BitbucketServerPullRequestActivities extends BitbucketServerPagination<BitbucketServerPullRequestActivity> {

    /**
     * The constructor is private, so instances come only from Jackson.
     */
    @JsonCreator
    private BitbucketServerPullRequestActivities(
            @JsonProperty("nextPageStart") long nextPageStart,
            @JsonProperty("isLastPage") boolean isLastPage,
            @JsonProperty("values") BitbucketServerPullRequestActivity[] values) {
        super(nextPageStart, isLastPage, values);
    }
}
