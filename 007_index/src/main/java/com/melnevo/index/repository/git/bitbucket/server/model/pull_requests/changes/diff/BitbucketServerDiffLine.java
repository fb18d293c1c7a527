/*
 * Flat record of one diff line, holding its segment type next to its source and destination line
 * numbers, built by segments or read from JSON.
 */
package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.changes.diff;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public record BitbucketServerDiffLine(@JsonProperty("lineType") String lineType,
                                      @JsonProperty("sourceLine") int sourceLine,
                                      @JsonProperty("destinationLine") int destinationLine) {
    @JsonCreator
    public BitbucketServerDiffLine {
    }
}
