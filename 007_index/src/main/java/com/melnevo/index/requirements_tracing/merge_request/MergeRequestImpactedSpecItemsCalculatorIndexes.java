/*
 * Collects, at construction, everything the impacted spec item calculation reads: the source
 * branch head and merge base commits, the storage systems, and project indexes opened at each of
 * the two commits. openIndexes opens issue reference, spec item code reference and token element
 * indexes once per commit, the spec item history index at the source head only, and the two
 * repository log indexes with a null history option. Callers reach these through getters.
 * specItemReferencesPresentInCodeBase probes both code reference indexes to tell whether they hold
 * any data.
 */
package com.melnevo.index.requirements_tracing.merge_request;

import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.index.issue_reference.IssueReferenceIndex;
import com.melnevo.index.issue_reference.SpecItemCodeReferenceIndex;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndexAggregation;
import com.melnevo.index.resource.TokenElementIndex;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Wrapper class over several indexes and data structures relevant when calculating impacted spec items in a merge
 * request.
 */
public class MergeRequestImpactedSpecItemsCalculatorIndexes {

	private final CommitDescriptor sourceBranchHead;
	private final MergeBaseInfo mergeBaseInfo;
	/**
	 * Rebuilt from the merge base info's ParentedCommitDescriptors, keeping only branch name and
	 * timestamp, and passed on to MethodHistoryTraversalStrategy by the calculator.
	 */
	private final Set<CommitDescriptor> ancestorsOfSource = new HashSet<>();
	private final ProjectStorageSystem projectStorageSystem;
	private final GlobalStorageSystem globalStorageSystem;
	private final IParallelTaskExecutor parallelTaskExecutor;
	/**
	 * Not final because openIndexes assigns these after the constructor has set the fields it
	 * depends on.
	 */
	private IssueReferenceIndex issueReferenceIndexAtSourceHead;
	private IssueReferenceIndex issueReferenceIndexAtMergeBase;
	private SpecItemCodeReferenceIndex specItemCodeReferenceIndexAtSourceHead;
	private SpecItemCodeReferenceIndex specItemCodeReferenceIndexAtMergeBase;
	private TokenElementIndex tokenElementIndexAtSourceHead;
	private TokenElementIndex tokenElementIndexAtMergeBase;
	private SpecItemHistoryIndexAggregation specItemHistoryIndex;
	private RepositoryLogIndex repositoryLogIndex;
	private RepositoryLogFileIndex repositoryLogFileIndex;
	private HistoryAccessOption historyAccessOptionAtSourceHead;

	/**
	 * Opens all indexes eagerly, so any StorageException aborts construction and no half-opened
	 * instance is returned.
	 */
	public MergeRequestImpactedSpecItemsCalculatorIndexes(CommitDescriptor sourceBranchHead,
														  MergeBaseInfo mergeBaseInfo,
														  ProjectStorageSystem projectStorageSystem,
														  GlobalStorageSystem globalStorageSystem,
														  IParallelTaskExecutor parallelTaskExecutor)
			throws StorageException {
		this.sourceBranchHead = sourceBranchHead;
		this.mergeBaseInfo = mergeBaseInfo;
		this.parallelTaskExecutor = parallelTaskExecutor;
		for (ParentedCommitDescriptor parentedCommitDescriptor : mergeBaseInfo.getAncestorsOfSource()) {
			ancestorsOfSource.add(new CommitDescriptor(parentedCommitDescriptor.getBranchName(),
					parentedCommitDescriptor.getTimestamp()));
		}
		this.projectStorageSystem = projectStorageSystem;
		this.globalStorageSystem = globalStorageSystem;

		// Must stay last: openIndexes reads sourceBranchHead, mergeBaseInfo and
		// projectStorageSystem, and calling it earlier would dereference a null
		// projectStorageSystem.
		openIndexes();
	}

