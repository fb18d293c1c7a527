package com.melnevo.index.merge_request.diff;

import com.melnevo.index.findings.calculation.TokenElementChurnWithOriginInfo;
import com.melnevo.index.merge_request.MergeRequestUtils;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.history.EElementHistoryChangeType;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.diff.DiffDescription;
import org.solmerio.lib.commons.diff.LineBasedDiffer;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Computes the diff details of code files changed in merge requests. This includes the raw file contents (line by line),
 * all change hunks (if any), as well as file renames.
 */
public class MergeRequestDiffer {
	/**
	 * Storage is opened per call, so one differ can serve several merge requests.
	 */
	private final ProjectStorageSystem projectStorageSystem;

	public MergeRequestDiffer(ProjectStorageSystem projectStorageSystem) {
		this.projectStorageSystem = projectStorageSystem;
	}

	/** Computes the diff details of all files changed by the merge request. */
	public MergeRequestDiffResult computeMergeRequestDiff(
			MergeBaseInfo mergeBase, CommitDescriptor sourceHeadCommit
	) throws StorageException {
		CommitDescriptor baseCommit = mergeBase.getMergeBase();

		// The affected files are taken relative to the merge base, not to the target branch head.
		// This keeps unrelated target-branch changes out of the diff.
		List<TokenElementChurnWithOriginInfo> affectedFiles = MergeRequestUtils.getMergeRequestAffectedCodeFiles(
				mergeBase,
				projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null),
				projectStorageSystem
		);

		// Any StorageException from a single file aborts the whole diff.
		List<FileDiffResult> fileDiffs = CollectionUtils.mapWithException(
				affectedFiles,
				fileChurn -> computeFileDiff(fileChurn, sourceHeadCommit, baseCommit)
		);

		return new MergeRequestDiffResult(fileDiffs);
	}

	/**
	 * Computes a {@link FileDiffResult} for the given {@link TokenElementChurnWithOriginInfo}, which contains
	 * information about the change (add, modify, delete) and the old and new name.
	 */
	private FileDiffResult computeFileDiff(
			TokenElementChurnWithOriginInfo fileChurn, CommitDescriptor headCommit, CommitDescriptor baseCommit
	) throws StorageException {
		EElementHistoryChangeType changeType = fileChurn.getChangeType();

		// A rename keeps its origin path on the old side, so old content is read from where the
		// file lived at the base commit.
		String oldPath = Optional.ofNullable(fileChurn.getOriginPath()).orElse(fileChurn.getUniformPath());
		String newPath = fileChurn.getUniformPath();

		// A deleted file has no new side. Reading it at head would find nothing or something
		// unrelated.
		if (changeType == EElementHistoryChangeType.DELETE) {
			newPath = null;
		}
		// Copies are treated like additions because the origin still exists unchanged. Diffing
		// against it would show the copy as a modification.
		if (changeType == EElementHistoryChangeType.ADD || changeType == EElementHistoryChangeType.COPY) {
			oldPath = null;
		}

		String oldContent = getFileContent(oldPath, baseCommit);
		String newContent = getFileContent(newPath, headCommit);
		// A null side is diffed as absent content. A pure add or delete therefore yields one hunk
		// covering the whole file.
		DiffDescription diff = new LineBasedDiffer(true).performDiff(oldContent, newContent);

		return new FileDiffResult(
				oldPath,
				newPath,
				StringUtils.splitLinesAsList(oldContent),
				StringUtils.splitLinesAsList(newContent),
				changeType,
				diff
		);
	}

	/** Returns the content of the given file at the specified commit. */
	private @Nullable String getFileContent(@Nullable String uniformPath, CommitDescriptor commit)
			throws StorageException {
		// A null path marks the missing side of an add, copy or delete.
		if (uniformPath == null) {
			return null;
		}

		// The index is opened read-only at the given commit, so base and head contents come from
		// different historical states.
		TokenElementIndex tokenElementIndex = projectStorageSystem.openProjectIndex(
				TokenElementIndex.class,
				"content",
				HistoryAccessOption.readCommit(commit)
		);
		TokenElementInfo tokenElementInfo = tokenElementIndex.getTokenElement(uniformPath);
		// A file absent from the index at that commit counts as having no content instead of
		// raising an error.
		if (tokenElementInfo == null) {
			return null;
		}
		return tokenElementInfo.getText();
	}
}
