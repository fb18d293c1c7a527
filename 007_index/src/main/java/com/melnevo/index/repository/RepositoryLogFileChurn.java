package com.melnevo.index.repository;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.index.CommitAssociatedObjectBase;
import com.melnevo.index.repository.history.ElementHistoryEntry;

import java.io.Serializable;
import java.util.StringJoiner;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * File churn of a single commit.
 */
@IndexValueClass
public final class RepositoryLogFileChurn extends CommitAssociatedObjectBase implements Serializable {

    /** Property name for {@link #numAddedFiles}. */
    private static final String NUM_ADDED_FILES_PROPERTY = "numAddedFiles";

    /** Property name for {@link #numChangedFiles}. */
    private static final String NUM_CHANGED_FILES_PROPERTY = "numChangedFiles";

    /** Property name for {@link #numDeletedFiles}. */
    private static final String NUM_DELETED_FILES_PROPERTY = "numDeletedFiles";

    /** Property name for {@link #numMovedFiles}. */
    private static final String NUM_MOVED_FILES_PROPERTY = "numMovedFiles";

    /** Property name for {@link #numCopiedFiles}. */
    private static final String NUM_COPIED_FILES_PROPERTY = "numCopiedFiles";

    /** Serialization version UID */
    private static final long serialVersionUID = 0;

    /** The number of added files. */
    @JsonProperty(NUM_ADDED_FILES_PROPERTY)
    private final int numAddedFiles;

    /** The number of changed files. */
    @JsonProperty(NUM_CHANGED_FILES_PROPERTY)
    private final int numChangedFiles;

    /** The number of deleted files. */
    @JsonProperty(NUM_DELETED_FILES_PROPERTY)
    private final int numDeletedFiles;

    /** The number of moved files. */
    @JsonProperty(NUM_MOVED_FILES_PROPERTY)
    private final int numMovedFiles;

    /** The number of copied files. */
    @JsonProperty(NUM_COPIED_FILES_PROPERTY)
    private final int numCopiedFiles;

    /** Constructor. */
    @JsonCreator
    public RepositoryLogFileChurn(@JsonProperty("commit") CommitDescriptor commit,
                                  @JsonProperty(NUM_ADDED_FILES_PROPERTY) int numAddedFiles,
                                  @JsonProperty(NUM_CHANGED_FILES_PROPERTY) int numChangedFiles,
                                  @JsonProperty(NUM_DELETED_FILES_PROPERTY) int numDeletedFiles,
                                  @JsonProperty(NUM_MOVED_FILES_PROPERTY) int numMovedFiles,
                                  @JsonProperty(NUM_COPIED_FILES_PROPERTY) int numCopiedFiles) {
        super(commit);
        this.numAddedFiles = numAddedFiles;
        this.numChangedFiles = numChangedFiles;
        this.numDeletedFiles = numDeletedFiles;
        this.numMovedFiles = numMovedFiles;
        this.numCopiedFiles = numCopiedFiles;
    }

    /**
     * Number of files added.
     */
    public int getNumAddedFiles() {
        return numAddedFiles;
    }

    /**
     * Number of files changed.
     */
    public int getNumChangedFiles() {
        return numChangedFiles;
    }

    /**
     * Number of files deleted.
     */
    public int getNumDeletedFiles() {
        return numDeletedFiles;
    }

    /**
     * Number of files moved to a new location.
     */
    public int getNumMovedFiles() {
        return numMovedFiles;
    }

    /**
     * Number of files copied to a new location.
     */
    public int getNumCopiedFiles() {
        return numCopiedFiles;
    }

    /**
     * Aggregate the number of added, changed, deleted, moved and copied files given a changeset
     */
    public static RepositoryLogFileChurn aggregate(CommitDescriptor commit,
                                                   PairList<String, ElementHistoryEntry> values) {
        int numAdded = 0;
        int numChanged = 0;
        int numDeleted = 0;
        int numMoved = 0;
        int numCopied = 0;
        // Only the history entries are counted; the paired strings are ignored.
        for (ElementHistoryEntry entry : values.getSecondList()) {
            switch (entry.getChangeType()) {
                case ADD:
                    numAdded++;
                    break;
                case EDIT:
                    numChanged++;
                    break;
                case DELETE:
                    numDeleted++;
                    break;
                case MOVE:
                    numMoved++;
                    break;
                case COPY:
                    numCopied++;
                    break;
                // External analysis uploads count toward no churn category.
                case EXTERNAL_ANALYSIS_UPLOAD:
                    // Nothing to do here. The entry is completely ignored
                    break;
                default:
                    // The default case makes any change type added later fail loudly instead of
                    // being left out of the counts.
                    throw new AssertionError("Unknown repository change type: " + entry.getChangeType());
            }
        }
        // Deletes are reduced by moves, since a move is apparently also recorded as a delete. For
        // example, 5 deletes and 2 moves give 3 deleted and 2 moved; if moves were not reported as
        // deletes, the result could turn negative.
        return new RepositoryLogFileChurn(commit, numAdded, numChanged, numDeleted - numMoved, numMoved, numCopied);
    }

    @Override
    public String toString() {
        StringJoiner files = new StringJoiner(", ");
        // Zero counts are left out, so a commit with no churn prints an empty string.
        if (numAddedFiles > 0) {
            files.add(numAddedFiles + " added");
        }
        if (numChangedFiles > 0) {
            files.add(numChangedFiles + " changed");
        }
        if (numDeletedFiles > 0) {
            files.add(numDeletedFiles + " deleted");
        }
        if (numCopiedFiles > 0) {
            files.add(numCopiedFiles + " copied");
        }
        if (numMovedFiles > 0) {
            files.add(numMovedFiles + " moved");
        }
        return files.toString();
    }
}
