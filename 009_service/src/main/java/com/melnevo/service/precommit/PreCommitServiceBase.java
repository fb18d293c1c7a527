package com.melnevo.service.precommit;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.precommit.PreCommitUtils;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.progress.ProjectAnalysisProgressIndex;
import com.melnevo.core.runtime.impl.progress.RevisionAnalysisProgress;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.precommit.PreCommitUploadChangeRetriever;
import com.melnevo.index.precommit.PreCommitUploadCommit;
import com.melnevo.index.precommit.PreCommitUploadStagingIndex;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.path_lookup.PathLookupIndex;
import com.melnevo.service.base.ApiBase;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.lang.SilentAutoClosable;
import org.solmerio.lib.commons.string.StringUtils;

public class PreCommitServiceBase extends ApiBase {

	/**
	 * If the pre-commit is relative to the latest commit on a branch, we cannot easily include the changes that are
	 * relative to commits that have not yet been analyzed (perhaps because those commits contain code that could not
	 * be finished compiling by the scan-scheduler). In this case, we pick the first relevant commit that actually has
	 * analysis results persisted.
	 * <p>
	 * If the head commit itself is not yet analyzed, we thereby lead to a double analysis of the former changes in the
	 * group of the head revision, as both the first analysed commit and the pre-commit will have the head revision in
	 * their group.
	 */
	protected ParentedCommitDescriptor pickFirstFinishedCommit(ParentedCommitDescriptor commit,
			CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		// Snapshot of commits still under analysis, taken once before walking back.
		Set<CommitDescriptor> commitsInProgress = CollectionUtils
				.mapToSet(openProjectIndex(ProjectAnalysisProgressIndex.class, null).getProgress(),
						RevisionAnalysisProgress::commit);

		// Walks back along first parents while the commit is in progress, but never across a
		// branch boundary; stops at a root commit even if it is unfinished.
		while (commitsInProgress.contains(commit) && commit.getFirstParentCommit() != null
				&& commit.getFirstParentCommit().getBranchName().equals(commit.getBranchName())) {
			commit = commitDescriptorIndex.getCommit(commit.getFirstParentCommit());
		}

		return commit;
	}

	protected void deletePreCommitBranch(String preCommitBranch) throws StorageException {
		// The staging lock keeps concurrent uploads in this project from deleting or writing
		// staging branches at the same time.
		try (SilentAutoClosable ignoredUnlockAction = PreCommitUploadStagingIndex.obtainLock(
				serviceInfo.getLockProvider(), serviceInfo.getPrimaryPublicId())) {
			IBranchingLayer branchingLayer = openBranchingLayerInProject("pre-commit-staging",
					PreCommitUploadStagingIndex.class);
			PreCommitUtils.deletePrecommitBranches(branchingLayer, List.of(preCommitBranch),
					serviceInfo.getInternalId(), serviceInfo.getPrimaryPublicId(), getIndexLayer(),
					"Scheduled due to pre-commit upload.");
		}
	}

	protected void storePreCommitDataAndSchedulePreCommitUploadChangeRetriever(PreCommitUploadCommit uploadCommit)
			throws StorageException {
		PreCommitUploadStagingIndex stagingIndex = openProjectIndex(PreCommitUploadStagingIndex.class,
				HistoryAccessOption
						.readHeadWriteTimestamp(uploadCommit.getCommit().getBranchName(), uploadCommit.getTimestamp()));
		// Data must be stored before the retriever is scheduled, since the retriever reads it from
		// the staging index.
		stagingIndex.setCommitInfo(uploadCommit);

		ISchedulerCommunicator.getInstance().scheduleExternallyStartedTrigger(getIndexLayer(),
				serviceInfo.getInternalId(), PreCommitUploadChangeRetriever.class);
	}

