package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.changes.diff;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Diff of one file between the pull request's two commits.
 */
public class BitbucketServerPullRequestDiff {

    @JsonProperty("source")
    private BitbucketServerDiffSide source;

    @JsonProperty("destination")
    private BitbucketServerDiffSide destination;

    @JsonProperty("hunks")
    private BitbucketServerDiffHunk[] hunks;

    /** @return file path after changes have been applied, or null if there is no destination. */
    public String getDestinationPath() {
        // Deleted files carry no destination, so they yield null here.
        if (destination == null) {
            return null;
        }
        return destination.getPath();
    }

    /** @return method returns a list of {@link BitbucketServerDiffHunk}s in this diff. */
    public List<BitbucketServerDiffHunk> getHunks() {
        // A missing hunks array is treated as no hunks, so callers never see null.
        if (hunks == null) {
            return Collections.emptyList();
        }
        return Arrays.asList(hunks);
    }

    /**
     * @return method returns ranges for the destination version of the file. The ranges are based on  @{@link BitbucketServerDiffHunk}s.
     */
    public PairList<Integer, Integer> getDestinationRangesFromHunks() {
        // One inclusive range per hunk, in hunk order. Ranges may include context lines around the
        // change.
        PairList<Integer, Integer> ranges = new PairList<>();
        getHunks().forEach(hunk ->
                ranges.add(hunk.destinationLine(), hunk.getDestinationEndLine())
        );
        return ranges;
    }

    /**
     * @return method returns ranges for the destination version of the file. The ranges are based on  @{@link BitbucketServerDiffHunk}s, but contrary to {@link #getDestinationRangesFromHunks()} not all lines in a hunk are considered, but only the ones in "ADDED" segments.
     */
    public PairList<Integer, Integer> getDestinationRangesForChangedLinesOnlyFromHunks() {
        // Unlike the hunk ranges, this keeps only "ADDED" segments, so context and removed lines
        // are left out.
        PairList<Integer, Integer> ranges = new PairList<>();
        for (BitbucketServerDiffHunk hunk : this.getHunks()) {

            List<BitbucketServerDiffSegment> changedLinesSegments = CollectionUtils.filter(
                    hunk.getSegments(),
                    diffSegment -> "ADDED".equals(diffSegment.type()));

            for (BitbucketServerDiffSegment segment : changedLinesSegments) {
                // Each segment becomes one range from its first to its last destination line. The
                // lines are taken as contiguous, and an empty lines array would index -1 and
                // throw.
                int segmentLines = segment.lines().length;
                ranges
                        .add(segment.lines()[0].destination(), segment.lines()[segmentLines - 1].destination());
            }
        }
        return ranges;
    }

    /**
     * @return method returns a list of all diff lines of all hunks of this diff.
     */
    public List<BitbucketServerDiffLine> getAllDiffLines() {
        // Lines of every segment type, in hunk and segment order.
        List<BitbucketServerDiffLine> diffLines = new ArrayList<>();
        for (BitbucketServerDiffHunk hunk : this.getHunks()) {
            for (BitbucketServerDiffSegment segment : hunk.getSegments()) {
                diffLines.addAll(segment.getDiffLines());
            }
        }
        return diffLines;
    }
}
