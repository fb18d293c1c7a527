/*
 * Persists, per uniform path, the string literal sequences found in that path and, separately, the
 * substring clone classes that path contains, so callers can find every path that shares a clone
 * class with given paths. Literal sequences are stored under the plain path without their path
 * field, which is restored from the key when loading. Clone classes are keyed by the store
 * abbreviator's integer for the path, and their component name and cloned text are also replaced
 * by abbreviator integers, so inputs and outputs pass through abbreviate and unabbreviate at each
 * query.
 */
package com.melnevo.index.binary_size.common_substrings;

import com.melnevo.index.binary_size.common_substrings.StringLiteralSequence.StringLiteralPositioningInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.index.BidirectionalListIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Stores all string literals per path and allows listing paths that have string
 * literals that share clones between paths.
 */
@Index(name = StringLiteralSubstringCloneIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED,
		EStorageOption.ABBREVIATE_STRINGS }, valueClasses = {})
public class StringLiteralSubstringCloneIndex extends IndexBase implements IProjectIndex {

	/** The index name. */
	public static final String INDEX_NAME = "cpp-string-literals";

	/**
	 * Bidirectional index from (abbreviated) uniform paths to the clone classes
	 * found in them. This allows reverse querying of all paths that share clone
	 * classes with given paths.
	 */
	private final BidirectionalListIndex<Integer, AbbreviatedSubstringLiteralCloneClass> cloneClassesIndex;

	/** All string literals found in a path */
	private final ValueIndex<ArrayList<AbbreviatedStringLiteralSequence>> stringLiteralIndex;

	// Both sub-indexes sit on their own named partition of the same store, so the literal values
	// and the clone-class mapping are kept apart.
	public StringLiteralSubstringCloneIndex(IStore store) {
		super(store, true);
		stringLiteralIndex = ValueIndex.forSerializable(new DelegatingPartitionStore(store, "string-literals"));
		cloneClassesIndex = new BidirectionalListIndex<>(new DelegatingPartitionStore(store, "clone-classes"));
	}

	/**
	 * Store all string literals for the given list of changed paths.
	 */
	public void storeStringLiteralsForUniformPaths(Map<String, List<StringLiteralSequence>> literals)
			throws StorageException {
		// Gathers all paths first and writes them in one setValues call; an empty map leads to a
		// call with an empty pair list.
		PairList<String, ArrayList<AbbreviatedStringLiteralSequence>> abbreviated = new PairList<>();
		for (Map.Entry<String, List<StringLiteralSequence>> entry : literals.entrySet()) {
			String uniformPath = entry.getKey();
			List<StringLiteralSequence> literalsInPath = entry.getValue();
			abbreviated.add(uniformPath, abbreviateLiteralSequences(literalsInPath));
		}
		stringLiteralIndex.setValues(abbreviated);
	}

	/** Loads all stored string literals. */
	public PairList<String, List<StringLiteralSequence>> loadStoredStringLiterals() throws StorageException {
		PairList<String, List<StringLiteralSequence>> unabbreviated = new PairList<>();
		for (Pair<String, ArrayList<AbbreviatedStringLiteralSequence>> pair : stringLiteralIndex.getAllEntries()) {
			String uniformPath = pair.getFirst();
			ArrayList<AbbreviatedStringLiteralSequence> literalsInPath = pair.getSecond();
			// The key is the plain uniform path, which is passed back in to rebuild each
			// sequence's uniformPath field.
			unabbreviated.add(uniformPath, unabbreviateLiteralSequences(uniformPath, literalsInPath));
		}
		return unabbreviated;
	}

	/** Removes all literals of the given paths from the index. */
	public void removeStringLiteralsForUniformPaths(List<String> uniformPaths) throws StorageException {
		// Only the literal values are removed; clone classes for these paths are dropped
		// separately through updateCloneClasses.
		stringLiteralIndex.removeValues(uniformPaths);
	}

	/** Updates the index with new clone data. */
	public void updateCloneClasses(Map<String, ArrayList<SubstringLiteralCloneClass>> updatedCloneClasses,
			List<String> deletedPaths) throws StorageException {
		// Deleted paths go through the same abbreviator as the map keys, so they match the integer
		// keys the bidirectional index holds.
		cloneClassesIndex.updateValues(abbreviateCloneClasses(updatedCloneClasses), abbreviateStrings(deletedPaths));
	}

	/** Retrieve a list of paths that share clone classes with the given paths. */
	public List<String> getPathsThatShareCloneClassesWithPaths(List<String> inputPaths) throws StorageException {
		// Input paths are turned into their abbreviator integers and matched against the stored
		// values, and the matching integer keys are turned back into path strings.
		Set<Integer> abbreviatedKeys = cloneClassesIndex
				.getKeysThatShareValuesWith(abbreviateStrings(inputPaths));
		return unAbbreviateStrings(new ArrayList<>(abbreviatedKeys));
	}