	protected PreCommitUploadCommit determineChangedFilesAndBuildUploadCommit(PreCommitUploadData uploadData,
			CommitDescriptor realParent, String preCommitBranchName, CommitDescriptor parentCommitForPreCommitUpload,
			boolean handleFilePathsCaseInsensitive) throws StorageException {
		Map<String, BasicTokenElementInfo> existingFiles = determineExistingFiles(uploadData, realParent,
				handleFilePathsCaseInsensitive);
		Set<ELanguage> supportedLanguages = getConfiguredLanguages();

		Set<String> deletedFiles = determineDeletedFiles(uploadData, existingFiles, supportedLanguages);
		PairList<String, String> newFiles = new PairList<>();
		PairList<String, String> changedFiles = new PairList<>();

		// Line separators are normalized before comparing, so an upload differing only in CRLF
		// versus LF does not count as changed.
		for (Map.Entry<String, String> entry : uploadData.getUniformPathToContentMap().entrySet()) {
			String path = entry.getKey();
			String content = StringUtils.normalizeLineSeparatorsPlatformIndependent(entry.getValue());
			// Files whose path maps to no configured language are skipped entirely, neither added
			// nor changed.
			if (CollectionUtils.intersectionSet(supportedLanguages, ELanguage.getAllLanguagesForPath(path)).isEmpty()) {
				continue;
			}

			BasicTokenElementInfo existingContent = existingFiles.get(path);
			if (existingContent == null) {
				newFiles.add(path, content);
			} else if (!existingContent.getUniformPath().equals(path)) {
				// if they are not equal, the casing of the path must have changed
				newFiles.add(path, content);
				// A case-only rename is modeled as deleting the old path and adding the new one.
				deletedFiles.add(existingContent.getUniformPath());
			} else if (!content.equals(existingContent.getText())) {
				// Content identical to the parent is dropped, so unchanged uploaded files do not
				// appear in the commit.
				changedFiles.add(path, content);
			}
		}
		return new PreCommitUploadCommit(preCommitBranchName, parentCommitForPreCommitUpload, newFiles, changedFiles,
				deletedFiles);
	}

	/**
	 * Determine the existing files. According to the value of handleFilePathsCaseInsensitive, if a path was not found
	 * in the underlying file system it will try to lookup the path using a case insensitive filename lookup
	 */
	private Map<String, BasicTokenElementInfo> determineExistingFiles(PreCommitUploadData uploadData,
			CommitDescriptor realParent, boolean handleFilePathsCaseInsensitive) throws StorageException {
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readTimestamp(realParent.getBranchName(),
				realParent.getTimestamp());
		BasicTokenElementIndex contentIndex = openProjectIndex(BasicTokenElementIndex.class, historyAccessOption);

		// Deleted and uploaded paths are looked up together in one index query; the union removes
		// duplicates.
		List<String> allPaths = new ArrayList<>(CollectionUtils.unionSet(uploadData.getDeletedUniformPaths(),
				uploadData.getUniformPathToContentMap().keySet()));
		// Paths absent at the parent map to null, which the case-insensitive lookup and later
		// steps treat as "does not exist".
		Map<String, BasicTokenElementInfo> existingFiles = PairList.zip(allPaths, contentIndex.getTokenElements(
				allPaths)).toMap();
		if (handleFilePathsCaseInsensitive) {
			performCaseInsensitivePathLookup(existingFiles, contentIndex, historyAccessOption);
		}
		return existingFiles;
	}

	private void performCaseInsensitivePathLookup(Map<String, BasicTokenElementInfo> existingFiles,
			BasicTokenElementIndex contentIndex, HistoryAccessOption historyAccessOption) throws StorageException {
		PathLookupIndex pathLookupIndex = openProjectIndex(PathLookupIndex.class, historyAccessOption);
		for (Map.Entry<String, BasicTokenElementInfo> mapping : existingFiles.entrySet()) {
			// Only paths not found exactly are retried case-insensitively.
			if (mapping.getValue() != null) {
				continue;
			}

			List<String> possiblePaths = pathLookupIndex.lookupSuffix(mapping.getKey());
			// A match is taken only when unique; zero or several candidates leave the path as new.
			if (possiblePaths.size() == 1) {
				// The stored element keeps its own casing, which is how the caller detects a case
				// change.
				mapping.setValue(contentIndex.getTokenElement(possiblePaths.get(0)));
			}
		}
	}

	private static Set<String> determineDeletedFiles(PreCommitUploadData uploadData,
			Map<String, BasicTokenElementInfo> existingFiles, Set<ELanguage> supportedLanguages) {
		Set<String> deletedFiles = new HashSet<>();
		for (String deletedPath : uploadData.getDeletedUniformPaths()) {
			if (CollectionUtils.intersectionSet(supportedLanguages, ELanguage.getAllLanguagesForPath(deletedPath))
					.isEmpty()) {
				continue;
			}
			// Deleting a file unknown at the parent is ignored.
			if (existingFiles.get(deletedPath) != null) {
				deletedFiles.add(deletedPath);
			}
		}
		return deletedFiles;
	}

	private Set<ELanguage> getConfiguredLanguages() throws StorageException {
		return AnalysisProfileUtils.getConfiguredLanguages(openProjectIndex(MetaIndex.class, null));
	}
}
