/*
 * Holds one typed segment of a hunk with its line-number pairs, and flattens it into diff lines.
 */
package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.changes.diff;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public record BitbucketServerDiffSegment(@JsonProperty("type") String type,
                                         @JsonProperty("lines") BitbucketServerDiffSegmentLine[] lines) {
    @JsonCreator
    public BitbucketServerDiffSegment {
    }

    public List<BitbucketServerDiffLine> getDiffLines() {
        List<BitbucketServerDiffLine> diffLines = new ArrayList<>();
        // Each line takes the segment's type, so an ADDED segment with two lines yields two ADDED
        // diff lines in array order.
        Arrays.asList(lines).forEach(line -> diffLines.add(new BitbucketServerDiffLine(
                type, line.source(), line.destination())));
        return diffLines;
    }
}
