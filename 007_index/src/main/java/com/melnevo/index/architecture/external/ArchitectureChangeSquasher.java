/*
 * Folds a sequence of add, edit and delete reports into at most one net change per path, keeping
 * the latest content. Each report combines the path's previous squashed type from
 * lastOperationForPath with the new type through the static transition table. Every report also
 * updates existingPaths, which decides whether the next add-or-edit on that path counts as EDIT or
 * ADD. getOperationsByPath returns the result once all reports are in.
 */
package com.melnevo.index.architecture.external;

import com.melnevo.index.repository.ERepositoryChangeType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Computes a consistent set of paths to change performed by a series of write
 * operations.
 */
/* package */class ArchitectureChangeSquasher {

	/**
	 * Paths that exist at the current point of the sequence; seeded by the constructor and updated
	 * by every report.
	 */
	private final Set<UniformPath> existingPaths;

	/**
	 * Maps the last change type of a path and a new change type to the squashed
	 * change type. A <code>null</code> last change type means no prior change.
	 */
	private static final TwoDimHashMap<ERepositoryChangeType, ERepositoryChangeType, ERepositoryChangeType> CHANGE_TYPE_TRANSITION = new TwoDimHashMap<>();

	/**
	 * Readable alias for null, used both as the "no prior change" row key and as the "changes
	 * cancelled out" result.
	 */
	private static final ERepositoryChangeType NIL = null;

	static {
		// With no prior change, every new type is kept as is.
		Arrays.stream(ERepositoryChangeType.values()).forEach(t -> CHANGE_TYPE_TRANSITION.putValue(NIL, t, t));

		CHANGE_TYPE_TRANSITION.putValue(ERepositoryChangeType.ADD, ERepositoryChangeType.EDIT,
				ERepositoryChangeType.ADD);

		CHANGE_TYPE_TRANSITION.putValue(ERepositoryChangeType.EDIT, ERepositoryChangeType.EDIT,
				ERepositoryChangeType.EDIT);

		// Adding and then deleting a path within the same sequence leaves no net change, so
		// reportDelete drops the entry.
		CHANGE_TYPE_TRANSITION.putValue(ERepositoryChangeType.ADD, ERepositoryChangeType.DELETE, NIL);

		CHANGE_TYPE_TRANSITION.putValue(ERepositoryChangeType.EDIT, ERepositoryChangeType.DELETE,
				ERepositoryChangeType.DELETE);

		// A delete followed by an add squashes to ADD, not EDIT.
		CHANGE_TYPE_TRANSITION.putValue(ERepositoryChangeType.DELETE, ERepositoryChangeType.ADD,
				ERepositoryChangeType.ADD);
	}

	private final Map<UniformPath, UniformPathChange> lastOperationForPath = new HashMap<>();

	public ArchitectureChangeSquasher(Set<UniformPath> existingPaths) {
		// Copied so that reports never modify the caller's set.
		this.existingPaths = new HashSet<>(existingPaths);
	}

	void reportAddOrEdit(UniformPath uniformPath, String newContent) {
		CCSMAssert.isNotNull(newContent);

		// Example: a path absent from existingPaths is reported twice; first NIL with ADD gives
		// ADD, then the path is in existingPaths, so ADD with EDIT still gives ADD, now with the
		// newer content.
		ERepositoryChangeType lastRepositoryChangeType = getLastRepositoryChangeType(uniformPath);
		ERepositoryChangeType changeType = getChangeType(uniformPath);

		ERepositoryChangeType squashedChangeType = CHANGE_TYPE_TRANSITION.getValue(lastRepositoryChangeType,
				changeType);

		// Fails for any pair of types the transition table does not map.
		CCSMAssert.isNotNull(squashedChangeType, () -> ("Failed to compute the squashed change type for %s. "
				+ "Change type: %s. Last change type: %s.").formatted(uniformPath, changeType, lastRepositoryChangeType));

		lastOperationForPath.put(uniformPath, new UniformPathChange(newContent, squashedChangeType));
		existingPaths.add(uniformPath);
	}

	void reportDelete(UniformPath uniformPath) {
		ERepositoryChangeType squashedChangeType = CHANGE_TYPE_TRANSITION
				.getValue(getLastRepositoryChangeType(uniformPath), ERepositoryChangeType.DELETE);
		// NIL means this delete cancelled an earlier ADD, so the path disappears from the result.
		if (squashedChangeType == NIL) {
			lastOperationForPath.remove(uniformPath);
		} else {
			// Deletes carry null content, so getContent of this change is empty.
			lastOperationForPath.put(uniformPath, new UniformPathChange(null, squashedChangeType));
		}
		existingPaths.remove(uniformPath);
	}

	private ERepositoryChangeType getChangeType(UniformPath uniformPath) {
		if (existingPaths.contains(uniformPath)) {
			return ERepositoryChangeType.EDIT;
		} else {
			return ERepositoryChangeType.ADD;
		}
	}

	private ERepositoryChangeType getLastRepositoryChangeType(UniformPath uniformPath) {
		return Optional.ofNullable(lastOperationForPath.get(uniformPath))
				.map(UniformPathChange::getRepositoryChangeType).orElse(NIL);
	}

	Map<UniformPath, UniformPathChange> getOperationsByPath() {
		return CollectionUtils.asUnmodifiable(lastOperationForPath);
	}

	/**
	 * Net change for one path; content is present for ADD and EDIT results and null for DELETE.
	 */
	static class UniformPathChange {
		private final String content;

		private final ERepositoryChangeType repositoryChangeType;

		private UniformPathChange(String content, ERepositoryChangeType repositoryChangeType) {
			this.content = content;
			this.repositoryChangeType = repositoryChangeType;
		}

		Optional<String> getContent() {
			return Optional.ofNullable(content);
		}

		ERepositoryChangeType getRepositoryChangeType() {
			return repositoryChangeType;
		}
	}
}