	private List<Integer> abbreviateStrings(List<String> strings) throws StorageException {
		return store.getAbbreviator().abbreviate(strings);
	}

	private List<String> unAbbreviateStrings(List<Integer> abbreviatedStrings) throws StorageException {
		return store.getAbbreviator().unabbreviate(abbreviatedStrings);
	}

	// Builds a new map from each abbreviated path to a list of clone classes whose two string
	// fields are abbreviated. For example, a path with two clone classes yields one integer key
	// and two integer pairs, kept in input order.
	private Map<Integer, ArrayList<AbbreviatedSubstringLiteralCloneClass>> abbreviateCloneClasses(
			Map<String, ArrayList<SubstringLiteralCloneClass>> cloneClasses) throws StorageException {
		StorageStringAbbreviator abbreviator = store.getAbbreviator();
		Map<Integer, ArrayList<AbbreviatedSubstringLiteralCloneClass>> abbreviatedCloneClasses = new HashMap<>(
				cloneClasses.size());
		for (Map.Entry<String, ArrayList<SubstringLiteralCloneClass>> entry : cloneClasses.entrySet()) {
			String uniformPath = entry.getKey();
			ArrayList<SubstringLiteralCloneClass> cloneClassList = entry.getValue();
			ArrayList<AbbreviatedSubstringLiteralCloneClass> abbreviatedCloneClassList = new ArrayList<>(
					cloneClassList.size());
			for (SubstringLiteralCloneClass cloneClass : cloneClassList) {
				Integer abbreviatedComponentName = abbreviator.abbreviate(cloneClass.architectureComponent());
				Integer abbreviatedClonedText = abbreviator.abbreviate(cloneClass.clonedText());

				abbreviatedCloneClassList
						.add(new AbbreviatedSubstringLiteralCloneClass(abbreviatedComponentName, abbreviatedClonedText));
			}
			abbreviatedCloneClasses.put(abbreviator.abbreviate(uniformPath), abbreviatedCloneClassList);
		}

		return abbreviatedCloneClasses;
	}

	// No abbreviator is used here: abbreviating a sequence only leaves out its uniformPath, since
	// the path is already the index key.
	private static ArrayList<AbbreviatedStringLiteralSequence> abbreviateLiteralSequences(
			List<StringLiteralSequence> literalsInPath) {
		ArrayList<AbbreviatedStringLiteralSequence> abbreviatedSequences = new ArrayList<>();

		for (StringLiteralSequence sequence : literalsInPath) {
			abbreviatedSequences.add(new AbbreviatedStringLiteralSequence(sequence.literalText,
					sequence.positioningInfos));
		}

		return abbreviatedSequences;
	}

	// Inverse of abbreviateLiteralSequences, attaching the given key path to every stored
	// sequence.
	private static List<StringLiteralSequence> unabbreviateLiteralSequences(String uniformPath,
			ArrayList<AbbreviatedStringLiteralSequence> literalsInPath) {
		List<StringLiteralSequence> unAbbreviatedSequences = new ArrayList<>();

		for (AbbreviatedStringLiteralSequence sequence : literalsInPath) {
			unAbbreviatedSequences.add(
					new StringLiteralSequence(sequence.literalText, uniformPath, sequence.positioningInfos));
		}

		return unAbbreviatedSequences;
	}

	/** Abbreviated StringLiteralSequence */
	@IndexValueClass
	private record AbbreviatedStringLiteralSequence(String literalText, StringLiteralPositioningInfo[] positioningInfos)
			implements Serializable {

		private static final long serialVersionUID = 1L;
	}

	// Clone class as stored in the bidirectional index, holding abbreviator integers for its
	// architecture component and cloned text instead of the strings.
	@IndexValueClass
	private record AbbreviatedSubstringLiteralCloneClass(Integer abbreviatedArchitectureComponent,
			Integer abbreviatedClonedText)
			implements Serializable, Comparable<AbbreviatedSubstringLiteralCloneClass> {
		private static final long serialVersionUID = 1L;

		/**
		 * Orders by component integer first and cloned-text integer second. For example, (3, 9)
		 * against (3, 4) ties on 3 and returns a positive value from 9 versus 4, while equal pairs
		 * give zero. The order follows the abbreviation integers, not the strings' alphabetical
		 * order.
		 */
		@Override
		public int compareTo(@NonNull AbbreviatedSubstringLiteralCloneClass o) {
			int compare = abbreviatedArchitectureComponent.compareTo(o.abbreviatedArchitectureComponent);
			if (compare != 0) {
				return compare;
			}
			return abbreviatedClonedText.compareTo(o.abbreviatedClonedText);
		}
	}

}
