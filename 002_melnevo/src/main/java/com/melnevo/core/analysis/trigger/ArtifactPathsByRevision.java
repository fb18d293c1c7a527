package com.melnevo.core.analysis.trigger;

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.jspecify.annotations.NullMarked;

/**
 * Collects artifact paths keyed by revision.
 */
@NullMarked
public class ArtifactPathsByRevision {

	/**
	 * Paths are kept in sets per revision, so adding the same path twice for one revision has no
	 * effect.
	 */
	private final SetMap<String, String> pathsByRevision = new SetMap<>();

	/** Records an artifact path as changed in the given revision. */
	public void add(String revision, String artifactPath) {
		pathsByRevision.add(revision, artifactPath);
	}

	/** Returns the revisions that have artifact paths registered. */
	public UnmodifiableSet<String> getRevisions() {
		return pathsByRevision.getKeys();
	}

	/** Returns the artifact paths registered for the given revision. */
	public UnmodifiableSet<String> getPathsForRevision(String revision) {
		// An unknown revision yields an empty set rather than null, so callers need no null check.
		return CollectionUtils.asUnmodifiable((Set<String>) pathsByRevision.getCollectionOrEmpty(revision));
	}

	/** Returns true if no artifact paths have been registered. */
	public boolean isEmpty() {
		// True exactly when add was never called, since entries are only ever added.
		return pathsByRevision.isEmpty();
	}
}
