package com.melnevo.service.findings;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.RepositoryLogFileEntry;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.repository.history.EElementHistoryChangeType;
import com.melnevo.index.repository.history.ElementHistoryEntry;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.resource.compare.DiffInputDescription;
import com.melnevo.service.resource.compare.DiffInputLocation;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.test.NoIndexValueClass;

/**
 * Common base class for services that work with findings introduction and removal commits.
 */
public abstract class FindingsIntroductionRemovalServiceBase extends ApiBase {


    /**
     * Creates a {@link TrackedFindingWithDiffInfo} object for the given {@link TrackedFinding}.
     */
    protected TrackedFindingWithDiffInfo createFindingWithDiffInfo(TrackedFinding finding) throws StorageException {
        return new TrackedFindingWithDiffInfo(finding, determineCreationInfo(finding),
                determineRemovalInfo(finding));
    }

    /**
     * Determines whether the given {@link TrackedFinding finding} was actually introduced at its birth commit.
     * <p>
     * The finding as it existed at its birth commit is looked up together with the element history entry of its
     * location. If that entry is older than the birth commit, the finding was created by another change. If the
     * element was added or copied in the birth commit, no diff is generated. Otherwise a diff from the previous
     * version of the element (its origin for moves, the parent commit in all other cases) to the birth commit is
     * returned.
     *
     * @return A {@link Pair} containing the creation {@link DiffInputDescription} (or {@code null} if there is none)
     * and a boolean indicating whether the finding was created by another change.
     */
    private Pair<DiffInputDescription, Boolean> determineCreationInfo(TrackedFinding finding) throws StorageException {

        CommitDescriptor birthCommit = finding.getBirthCommit();

        TrackedFinding initialFinding = openProjectIndex(TrackedFindingsByIdIndex.class,
                HistoryAccessOption.readTimestamp(birthCommit.getBranchName(), birthCommit.getTimestamp()))
                .getFinding(finding.getId());

        // The lookup reads the finding as it was at the birth commit, not the current one, because
        // its location may have moved since then; the history entry below must match that older
        // path.
        CCSMAssert.isNotNull(initialFinding, "No corresponding initial finding found at birth commit " + birthCommit
                + " for finding " + finding);

        ElementHistoryIndex historyIndex = openProjectIndex(ElementHistoryIndex.class,
                HistoryAccessOption.readTimestamp(birthCommit.getBranchName(), birthCommit.getTimestamp()));
        ElementHistoryEntry creationHistoryEntry = historyIndex.getHistoryEntry(initialFinding.getLocation().getUniformPath());
        CCSMAssert.isNotNull(creationHistoryEntry);
        return determineCreationInfo(initialFinding, birthCommit, creationHistoryEntry);
    }

    private Pair<DiffInputDescription, Boolean> determineCreationInfo(TrackedFinding initialFinding,
                                                                      CommitDescriptor birthCommit, ElementHistoryEntry creationHistoryEntry) throws StorageException {
        // Strictly older means some earlier commit last touched the element, so this birth commit
        // only re-evaluated it; the pair is (null, true) so callers can tell "other change" apart
        // from "no diff".
        if (creationHistoryEntry.getTimestamp() < birthCommit.getTimestamp()) {
            // In this case, the element was last changed by another change on some previous commit, so the current
            // change does not introduce the finding. We don't have to generate any diffs in this case.
            return new Pair<>(null, true);
        } else if (creationHistoryEntry.getChangeType() == EElementHistoryChangeType.ADD
                || creationHistoryEntry.getChangeType() == EElementHistoryChangeType.COPY) {
            // In these cases, the element has been created by the same change we are currently looking at, so no
            // creation diff is generated.
            return noDiff();
        }

        DiffInputLocation leftLocation;
        // A move has no parent version at the new path, so the left side must be the origin path
        // at the origin commit; using the parent would diff against a file that did not exist
        // there.
        if (creationHistoryEntry.getChangeType() == EElementHistoryChangeType.MOVE) {
            // For moved elements, compare against the origin path at the origin commit.
            leftLocation = new DiffInputLocation(creationHistoryEntry.getOriginPath(),
                    creationHistoryEntry.getOriginCommit());
        } else {
            // In all other cases, comparing the birth commit to its parent shows the change that introduces the
            // finding.
            leftLocation = new DiffInputLocation(initialFinding.getLocation().getUniformPath(),
                    resolveParent(birthCommit));
        }

        // Only text regions have a start line; other locations leave the line null and the diff is
        // not anchored to a line.
        Integer line = null;
        if (initialFinding.getLocation() instanceof TextRegionLocation) {
            line = ((TextRegionLocation) initialFinding.getLocation()).getRawStartLine();
        }
        DiffInputLocation rightLocation = new DiffInputLocation(initialFinding.getLocation().getUniformPath(),
                birthCommit, line);
        return new Pair<>(new DiffInputDescription(leftLocation, rightLocation), false);
    }

