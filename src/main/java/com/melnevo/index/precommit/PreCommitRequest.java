package com.melnevo.index.precommit;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.CodeUniformPath;

/**
 * A request for a pre-commit analysis, as stored in the {@link ActivePreCommitRequestsIndex} until it is analyzed.
 *
 * @param revisionHints
 *            revisions of the repository the local changes are based on (most recent first); the analysis picks its
 *            base commit from them
 * @param changes
 *            the changed files with their new content, or null for a deleted file
 */
@IndexValueClass(containedInBackup = true)
public record PreCommitRequest(List<String> revisionHints, Map<CodeUniformPath, @Nullable String> changes)
		implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor; copies the given collections, so that the request stays serializable and unchanged. */
	public PreCommitRequest {
		revisionHints = new ArrayList<>(revisionHints);
		changes = new HashMap<>(changes);
	}

	/** Returns the paths of the files that were added or modified. */
	public Set<CodeUniformPath> getModifiedPaths() {
		return changes.entrySet().stream().filter(change -> change.getValue() != null).map(Map.Entry::getKey)
				.collect(Collectors.toSet());
	}

	/** Returns the paths of the files that were deleted. */
	public Set<CodeUniformPath> getDeletedPaths() {
		return changes.entrySet().stream().filter(change -> change.getValue() == null).map(Map.Entry::getKey)
				.collect(Collectors.toSet());
	}
}
