package com.melnevo.index.tests.information_retrieval;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.tests.information_retrieval.data.Term;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.collections.CounterSetSerializer;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jspecify.annotations.Nullable;

/**
 * Index that represents a mapping of dictionary terms to path frequency. For each term it stores a {@link CounterSet}
 * relating each uniform path that contains the specific term to the frequency of the term in the path.
 */
@Index(name = TermPathFrequencyIndex.INDEX_NAME, options = {
		EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED,
		EStorageOption.ABBREVIATE_STRINGS
})
public class TermPathFrequencyIndex extends IndexBase implements IProjectIndex {

	public static final String INDEX_NAME = "term-path-frequency-index";
    private final SimpleCrudIndex<Term, CounterSet<UniformPath>> delegateIndex;

	public TermPathFrequencyIndex(IStore store) {
		super(store);
        CounterSetSerializer<UniformPath> counterSetSerializer = new CounterSetSerializer<>(
				paths -> abbreviateUniformPaths((List<UniformPath>) paths),
				ids -> unabbreviateUniformPaths((List<Integer>) ids));
		delegateIndex = new SimpleCrudIndex<>(store, new Term.Serializer(), counterSetSerializer);
	}

	// Paths are stored as abbreviated string ids, the inverse of unabbreviateUniformPaths below.
	private List<Integer> abbreviateUniformPaths(List<UniformPath> paths) throws StorageException {
		return store.getAbbreviator().abbreviate(UniformPathCompatibilityUtil.asUniformPathStrings(paths));
	}

	private List<UniformPath> unabbreviateUniformPaths(List<Integer> pathIds) throws StorageException {
		return UniformPathCompatibilityUtil.convertCollection(store.getAbbreviator().unabbreviate(pathIds));
	}

	/**
	 * Stores a given {@link CounterSet} relating each uniform path that contains the specific term to the frequency of
	 * the term in the path.
	 */
	@VisibleForTesting
	public void put(Term term, CounterSet<UniformPath> pathsWithFrequencyOfTerm) throws StorageException {
		delegateIndex.put(term, pathsWithFrequencyOfTerm);
	}

	/**
	 * For each given term it returns the number of uniform paths in which it is contained. If
	 * {@code withIntersectionToPaths} is not {@code null}, it only counts the paths containing the term that are also
	 * contained in {@code withIntersectionToPaths}. Entries in the return map with zero values are possible.
	 */
	public CounterSet<Term> getNumberOfPathsIncludingTerms(
			Set<Term> termSet,
			@Nullable Set<UniformPath> withIntersectionToPaths) throws StorageException {
		CounterSet<Term> result = new CounterSet<>();
		List<Term> terms = List.copyOf(termSet);
		List<@Nullable CounterSet<UniformPath>> frequencyOfTermsInPaths = delegateIndex.get(terms);
		for (int i = 0; i < terms.size(); i++) {
			Term term = terms.get(i);
			@Nullable CounterSet<UniformPath> frequencyOfTermInPaths = frequencyOfTermsInPaths.get(i);
			// Terms with no entry or an empty set are left out of the result entirely, while a
			// term whose paths all fall outside the filter still gets a zero entry.
			if (frequencyOfTermInPaths != null && !frequencyOfTermInPaths.isEmpty()) {
				if (withIntersectionToPaths != null) {
					// remove keys that are conflicting
					// no counter set update is necessary, as it is not sent back to the index
					frequencyOfTermInPaths.removeIf((path, count) -> !withIntersectionToPaths.contains(path));
				}
				// The number of distinct paths is counted, not the summed frequencies, so a term
				// appearing 5 times in one path counts as 1.
				result.inc(term, frequencyOfTermInPaths.getKeys().size());
			}
		}
		return result;
	}

	/** Updates the stored mappings based on the provided {@link Map} containing a delta Term-Path in mapping. */
	public void updateWith(Map<Term, CounterSet<UniformPath>> termPathDeltas) throws StorageException {
		List<Term> termsToUpdate = List.copyOf(termPathDeltas.keySet());
		// Every requested term appears as a map key, with a null value when nothing is stored yet,
		// so the loop visits each delta term.
		Map<Term, @Nullable CounterSet<UniformPath>> oldFrequenciesInPaths = delegateIndex.getValuesByKeys(termsToUpdate);
		PairList<Term, CounterSet<UniformPath>> termsWithNewFrequencies = new PairList<>();
		for (var oldFrequency : oldFrequenciesInPaths.entrySet()) {
			Term term = oldFrequency.getKey();
			CounterSet<UniformPath> termDelta = termPathDeltas.get(term);
			CounterSet<UniformPath> newPathTermCount = new CounterSet<>();
			if (oldFrequency.getValue() != null) {
				newPathTermCount.add(oldFrequency.getValue());
			}
			// Delta counts may be negative; a path whose old count 3 meets a delta of -3 reaches
			// 0. Whether the counter set drops zero entries decides if such paths vanish.
			for (var deltaEntry : termDelta) {
				newPathTermCount.inc(deltaEntry.getFirst(), deltaEntry.getSecond());
			}
			termsWithNewFrequencies.add(term, newPathTermCount);
		}
		// Each updated term's whole set is rewritten in one batch put, replacing the old value.
		delegateIndex.put(termsWithNewFrequencies);
	}

	/** Returns all stored mappings. */
	@VisibleForTesting
	public Map<Term, CounterSet<UniformPath>> getAll() throws StorageException {
		return delegateIndex.getEntries().toMap();
	}

	/** Returns the abbreviator of the store, which maps the ids of {@link Term terms} back to their strings. */
	public StorageStringAbbreviator abbreviator() {
		return store.getAbbreviator();
	}
}
