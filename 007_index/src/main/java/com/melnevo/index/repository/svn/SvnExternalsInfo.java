package com.melnevo.index.repository.svn;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableCollection;

/**
 * Tracks the current external targets of a repository by their local path. The
 * values can be updated from the external changes recorded in changelist entries.
 */
public class SvnExternalsInfo implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/** Revision value used if no revision is set. */
	public static final long NO_REVISION = 0;

	/** Map from path to target. */
	private final Map<String, SvnExternalTarget> pathToTarget = new HashMap<>();

	/**
	 * Creates an empty object.
	 */
	public SvnExternalsInfo() {
	}

	/**
	 * Creates the info with definitions loaded from initial list.
	 */
	public SvnExternalsInfo(List<SvnExternalTarget> targets) {
		addTargets(targets);
	}

	/**
	 * Adds the target to the internal map and checks that no target with the same local path was added before.
	 */
	public void addTarget(SvnExternalTarget target) {
		String localPath = target.getLocalPath();
		// Duplicate local paths fail the assertion instead of silently overwriting the existing
		// target.
		CCSMAssert.isFalse(pathToTarget.containsKey(localPath), "Duplicate local path: " + localPath);
		pathToTarget.put(localPath, target);
	}

	/** Adds a collection of targets to this. */
	public void addTargets(Collection<SvnExternalTarget> targets) {
		targets.forEach(this::addTarget);
	}

	/**
	 * Returns all external definitions contained.
	 */
	public UnmodifiableCollection<SvnExternalTarget> getAll() {
		return CollectionUtils.asUnmodifiable(pathToTarget.values());
	}

	/**
	 * Returns all targets grouped by their repository root. Only elements without a fixed revision
	 * are returned.
	 */
	public ListMap<String, SvnExternalTarget> asRootRepoToTargetsWithoutFixedRevisions() {
		ListMap<String, SvnExternalTarget> targets = new ListMap<>();

		for (SvnExternalTarget target : pathToTarget.values()) {
			if (!target.hasFixedRevision()) {
				targets.add(target.getRepositoryRoot(), target);
			}
		}

		return targets;
	}

	/**
	 * Returns the local paths of all external definitions.
	 */
	public List<String> getAllExternalWcPaths() {
		return new ArrayList<>(pathToTarget.keySet());
	}

	/**
	 * Obtains the external element that matches the given working copy path best, i.e. that
	 * has the longest local path that is a prefix of the given path.
	 *
	 * @param srcPath the path (relative to the working copy root) to check for which external element it is contained. This path must be contained within one of the external paths, i.e.
	 * 				  the external path must be a prefix of this path.
	 * @return the external definition that is the longest prefix of the given path.
	 */
	public SvnExternalTarget getBestMatchingTarget(String srcPath) {
		String longestPath = null;
		for (String path : pathToTarget.keySet()) {
			// This is a plain string prefix test, so a target at "ab" also matches path "abc/x".
			// An empty local path matches every path.
			if (srcPath.startsWith(path)) {
				if (longestPath == null || (longestPath.length() < path.length())) {
					longestPath = path;
				}
			}
		}

		// The caller must pass a path inside some external; otherwise the assertion fails.
		CCSMAssert.isNotNull(longestPath, "Expected to find a longest match in any case for path " + srcPath);

		return pathToTarget.get(longestPath);
	}

	/**
	 * Updates the externals based on the information in the changelist entry.
	 *
	 * @return the changed external definitions as pair (old value, new value). If a value was only added,
	 *            the first element will be null, if a value was only removed, the second element
	 *            will be null.
	 */
	public PairList<SvnExternalTarget, SvnExternalTarget> updateFromLogEntry(SvnChangeEntry entry) {
		PairList<SvnExternalTarget, SvnExternalTarget> updated = new PairList<>();

		// Clearings are applied before additions, so a path that is cleared and added again ends
		// up with the added target.
		updateFromClearedPaths(updated, entry.getClearedExternalPaths());

		for (SvnExternalTarget addedTarget : entry.getAddedExternalTargets()) {
			// put replaces the old target, unlike addTarget, which asserts there is no duplicate.
			SvnExternalTarget oldValue = pathToTarget.put(addedTarget.getLocalPath(), addedTarget);

			// Re-adding an identical target is not reported as a change.
			if (!addedTarget.equals(oldValue)) {
				updated.add(oldValue, addedTarget);

				// in case we replaced an existing element, remove the elements nested underneath it
				if (oldValue != null) {
					// Only a replaced target drops the targets nested under it, since those may no
					// longer exist in the new target. A new target keeps any targets nested under
					// it.
					updateFromClearedPaths(updated, CollectionUtils.filterToSet(pathToTarget.keySet(),
							existingPath -> existingPath.startsWith(addedTarget.getLocalPath() + "/")));
				}
			}
		}
		return updated;
	}

	/**
	 * Updates based on external paths that were cleared.
	 *
	 * @param updated
	 *            the update elements are stored into this list.
	 * @param paths
	 *            the paths to clear.
	 */
	private void updateFromClearedPaths(PairList<SvnExternalTarget, SvnExternalTarget> updated,
			Collection<String> paths) {
		for (String path : paths) {
			SvnExternalTarget clearedExternalTarget = pathToTarget.remove(path);
			if (clearedExternalTarget != null) {
				// Paths that were not known are ignored and are not reported.
				updated.add(clearedExternalTarget, null);
			}
		}
	}

}
