/*
 * Holds the four project indexes that review comment creation reads: findings by id, findings per
 * path, method info and token line info. The static create opens all four from project storage
 * with one shared history option taken from a commit's branch and timestamp. As a result, the four
 * indexes reflect the same point in history. The getters only hand out these references.
 */
package com.melnevo.index.merge_request.comments;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.index.resource.TokenElementLineInfoIndex;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

public class ReviewCommentEngineParameters {

	/**
	 * Each index is marked for read-only access, and nothing in this class writes to it.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY)
	private TrackedFindingsByIdIndex trackedFindingsByIdIndex;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY)
	private TrackedFindingsIndex trackedFindingsIndex;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY)
	private MethodInfoIndex methodInfoIndex;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY)
	private TokenElementLineInfoIndex tokenElementLineInfoIndex;

	/**
	 * Leaves all four indexes null, so the getters return null until the fields are set elsewhere.
	 */
	public ReviewCommentEngineParameters() {
		// intentionally left blank
	}

	public ReviewCommentEngineParameters(TrackedFindingsByIdIndex trackedFindingsByIdIndex,
										 TrackedFindingsIndex trackedFindingsIndex, MethodInfoIndex methodInfoIndex,
										 TokenElementLineInfoIndex tokenElementLineInfoIndex) {
		this.trackedFindingsByIdIndex = trackedFindingsByIdIndex;
		this.trackedFindingsIndex = trackedFindingsIndex;
		this.methodInfoIndex = methodInfoIndex;
		this.tokenElementLineInfoIndex = tokenElementLineInfoIndex;
	}

	public static ReviewCommentEngineParameters create(CommitDescriptor commit,
													   ProjectStorageSystem projectStorageSystem) throws StorageException {
		// One access option is shared by all four opens, which pins every index to the same branch
		// and timestamp. A StorageException from any open propagates out of create.
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readTimestamp(commit.getBranchName(),
				commit.getTimestamp());
		TrackedFindingsByIdIndex trackedFindingsByIdIndex =
				projectStorageSystem.openProjectIndex(TrackedFindingsByIdIndex.class, historyAccessOption);

		TrackedFindingsIndex trackedFindingsIndex =
				projectStorageSystem.openProjectIndex(TrackedFindingsIndex.class, historyAccessOption);

		MethodInfoIndex methodInfoIndex =
				projectStorageSystem.openProjectIndex(MethodInfoIndex.class, historyAccessOption);

		TokenElementLineInfoIndex tokenElementLineInfoIndex =
				projectStorageSystem.openProjectIndex(TokenElementLineInfoIndex.class, historyAccessOption);

		return new ReviewCommentEngineParameters(
				trackedFindingsByIdIndex, trackedFindingsIndex, methodInfoIndex,
				tokenElementLineInfoIndex);
	}

	public MethodInfoIndex getMethodInfoIndex() {
		return methodInfoIndex;
	}

	public TrackedFindingsByIdIndex getTrackedFindingsByIdIndex() {
		return trackedFindingsByIdIndex;
	}

	public TrackedFindingsIndex getTrackedFindingsIndex() {
		return trackedFindingsIndex;
	}

	public TokenElementLineInfoIndex getTokenElementLineInfoIndex() {
		return tokenElementLineInfoIndex;
	}
}
