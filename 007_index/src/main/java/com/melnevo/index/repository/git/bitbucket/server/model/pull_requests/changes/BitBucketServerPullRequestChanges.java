/*
 * Models one page of a pull request's changed-file listing as Jackson reads it. The paging fields
 * and the array of diff path entries go through the constructor to the shared pagination base,
 * while the two commit hashes are filled straight into private fields.
 */
package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.changes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPagination;

public class BitBucketServerPullRequestChanges extends BitbucketServerPagination<BitbucketServerDiffPath> {

    /**
     * Jackson sets this field directly because no creator parameter carries it, so it stays null
     * when the response lacks the key; toHash works the same way.
     */
    @JsonProperty("fromHash")
    private String fromHash;

    @JsonProperty("toHash")
    private String toHash;

    @JsonCreator
    public BitBucketServerPullRequestChanges(@JsonProperty("nextPageStart") long nextPageStart,
                                             @JsonProperty("isLastPage") boolean isLastPage,
                                             @JsonProperty("values") BitbucketServerDiffPath[] values) {
        super(nextPageStart, isLastPage, values);
    }

    /** @return parent commit hash for inline code comments. */
    public String getFromHash() {
        return fromHash;
    }

    /** @return the commit hash for inline code comments. */
    public String getToHash() {
        return toHash;
    }
}
