/*
 * Updates the stored code ownership of each code or architecture file touched by the scheduling
 * commit, skipping commits whose log entry has no code repository identifier. execute sorts the
 * commit's file changes into paths to delete and new ownership values. Added and edited files get
 * the commit's author and timestamp. Moved and copied files also inherit the ownership their
 * origin path had in the previous revision. All deletions are then applied to the current index
 * before the new values are merged into it.
 */
package com.melnevo.index.code_ownership;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogFileEntry;
import com.melnevo.index.repository.RepositoryLogFileHistoryEntry;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.repository.RepositoryLogFileUtils;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.history.ElementHistoryEntry;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import com.melnevo.index.utils.ExternalUploadUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Synchronizes the code ownership and merger information from a commit with the project storage.
 */
public class CodeOwnershipSynchronizer extends ChangeProcessorAnalysisStep {

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CommitDescriptorIndex commitDescriptorIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ElementHistoryIndex historyIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private RepositoryLogIndex repositoryLogIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private RepositoryLogFileIndex repositoryLogFileIndex;

	@DeltaSource(RepositoryLogFileIndex.class)
	private KeyDelta unusedDelta;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CodeOwnershipIndex currentOwnershipIndex;

	/**
	 * Reads the previous revision, so the origin data of a moved file is still found even though
	 * this step deletes that origin path from the current index.
	 */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private CodeOwnershipIndex oldOwnershipIndex;

	public void execute() throws StorageException {
		// Throws a NullPointerException if the index holds no log entry for the scheduling commit.
		RepositoryLogEntryAggregate logEntry = Objects.requireNonNull(repositoryLogIndex.getEntry(getSchedulingCommit()));
		// Commits without a code repository identifier return here and leave the ownership index
		// unchanged.
		if (!logEntry.containsRepositoryIdentifier(ExternalUploadUtils::isCodeCommit)) {
			return;
		}
		List<RepositoryLogFileEntry> entries =
				repositoryLogFileIndex.getEntriesByCommitAndEntryTypes(getSchedulingCommit(),
						EnumSet.of(UniformPath.EType.CODE, UniformPath.EType.ARCHITECTURE));
		List<RepositoryLogFileHistoryEntry> augmentedRepositoryLogFiles =
				RepositoryLogFileUtils.augmentWithHistoryInformation(entries, historyIndex);
		// The flag decides whether the author is recorded as a merger or as a committer for every
		// file of this commit.
		boolean isMergeCommit = isScheduledForMergeCommit();

		List<String> pathsToDelete = new ArrayList<>();
		PairList<String, CodeOwnershipData> updatedValues = new PairList<>();
		List<RepositoryLogFileHistoryEntry> movedOrCopiedEntries = new ArrayList<>();
		for (RepositoryLogFileHistoryEntry entry : augmentedRepositoryLogFiles) {
			switch (entry.getChangeType()) {
				case ADD:
				case EDIT:
					updatedValues.add(entry.getUniformPath().toStringAsMigrationFrontier(),
							handleAddedOrEditedFile(logEntry, isMergeCommit));
					break;
				case MOVE:
					// A move drops the origin path and takes its ownership over to the new path; a
					// copy keeps the origin's data in place.
					pathsToDelete.add(entry.getOriginPath());
					movedOrCopiedEntries.add(entry);
					break;
				case COPY:
					movedOrCopiedEntries.add(entry);
					break;
				case DELETE:
					pathsToDelete.add(entry.getUniformPath().toStringAsMigrationFrontier());
					break;
				default:
					break;
			}
		}

		// Moved and copied files are resolved in one batched lookup after the loop rather than one
		// lookup per entry.
		updatedValues.addAll(collectOwnerShipsForCopiedOrMovedFiles(movedOrCopiedEntries, logEntry, isMergeCommit));

		// Removal runs before the write, so a path present in both lists keeps only the new data
		// instead of being merged with stale stored data.
		currentOwnershipIndex.removeCodeOwnershipData(pathsToDelete);
		// New values are merged with any value already stored for the same path, keeping the later
		// timestamp for each author.
		currentOwnershipIndex.addCodeOwnershipData(updatedValues, CodeOwnershipData::merge);
	}

	private boolean isScheduledForMergeCommit() throws StorageException {
		ParentedCommitDescriptor commit = commitDescriptorIndex.getCommit(getSchedulingCommit());
		// A commit with no stored descriptor is treated as a regular, non-merge commit.
		return commit != null && commit.isMergeCommit();
	}

	private static CodeOwnershipData handleAddedOrEditedFile(RepositoryLogEntryAggregate logEntry,
															 boolean isMergeCommit) {
		return CodeOwnershipData.fromAuthor(logEntry.getAuthor(), logEntry.getTimestamp(), isMergeCommit);
	}

	/**
	 * Collects code owners of old files for {@link RepositoryLogFileHistoryEntry moved or copied
	 * repository files}.
	 */
	private PairList<String, CodeOwnershipData> collectOwnerShipsForCopiedOrMovedFiles(
			List<RepositoryLogFileHistoryEntry> movedEntries,
			RepositoryLogEntryAggregate logEntry, boolean isMergeCommit) throws StorageException {

		PairList<String, CodeOwnershipData> uniformPathsAndOwnership = new PairList<>();

		List<String> originPaths =
				CollectionUtils.map(movedEntries, ElementHistoryEntry::getOriginPath);
		List<CodeOwnershipData> ownershipDataForOrigin =
				oldOwnershipIndex.getCodeOwnershipData(originPaths);
		CodeOwnershipData ownershipDataForCurrentCommit =
				CodeOwnershipData.fromAuthor(logEntry.getAuthor(), logEntry.getTimestamp(), isMergeCommit);
		// Results are paired with entries by position, so the lookup must return one value per
		// origin path, in request order.
		for (int i = 0; i < ownershipDataForOrigin.size(); i++) {
			CodeOwnershipData codeOwnershipData = ownershipDataForOrigin.get(i);
			String uniformPath = movedEntries.get(i).getUniformPath().toStringAsMigrationFrontier();
			// No code ownership data is stored for the origin file, so the file is treated as newly added
			if (codeOwnershipData == null) {
				uniformPathsAndOwnership.add(uniformPath, handleAddedOrEditedFile(logEntry, isMergeCommit));
			} else {
				// For example, origin data with author A at 100, combined with this commit by
				// author B at 200, yields committers A at 100 and B at 200.
				uniformPathsAndOwnership.add(uniformPath,
						CodeOwnershipData.merge(codeOwnershipData, ownershipDataForCurrentCommit));
			}
		}
		return uniformPathsAndOwnership;
	}
}
