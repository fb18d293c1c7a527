/*
 * Holds one diff hunk: the start line and line count on each side plus its segments, with helpers
 * for the last destination line and a list view of the segments.
 */
package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.changes.diff;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

public record BitbucketServerDiffHunk(
        @JsonProperty("sourceLine") int sourceLine,
        @JsonProperty("destinationLine") int destinationLine,
        @JsonProperty("sourceSpan") int sourceSpan,
        @JsonProperty("destinationSpan") int destinationSpan,
        @JsonProperty("segments") BitbucketServerDiffSegment[] segments
) {
    @JsonCreator
    public BitbucketServerDiffHunk {

    }

    public int getDestinationEndLine() {
        return destinationLine + destinationSpan - 1;
    }

    public List<BitbucketServerDiffSegment> getSegments() {
        return Arrays.asList(segments);
    }

}