    /** Signals that no diff should be generated. */
    private static Pair<DiffInputDescription, Boolean> noDiff() {
        return new Pair<>(null, false);
    }

    /**
     * Determines how the given {@link TrackedFinding finding} was removed at its death commit.
     * <p>
     * For alive findings, no diff is generated. Otherwise the element history entry of the finding's location at the
     * death commit is inspected: if it is older than the death commit, the finding was removed by another change. For
     * edits, a diff from the parent of the death commit to the death commit is returned. Otherwise the element may
     * have been renamed, in which case the diff points to the rename target.
     *
     * @return A {@link Pair} containing the removal {@link DiffInputDescription} (or {@code null} if there is none)
     * and a boolean indicating whether the finding was removed by another change.
     */
    private Pair<DiffInputDescription, Boolean> determineRemovalInfo(TrackedFinding finding) throws StorageException {
        if (finding.isAlive()) {
            return noDiff();
        }

        CommitDescriptor deathCommit = finding.getDeathCommit();
        ElementHistoryIndex historyIndex = openProjectIndex(ElementHistoryIndex.class,
                HistoryAccessOption.readCommit(deathCommit));
        ElementHistoryEntry removalHistoryEntry = historyIndex.getHistoryEntry(finding.getLocation().getUniformPath());
        CCSMAssert.isNotNull(removalHistoryEntry);
        return determineRemovalInfo(finding, deathCommit, removalHistoryEntry, historyIndex);
    }

    private Pair<DiffInputDescription, Boolean> determineRemovalInfo(TrackedFinding finding, CommitDescriptor deathCommit,
                                                                     ElementHistoryEntry removalHistoryEntry, ElementHistoryIndex historyIndex) throws StorageException {
        // Same rule as for creation: an entry older than the death commit means this commit did
        // not touch the element, so the removal is attributed to another change.
        if (removalHistoryEntry.getTimestamp() < deathCommit.getTimestamp()) {
            // In this case, the element was last changed by another change on some previous commit, so the current
            // change does not remove the finding. We don't have to generate any diffs in this case.
            return new Pair<>(null, true);
        }
        Integer line = null;
        if (finding.getLocation() instanceof TextRegionLocation) {
            line = ((TextRegionLocation) finding.getLocation()).getRawStartLine();
        }
        // The line is set on the left side because at the death commit the finding no longer
        // exists; only the parent version still holds its start line.
        DiffInputLocation leftLocation = new DiffInputLocation(finding.getLocation().getUniformPath(),
                resolveParent(deathCommit), line);

        // An edit keeps the path, so the right side is the same path at the death commit. Every
        // other change type falls through to the rename search, and ends in no diff if nothing
        // matches.
        if (removalHistoryEntry.getChangeType() == EElementHistoryChangeType.EDIT) {
            return new Pair<>(new DiffInputDescription(leftLocation,
                    new DiffInputLocation(finding.getLocation().getUniformPath(), deathCommit)), false);
        }

        // Finding the RHS of a rename diff:
        // - We get all remaining paths from the log file at the death commit
        // - Using the element history index, we fetch the element history for all these files
        // - Then, we go through these histories one-by-one until we find one where the origin path matches the
        //   location of the currently checked finding
        DiffInputLocation renameTarget = findRenameTarget(finding, deathCommit, historyIndex);
        if (renameTarget != null) {
            return new Pair<>(new DiffInputDescription(leftLocation, renameTarget), false);
        }

        return noDiff();
    }

