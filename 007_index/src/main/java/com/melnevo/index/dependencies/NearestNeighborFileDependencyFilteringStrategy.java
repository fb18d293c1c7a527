package com.melnevo.index.dependencies;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jetbrains.annotations.VisibleForTesting;

/** A filtering strategy always selecting the "nearest" file. */
public class NearestNeighborFileDependencyFilteringStrategy implements IFileDependencyFilteringStrategy {

	@Override
	public Collection<String> filterDependencies(String uniformPath, Collection<String> uniformPaths, TypeLookupEnvironmentFactory typeLookupEnvironmentFactory) {
		// No candidates yields an empty result instead of failing the assertion in getNearestPath.
		if (uniformPaths.isEmpty()) {
			return Collections.emptyList();
		}

		// Always at most one path remains, even when several are equally near.
		return Collections.singleton(getNearestPath(uniformPath, uniformPaths));
	}

	/**
	 * Returns the most likely path out of the given one for the given uniform
	 * path.
	 */
	public static String getNearestPath(String uniformPath, Collection<String> paths) {
		// Callers must pass at least one path.
		CCSMAssert.isFalse(paths.isEmpty(), "Paths must not be empty");
		// An exact match always wins over any other candidate.
		if (paths.contains(uniformPath)) {
			return uniformPath;
		}

		if (paths.size() == 1) {
			return CollectionUtils.getAny(paths);
		}

		// Fewer steps between the paths is nearer.
		Comparator<String> distanceComparator = Comparator.comparingInt(path -> getDistance(uniformPath, path));

		// Reversed so that a longer shared prefix sorts first on equal distance.
		Comparator<String> commonPrefixComparator = Comparator
				.<String> comparingInt(path -> getCommonPrefixLength(uniformPath, path)).reversed();

		// If the distance comparator is not sufficient, use the comparator preferring
		// more shared path elements.
		Comparator<String> nearestNeighborComparator = distanceComparator.thenComparing(commonPrefixComparator);

		// Sorting first makes ties deterministic: min keeps the first of equal elements, i.e. the
		// lexicographically smallest path.
		return paths.stream().sorted().min(nearestNeighborComparator).orElseThrow(IllegalArgumentException::new);
	}

	/**
	 * Calculates the distance between two uniform paths, defined as the number of
	 * steps from one path to the other. E.g. {@code com.foo.Quux} has a distance of
	 * zero to itself, and a distance of 2 to {@code com.bar}.
	 */
	@VisibleForTesting
	public static int getDistance(String uniformPath1, String uniformPath2) {
		// Distance counts the segments outside the common prefix on both sides.
		String[] parts1 = UniformPathUtils.splitPath(uniformPath1);
		String[] parts2 = UniformPathUtils.splitPath(uniformPath2);
		int common = getCommonPrefixLength(uniformPath1, uniformPath2);
		// E.g. "a/b/C" and "a/d" share one segment: 3 + 2 - 2 = 3.
		return parts1.length + parts2.length - 2 * common;
	}

	/**
	 * Returns how much the two uniform paths share the same prefix. This is a
	 * simpler measure that corresponds to {@code distance / 2} of two paths that
	 * share a common prefix.
	 */
	@VisibleForTesting
	public static int getCommonPrefixLength(String uniformPath1, String uniformPath2) {
		String[] parts1 = UniformPathUtils.splitPath(uniformPath1);
		String[] parts2 = UniformPathUtils.splitPath(uniformPath2);
		// Counts equal leading segments, stopping at the first difference; "a/b/C" and "a/d" give
		// 1.
		int common = 0;
		for (int i = 0; i < parts1.length && i < parts2.length; i++) {
			if (parts1[i].equals(parts2[i])) {
				common++;
			} else {
				break;
			}
		}
		return common;
	}
}
