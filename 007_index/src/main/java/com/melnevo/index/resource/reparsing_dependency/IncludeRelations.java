package com.melnevo.index.resource.reparsing_dependency;

import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jetbrains.annotations.TestOnly;

/**
 * Collector for transitive include relations between all uniform paths. The relations first need to be set for each
 * uniform path using {@link #setIncludes(String, Collection)}. Afterward, the transitive information can be propagated
 * using {@link #propagateIncludeRelation(String, String)}. The algorithmic complexity of the collector is `|V|*|V|`.
 */
public class IncludeRelations {

	/**
	 * The root uniform paths need to be passed to {@link #IncludeRelations(List)}.
	 * Each of the uniform paths is assigned to its position in the list that was passed. When getting transitive
	 * relations between a set of uniform paths, the {@link #includeRelations} bit set of the other uniform path is
	 * checked for the bits of the currently relevant uniform paths. This Map is needed to set these bits in the first
	 * place without having to do more string lookups.
	 */
	private final Map<String, Integer> rootUniformPathPositions;
	// This stores the set of uniform paths that the path which is used as the key includes.
	// The BitSet has a bit at each position that is the same as the index in the list that's passed to the constructor.
	// If a path is included by the key of the BitSet, that bit is one, else it is zero. This allows us to efficiently
	// store each
	// transitive and direct information about includes.
	private final Map<String, BitSet> includeRelations = new HashMap<>();

	/**
	 * Positions follow list order, so bit i always stands for rootUniformPaths.get(i). A path
	 * listed twice keeps only its last index.
	 */
	IncludeRelations(List<String> rootUniformPaths) {
		rootUniformPathPositions = new HashMap<>(rootUniformPaths.size());
		for (int i = 0; i < rootUniformPaths.size(); i++) {
			rootUniformPathPositions.put(rootUniformPaths.get(i), i);
		}
	}

	/**
	 * Propagates the transitive includes of {@code includedUniformPath} to the transitive includes of
	 * {@code includingUniformPath}.
	 * Also, this method returns <code>true</code> if the propagation resulted in {@code includingUniformPath}
	 * now transitively including any root path it did not include before.
	 *
	 * @param includedUniformPath  the uniform path that is included from {@code includingUniformPath}.
	 * @param includingUniformPath the uniform path that we are interested in the include relations of.
	 * After the call, every root path that is included (directly or transitively) by {@code includedUniformPath}
	 * is also transitively included by {@code includingUniformPath}.
	 */
	public boolean propagateIncludeRelation(String includedUniformPath, String includingUniformPath) {
		// A path with no entry has no known transitive includes, so propagating it can change
		// nothing and reports false.
		BitSet transitiveIncludesInIncludedFile = includeRelations.get(includedUniformPath);
		if (transitiveIncludesInIncludedFile == null) {
			return false;
		}
		BitSet transitiveIncludesInIncludingFile = includeRelations.get(includingUniformPath);
		boolean newInformationAdded;
		// A fresh entry counts as new information even if the included set is empty, so the
		// traversal still continues from this path.
		if (transitiveIncludesInIncludingFile == null) {
			transitiveIncludesInIncludingFile = new BitSet(rootUniformPathPositions.size());
			includeRelations.put(includingUniformPath, transitiveIncludesInIncludingFile);
			newInformationAdded = true;
		} else {
			// The check must run before the or() below, because afterwards the including set
			// already holds every bit and nothing would look new.
			newInformationAdded = containsNewInformation(transitiveIncludesInIncludedFile,
					transitiveIncludesInIncludingFile);
		}
		// Propagate the transitive includes of the included file as transitive includes of the including file.
		transitiveIncludesInIncludingFile.or(transitiveIncludesInIncludedFile);
		return newInformationAdded;
	}

	/**
	 * Records that each path in {@code includingUniformPath} includes {@code includedUniformPath}, i.e. sets the bit
	 * of {@code includedUniformPath} for each of them. {@code includedUniformPath} must be one of the root paths
	 * passed to the constructor.
	 * @param includedUniformPath A root uniform path which is part of the dependency tree.
	 * @param includingUniformPath The uniform paths that include {@code includedUniformPath}.
	 */
	public void setIncludes(String includedUniformPath, Collection<String> includingUniformPath) {
		// If the path is not a root, this is null and set() fails on unboxing when the collection
		// is non-empty.
		Integer includedNameIndex = rootUniformPathPositions.get(includedUniformPath);
		for (String includingName : includingUniformPath) {
			includeRelations.computeIfAbsent(includingName, k -> new BitSet(rootUniformPathPositions.size()))
					.set(includedNameIndex);
		}
	}

	/**
	 * Reports true as soon as one bit is set in newBitSet but clear in previousBitSet. For example
	 * {0,2} against {0} is true, and {0} against {0,2} is false.
	 */
	private static boolean containsNewInformation(BitSet newBitSet, BitSet previousBitSet) {
		// size() is the allocated capacity, not the highest set bit. Every set here is created
		// with the root count, but growth beyond that capacity would change size() and trip this
		// assert.
		CCSMAssert.isTrue(newBitSet.size() == previousBitSet.size(),
				() -> "Bitsets must have the same size. "
						+ "Sizes were " + newBitSet.size() + " and " + previousBitSet.size() + " respectively.");

		for (int i = 0; i < previousBitSet.size(); i++) {
			if (!previousBitSet.get(i) && newBitSet.get(i)) {
				return true;
			}
		}

		return false;
	}

	@TestOnly
	public Map<String, BitSet> getIncludeRelations() {
		return includeRelations;
	}

	public Set<String> getIncludingUniformPaths() {
		return includeRelations.keySet();
	}

	/**
	 * Removes only the key's own entry. Bits that other paths gained from it through propagation
	 * stay set.
	 */
	public void remove(String includingUniformPath) {
		includeRelations.remove(includingUniformPath);
	}

	public void removeIf(Predicate<String> uniformPathPredicate) {
		includeRelations.keySet().removeIf(uniformPathPredicate);
	}

	/**
	 * Drops the given paths as including paths. Roots among them keep their bit positions, so
	 * other paths still report including them.
	 */
	public void removeAll(List<String> includingUniformPaths) {
		CollectionUtils.removeAll(includeRelations.keySet(), includingUniformPaths);
	}

	/**
	 * Every root path passed here must be known to the constructor. An empty subset yields an
	 * empty result, because no bit set intersects an empty one.
	 */
	public Set<String> getPathsTransitivelyIncludingAnyOf(List<String> rootPathsSubset) {
		BitSet rootPathsSubsetTreeBitSet = new BitSet(rootUniformPathPositions.size());
		for (String rootPath : rootPathsSubset) {
			Integer position = rootUniformPathPositions.get(rootPath);
			if (position == null) {
				throw new IllegalArgumentException("Root path " + rootPath + " is not known!");
			}
			rootPathsSubsetTreeBitSet.set(position);
		}
		Set<String> result = new HashSet<>();
		for (Map.Entry<String, BitSet> entry : includeRelations.entrySet()) {
			String includingPath = entry.getKey();
			BitSet transitiveIncludes = entry.getValue();
			if (transitiveIncludes.intersects(rootPathsSubsetTreeBitSet)) {
				result.add(includingPath);
			}
		}
		return result;
	}
}
