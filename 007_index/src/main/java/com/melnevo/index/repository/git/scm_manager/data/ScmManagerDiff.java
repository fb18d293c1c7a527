/*
 * Deserializes an SCM-Manager diff and turns it into per-file lookup tables keyed by the new file
 * path: new-to-old line numbers, inclusive right-side line ranges of each hunk, and the hunk text
 * for each new line. Every table is built from getRightSideDiffs, so files of type "delete" never
 * appear. A file without hunks yields empty entries rather than failing.
 */
package com.melnevo.index.repository.git.scm_manager.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.bitbucket.server.client.IParsedDiffHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * This class is used to convert SCM-Manager diff objects to output needed to create inline comments for findings on the
 * "new" (right side) of the diff
 */
public class ScmManagerDiff {

    public static class Diff implements IParsedDiffHandler<FileDiff> {

        @JsonProperty("files")
        private FileDiff[] fileDiffs;

        /**
         * Returns a map from file paths to a second map that maps line numbers of the "new" version of the file to the
         * corresponding line numbers of the "old" version of the file, for all changed lines that have an old line
         * number.
         */
        @Override
        public Map<String, Map<Integer, Integer>> getPathToDiffLinesMap() {
            // Changes without an old line number, such as added lines, are dropped; the key is the
            // new line number, or the plain lineNumber when newLineNumber is absent.
            // Collectors.toMap throws IllegalStateException if two files share a new path or two
            // changes share a new line.
            return getRightSideDiffs().stream()
                    .collect(Collectors.toMap(diff -> diff.newFilePath,
                            diff -> diff.getDiffChanges().stream()
                                    .filter(change -> change.getOldLineNumber() != null)
                                    .collect(Collectors.toMap(DiffHunkChange::getNewLineNumber,
                                            DiffHunkChange::getOldLineNumber))));
        }

        @Override
        public Map<String, PairList<Integer, Integer>> getPathToDiffRightSideRangesMap() {
            return getRightSideDiffs().stream().collect(
                    Collectors.toMap(diff -> diff.newFilePath, FileDiff::getRightSideRangesFromHunks));
        }

        public Map<String, Map<Integer, String>> getPathToLineHunkMap() {
            return getRightSideDiffs().stream()
                    .collect(Collectors.toMap(diff -> diff.newFilePath, FileDiff::getLineToHunkContentMap));
        }

        @Override
        public List<FileDiff> getRightSideDiffs() {
            // Keeps every file whose type is not "delete"; this result feeds all three maps.
            return CollectionUtils.filter(Arrays.asList(fileDiffs), diff -> !diff.changeType.equals("delete"));
        }

    }

    private static class FileDiff {

        @JsonProperty("oldPath")
        private String oldFilePath;

        @JsonProperty("newPath")
        private String newFilePath;

        @JsonProperty("type")
        private String changeType;

        @JsonProperty("hunks")
        private DiffHunk @Nullable [] diffHunks;

        /**
         * Each hunk adds an inclusive pair (newStart, newStart + newLines - 1): newStart 10 with
         * newLines 5 gives (10, 14), and newLines 0 gives an end one below the start.
         */
        private PairList<Integer, Integer> getRightSideRangesFromHunks() {
            PairList<Integer, Integer> ranges = new PairList<>();
            getDiffHunks().forEach(
                    hunk -> ranges.add(hunk.newStart, hunk.newStart + hunk.newLines - 1));
            return ranges;
        }

        private Map<Integer, String> getLineToHunkContentMap() {
            Map<Integer, String> lineToHunkMap = new HashMap<>();
            getDiffHunks().forEach(hunk -> {
                String hunkContent = hunk.content;
                for (int i = hunk.newStart; i < hunk.newStart + hunk.newLines; i++) {
                    lineToHunkMap.put(i, hunkContent);
                }
            });
            return lineToHunkMap;
        }

        /**
         * Concatenates the changes of all hunks in hunk order.
         */
        private List<DiffHunkChange> getDiffChanges() {
            List<DiffHunkChange> diffChanges = new ArrayList<>();
            getDiffHunks().forEach(hunk -> diffChanges.addAll(hunk.getDiffHunkChanges()));
            return diffChanges;
        }

        private List<DiffHunk> getDiffHunks() {
            // A missing hunks array is treated as no hunks, so the three maps give empty entries
            // for such a file.
            if (diffHunks == null) {
                return CollectionUtils.emptyList();
            } else {
                return Arrays.asList(diffHunks);
            }
        }
    }

    private static class DiffHunk {
        @JsonProperty("content")
        private String content;

        @JsonProperty("newStart")
        private int newStart;

        @JsonProperty("newLines")
        private int newLines;

        @JsonProperty("changes")
        private DiffHunkChange[] diffHunkChanges;

        public List<DiffHunkChange> getDiffHunkChanges() {
            return Arrays.asList(diffHunkChanges);
        }
    }

    private static class DiffHunkChange {
        @JsonProperty("lineNumber")
        private @Nullable Integer lineNumber;

        @JsonProperty("oldLineNumber")
        private @Nullable Integer oldLineNumber;

        @JsonProperty("newLineNumber")
        private @Nullable Integer newLineNumber;

        private @Nullable Integer getOldLineNumber() {
            return oldLineNumber;
        }

        private @Nullable Integer getNewLineNumber() {
            // Prefers newLineNumber and falls back to lineNumber, so a change that carries only
            // lineNumber still gets a new-side position.
            if (newLineNumber != null) {
                return newLineNumber;
            } else {
                return lineNumber;
            }
        }

    }
}
