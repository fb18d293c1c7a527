package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.changes.diff;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.bitbucket.server.client.IParsedDiffHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Bean class for the parsed diffs of a Bitbucket Server pull request.
 */
public class BitbucketServerPullRequestDiffs implements IParsedDiffHandler<BitbucketServerPullRequestDiff> {

    /**
     * Commit hashes of the compared versions; Jackson fills these fields.
     */
    @JsonProperty("fromHash")
    private String fromHash;
    @JsonProperty("toHash")
    private String toHash;
    /**
     * Defaults to empty, so a response without "diffs" still gives empty results.
     */
    @JsonProperty("diffs")
    private BitbucketServerPullRequestDiff[] diffs = new BitbucketServerPullRequestDiff[0];

    @VisibleForTesting
    public BitbucketServerPullRequestDiffs() {
    }

    private List<BitbucketServerPullRequestDiff> getDiffs() {
        return Arrays.asList(diffs);
    }

    /**
     * @return method returns for each destination file its ranges of changed lines in the new code. See {@link BitbucketServerPullRequestDiff#getDestinationRangesFromHunks()} for further details.
     */
    @Override
    public Map<String, PairList<Integer, Integer>> getPathToDiffRightSideRangesMap() {
        // Keyed by destination path; if two diffs share a path, the later one wins.
        Map<String, PairList<Integer, Integer>> result = new HashMap<>();
        getRightSideDiffs().forEach(bitbucketServerDiff ->
                result.put(bitbucketServerDiff.getDestinationPath(), bitbucketServerDiff.getDestinationRangesFromHunks()));
        return result;
    }

    /**
     * The only difference compared to {@link #getPathToDiffRightSideRangesMap()} is that this method only considers lines of "ADDED" segments.
     * @return method returns for each destination file its ranges of changed lines in the new code. See {@link BitbucketServerPullRequestDiff#getDestinationRangesForChangedLinesOnlyFromHunks()} for further details.
     */
    public Map<String, PairList<Integer, Integer>> getPathToChangedLinesDiffRightSideRangesMap() {
        // Same keying and overwrite rule as the hunk-range map, but with ranges from "ADDED"
        // segments only.
        Map<String, PairList<Integer, Integer>> result = new HashMap<>();
        getRightSideDiffs().forEach(bitbucketServerDiff ->
                result.put(bitbucketServerDiff.getDestinationPath(), bitbucketServerDiff.getDestinationRangesForChangedLinesOnlyFromHunks()));
        return result;
    }

    /** Maps for each destination file the destination line of each context line to its source line. */
    @Override
    public Map<String, Map<Integer, Integer>> getPathToDiffLinesMap() {
        // Only context lines appear, because they exist unchanged on both sides and can be mapped
        // from new to old line numbers.
        Map<String, Map<Integer, Integer>> result = new HashMap<>();
        getRightSideDiffs().forEach(bitbucketServerDiff -> {
            // Collectors.toMap throws on duplicate destination lines, and lineType must be
            // non-null or equals throws.
            Map<Integer, Integer> contextLinesMap = bitbucketServerDiff.getAllDiffLines().stream()
                    .filter(bitbucketServerDiffLine -> bitbucketServerDiffLine.lineType().equals("CONTEXT"))
                    .collect(Collectors.toMap(BitbucketServerDiffLine::destinationLine, BitbucketServerDiffLine::sourceLine));
            result.put(bitbucketServerDiff.getDestinationPath(), contextLinesMap);
        });
        return result;
    }

    /** @return method returns all diff entries that have a non-null destination file and at least one hunk. */
    @Override
    public List<BitbucketServerPullRequestDiff> getRightSideDiffs() {
        // Drops deleted files and entries without hunks, such as binary or pure rename changes.
        return CollectionUtils.filter(getDiffs(), diff ->
                diff.getDestinationPath() != null && !diff.getHunks().isEmpty()
        );
    }
}
