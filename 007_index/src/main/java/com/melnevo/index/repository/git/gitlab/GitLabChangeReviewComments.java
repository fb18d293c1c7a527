package com.melnevo.index.repository.git.gitlab;

import com.melnevo.index.merge_request.comments.comments.IReviewComment;
import com.melnevo.index.repository.git.gitlab.data.GitLabChange;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Collects all review comments of a single {@link GitLabChange} within a
 * {@link GitLabMergeRequest}
 *
 * @param change   change
 * @param comments comments
 */
public record GitLabChangeReviewComments(@NonNull GitLabChange change, @NonNull List<IReviewComment> comments) {

	/**
	 * @return true if the change contains a binary file and false otherwise
	 */
	public boolean isBinaryFile() {
		// Delegates to the change, so the result reflects only that change's diff flag.
		return change().isDiffForBinaryFile();
	}
}
