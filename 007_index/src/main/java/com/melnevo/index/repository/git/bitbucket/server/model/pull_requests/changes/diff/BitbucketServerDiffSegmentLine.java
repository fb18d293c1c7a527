/*
 * Pairs one line's number in the source file with its number in the destination file, as read from
 * a segment's lines array.
 */
package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.changes.diff;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public record BitbucketServerDiffSegmentLine(@JsonProperty("source") int source,
                                             @JsonProperty("destination") int destination) {
    @JsonCreator
    public BitbucketServerDiffSegmentLine {
    }
}
