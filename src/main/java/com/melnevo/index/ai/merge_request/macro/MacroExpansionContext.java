package com.melnevo.index.ai.merge_request.macro;

import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestDeltaIndex;
import com.melnevo.index.merge_request.MergeRequestDeltaIndex.MergeRequestDelta;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.repository.RepositoryCommitIssueMappingIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * The data of one merge request that the macro expanders of a prompt work on. The merge request, its delta, its
 * source head commit and the project storage system are loaded on first use and then kept, so all macros of one
 * prompt see the same state.
 */
@NullMarked
public class MacroExpansionContext {

	private final MergeRequestIdentifier mergeRequestIdentifier;

	private final IndexLayer indexLayer;

	private final IProjectId projectId;

	private @Nullable CommitResolvingStorageSystem projectStorageSystem;

	private @Nullable MergeRequest mergeRequest;

	private @Nullable MergeRequestDelta mergeRequestDelta;

	private @Nullable CommitDescriptor sourceHeadCommit;

	/** Constructor. */
	public MacroExpansionContext(MergeRequestIdentifier mergeRequestIdentifier, IndexLayer indexLayer,
			IProjectId projectId) {
		this.mergeRequestIdentifier = mergeRequestIdentifier;
		this.indexLayer = indexLayer;
		this.projectId = projectId;
	}

	/** Returns the identifier of the merge request whose prompt is expanded. */
	public MergeRequestIdentifier getMergeRequestIdentifier() {
		return mergeRequestIdentifier;
	}

	/** Returns the index layer. */
	public IndexLayer getIndexLayer() {
		return indexLayer;
	}

	/** Returns the id of the project the merge request belongs to. */
	public IProjectId getProjectId() {
		return projectId;
	}

	/** Returns the storage system of the project. */
	public CommitResolvingStorageSystem getProjectStorageSystem() throws StorageException {
		if (projectStorageSystem == null) {
			projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
		}
		return projectStorageSystem;
	}

	/**
	 * Returns the merge request from the {@link MergeRequestIndex}.
	 *
	 * @throws MacroExpansionException if the merge request is unknown or cannot be loaded
	 */
	public MergeRequest getMergeRequest() throws MacroExpansionException {
		if (mergeRequest == null) {
			Optional<MergeRequest> storedMergeRequest;
			try {
				storedMergeRequest = getProjectStorageSystem().openProjectIndex(MergeRequestIndex.class, null)
						.getMergeRequest(mergeRequestIdentifier);
			} catch (StorageException e) {
				throw new MacroExpansionException("Failed to load merge request " + mergeRequestIdentifier, e);
			}
			mergeRequest = storedMergeRequest.orElseThrow(
					() -> new MacroExpansionException("Merge request " + mergeRequestIdentifier + " not found."));
		}
		return mergeRequest;
	}

	/**
	 * Returns the delta (findings, test gaps, merge base) stored for the merge request by its analysis.
	 *
	 * @throws MacroExpansionException if the merge request has not been analyzed yet or the delta cannot be loaded
	 */
	public MergeRequestDelta getMergeRequestDelta() throws MacroExpansionException {
		if (mergeRequestDelta == null) {
			Optional<MergeRequestDelta> storedDelta;
			try {
				storedDelta = getProjectStorageSystem().openProjectIndex(MergeRequestDeltaIndex.class, null)
						.getDelta(mergeRequestIdentifier);
			} catch (StorageException e) {
				throw new MacroExpansionException(
						"Failed to load the analysis results of merge request " + mergeRequestIdentifier, e);
			}
			mergeRequestDelta = storedDelta.orElseThrow(() -> new MacroExpansionException(
					"No analysis results are available yet for merge request " + mergeRequestIdentifier + "."));
		}
		return mergeRequestDelta;
	}

	/**
	 * Returns the merge base of the merge request as determined by its analysis.
	 *
	 * @throws MacroExpansionException if no merge base is known for the merge request
	 */
	public MergeBaseInfo getMergeBase() throws MacroExpansionException {
		MergeBaseInfo mergeBase = getMergeRequestDelta().mergeBase;
		if (mergeBase == null) {
			throw new MacroExpansionException(
					"The merge base of merge request " + mergeRequestIdentifier + " has not been determined yet.");
		}
		return mergeBase;
	}

	/**
	 * Returns the commit in which the source head revision of the merge request was analyzed.
	 *
	 * @throws MacroExpansionException if the source head revision has not been analyzed yet
	 */
	public CommitDescriptor getSourceHeadCommit() throws StorageException, MacroExpansionException {
		if (sourceHeadCommit == null) {
			String sourceHead = getMergeRequest().sourceHead;
			sourceHeadCommit = getProjectStorageSystem().openProjectIndex(RepositoryRevisionIndex.class, null)
					.getFirstProcessedCommit(sourceHead).orElseThrow(() -> new MacroExpansionException(
							"The source head revision " + sourceHead + " of merge request " + mergeRequestIdentifier
									+ " has not been analyzed yet."));
		}
		return sourceHeadCommit;
	}

	/**
	 * Returns the first issue linked to the source head commit of the merge request that is known to the issue index,
	 * or an empty optional if the commit is linked to no known issue.
	 *
	 * @throws MacroExpansionException if the source head has not been analyzed yet or the issue cannot be loaded
	 */
	public Optional<MelnevoIssue> getFirstLinkedIssue() throws MacroExpansionException {
		try {
			CommitResolvingStorageSystem storageSystem = getProjectStorageSystem();
			List<MelnevoIssueId> issueIds = storageSystem.openProjectIndex(RepositoryCommitIssueMappingIndex.class, null)
					.getIssuesForCommit(getSourceHeadCommit());
			if (issueIds == null) {
				return Optional.empty();
			}
			IssueIndex issueIndex = storageSystem.openProjectIndex(IssueIndex.class, null);
			for (MelnevoIssueId issueId : issueIds) {
				MelnevoIssue issue = issueIndex.getIssue(issueId);
				if (issue != null) {
					return Optional.of(issue);
				}
			}
			return Optional.empty();
		} catch (StorageException e) {
			throw new MacroExpansionException(
					"Failed to load the issue linked to merge request " + mergeRequestIdentifier, e);
		}
	}
}