	private void openIndexes() throws StorageException {
		// Kept as a field because the calculator's architecture mapping needs it; the merge base
		// option is only needed for opening indexes, so it stays local.
		historyAccessOptionAtSourceHead = HistoryAccessOption.readCommit(sourceBranchHead);
		HistoryAccessOption historyAccessOptionAtMergeBase =
				HistoryAccessOption.readCommit(mergeBaseInfo.getMergeBase());
		specItemCodeReferenceIndexAtSourceHead = (SpecItemCodeReferenceIndex) projectStorageSystem
				.openProjectIndex(SpecItemCodeReferenceIndex.class, historyAccessOptionAtSourceHead);
		specItemCodeReferenceIndexAtMergeBase = (SpecItemCodeReferenceIndex) projectStorageSystem
				.openProjectIndex(SpecItemCodeReferenceIndex.class, historyAccessOptionAtMergeBase);
		issueReferenceIndexAtSourceHead = (IssueReferenceIndex) projectStorageSystem
				.openProjectIndex(IssueReferenceIndex.class, historyAccessOptionAtSourceHead);
		issueReferenceIndexAtMergeBase = (IssueReferenceIndex) projectStorageSystem
				.openProjectIndex(IssueReferenceIndex.class, historyAccessOptionAtMergeBase);
		// The token element indexes are opened through an overload that takes the extra "content"
		// argument, unlike the other indexes.
		tokenElementIndexAtSourceHead = (TokenElementIndex) projectStorageSystem.openProjectIndex(
				TokenElementIndex.class, "content", historyAccessOptionAtSourceHead);
		tokenElementIndexAtMergeBase = (TokenElementIndex) projectStorageSystem.openProjectIndex(
				TokenElementIndex.class, "content",
				historyAccessOptionAtMergeBase);
		// Opened only at the source head, yet the calculator looks up type info in it for ids
		// found at either commit.
		specItemHistoryIndex =
				SpecItemHistoryIndexAggregation.of(projectStorageSystem, historyAccessOptionAtSourceHead);
		// Opened with a null history option, unlike the per-commit indexes above.
		repositoryLogIndex = (RepositoryLogIndex) projectStorageSystem
				.openProjectIndex(RepositoryLogIndex.class, null);
		repositoryLogFileIndex = (RepositoryLogFileIndex) projectStorageSystem.openProjectIndex(
				RepositoryLogFileIndex.class, null);
	}

	public IssueReferenceIndex getIssueReferenceIndexAtSourceHead() {
		return issueReferenceIndexAtSourceHead;
	}

	public IssueReferenceIndex getIssueReferenceIndexAtMergeBase() {
		return issueReferenceIndexAtMergeBase;
	}

	public SpecItemCodeReferenceIndex getSpecItemCodeReferenceIndexAtSourceHead() {
		return specItemCodeReferenceIndexAtSourceHead;
	}

	public SpecItemCodeReferenceIndex getSpecItemCodeReferenceIndexAtMergeBase() {
		return specItemCodeReferenceIndexAtMergeBase;
	}

	public TokenElementIndex getTokenElementIndexAtSourceHead() {
		return tokenElementIndexAtSourceHead;
	}

	public TokenElementIndex getTokenElementIndexAtMergeBase() {
		return tokenElementIndexAtMergeBase;
	}

	public RepositoryLogIndex getRepositoryLogIndex() {
		return repositoryLogIndex;
	}

	public RepositoryLogFileIndex getRepositoryLogFileIndex() {
		return repositoryLogFileIndex;
	}

	public SpecItemHistoryIndexAggregation getSpecItemHistoryIndex() {
		return specItemHistoryIndex;
	}

	public ProjectStorageSystem getProjectStorageSystem() {
		return projectStorageSystem;
	}

	public GlobalStorageSystem getGlobalStorageSystem() {
		return globalStorageSystem;
	}

	public CommitDescriptor getSourceBranchHead() {
		return sourceBranchHead;
	}

	/**
	 * Read from mergeBaseInfo on each call rather than stored separately, so it always agrees with
	 * getMergeBaseInfo.
	 */
	public CommitDescriptor getMergeBase() {
		return mergeBaseInfo.getMergeBase();
	}

	public MergeBaseInfo getMergeBaseInfo() {
		return mergeBaseInfo;
	}

	/**
	 * Returns the internal set itself, so changes made by a caller are visible to every later
	 * reader.
	 */
	public Set<CommitDescriptor> getAncestorsOfSource() {
		return ancestorsOfSource;
	}

	public HistoryAccessOption getHistoryAccessOptionAtSourceHead() {
		return historyAccessOptionAtSourceHead;
	}

	public IParallelTaskExecutor getParallelTaskExecutor() {
		return parallelTaskExecutor;
	}

	/**
	 * Helper method that can be used to check if the relevant indexes already contain some spec item code references.
	 * If not, that means that either no code refs have been calculated yet or there is an error and no refs were
	 * calculated.
	 */
	public boolean specItemReferencesPresentInCodeBase() throws StorageException {
		// Queries each index with the same fixed key and returns true when either lookup is
		// non-null; the source head index is queried only when the merge base lookup returns null.
		return specItemCodeReferenceIndexAtMergeBase.getSpecItemCodeReferences("##non-empty##") != null
				|| specItemCodeReferenceIndexAtSourceHead.getSpecItemCodeReferences("##non-empty##") != null;
	}
}