    private DiffInputLocation findRenameTarget(TrackedFinding finding, CommitDescriptor deathCommit,
                                               ElementHistoryIndex historyIndex) throws StorageException {
        // Reads the log file index with a null access option and then filters by commit, so the
        // entries are those of the death commit only.
        RepositoryLogFileIndex logFileIndex = openProjectIndex(RepositoryLogFileIndex.class,
                null);
        List<RepositoryLogFileEntry> files = logFileIndex.getEntriesByCommit(deathCommit);

        List<String> candidatePaths = new ArrayList<>();
        for (RepositoryLogFileEntry file : files) {
            // Deleted files cannot be rename targets, so only paths that still exist after the
            // commit are kept.
            if (!file.isDeleted()) {
                candidatePaths.add(file.getUniformPath().toStringAsMigrationFrontier());
            }
        }

        // An empty list returns early so the history index is not queried with no paths.
        if (candidatePaths.isEmpty()) {
            return null;
        }

        List<ElementHistoryEntry> historyEntries = historyIndex.getHistoryEntries(candidatePaths);
        // Looks up by index, which relies on historyEntries having the same order and size as
        // candidatePaths; entries may be null for paths with no history.
        for (int i = 0; i < historyEntries.size(); i++) {
            ElementHistoryEntry entry = historyEntries.get(i);
            // The first candidate whose origin path equals the finding's path wins; if several
            // match, list order decides.
            if (entry != null && finding.getLocation().getUniformPath().equals(entry.getOriginPath())) {
                return new DiffInputLocation(candidatePaths.get(i), deathCommit);
            }
        }

        return null;
    }

    /**
     * Only used for enhancing the {@link TrackedFinding} with some more information in the REST layer.
     */
    @NoIndexValueClass(rationale = "Only used for enhancing the TrackedFinding with some more information in the REST layer.")
    public static class TrackedFindingWithDiffInfo extends TrackedFinding {

        /** Serial version UID. */
        private static final long serialVersionUID = 1L;

        /**
         * Transient because Java serialization of this class is rejected anyway; the diffs reach
         * clients only through the JSON getters.
         */
        private final transient @Nullable DiffInputDescription creationDiff;

        @JsonProperty(value = "createdByOtherChange")
        private final boolean createdByOtherChange;

        private final transient @Nullable DiffInputDescription removalDiff;

        @JsonProperty(value = "removedByOtherChange")
        private final boolean removedByOtherChange;

        /**
         * Each pair holds (diff or null, byOtherChange). The Boolean is unboxed here, so a pair
         * with a null second value would throw.
         */
        public TrackedFindingWithDiffInfo(TrackedFinding trackedFinding,
                                          Pair<DiffInputDescription, Boolean> creationInfo, Pair<DiffInputDescription, Boolean> removalInfo) {
            super(trackedFinding);
            this.creationDiff = creationInfo.getFirst();
            this.createdByOtherChange = creationInfo.getSecond();
            this.removalDiff = removalInfo.getFirst();
            this.removedByOtherChange = removalInfo.getSecond();
        }

        /** @see #creationDiff */
        @JsonGetter(value = "creationDiff")
        public @Nullable DiffInputDescription getCreationDiff() {
            return creationDiff;
        }

        /** @see #createdByOtherChange */
        public boolean isCreatedByOtherChange() {
            return createdByOtherChange;
        }

        /** @see #removalDiff */
        @JsonGetter(value = "removalDiff")
        public @Nullable DiffInputDescription getRemovalDiff() {
            return removalDiff;
        }

        /** @see #removedByOtherChange */
        public boolean isRemovedByOtherChange() {
            return removedByOtherChange;
        }

        /**
         * Explicitly delegates so equality ignores the diff fields: a wrapped finding equals the
         * plain TrackedFinding it was built from.
         */
        @Override
        public boolean equals(Object o) {
            return super.equals(o);
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }

        /**
         * Unsupported by this class.
         */
        private void writeObject(ObjectOutputStream stream) throws IOException {
            // Serialization is rejected in both directions, since the class only enriches REST
            // responses and is never stored.
            SerializationUtils.unsupportedWriteObject(stream);
        }

        /**
         * Unsupported by this class.
         */
        private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
            SerializationUtils.unsupportedReadObject(stream);
        }
    }

}
