/*
 * Keeps, for each term, a counter of the paths it occurs in and how often, storing paths as
 * abbreviations produced by the store's abbreviator. Two SimpleCrudIndex views share the store and
 * the Term key serializer: one converts paths to and from abbreviations, the other keeps the raw
 * abbreviations. Writes and full reads of UniformPath counters go through the first view, while
 * updateWith reads and writes through the abbreviation view, so old entries are never turned back
 * into paths and the new paths of a delta are abbreviated in a single batch.
 */
package com.melnevo.index.tests.information_retrieval;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.tests.information_retrieval.data.Term;

import java.util.HashMap;
import java.util.LinkedHashSet;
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
import org.solmerio.engine.persistence.store.capability.IAbbreviationStoreCapability;
import org.solmerio.engine.persistence.store.util.IStorageAbbreviator;
import org.solmerio.engine.persistence.store.util.StorageAbbreviation;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jspecify.annotations.Nullable;

/**
 * In this index, term frequency in paths is stored. Paths are abbreviated in
 * this index.
 */
@Index(name = TermPathFrequencyIndex.INDEX_NAME, options = {
		EStorageOption.COMPRESSED, EStorageOption.BRANCHED, EStorageOption.ABBREVIATE_STRINGS
})
public class TermPathFrequencyIndex extends IndexBase implements IProjectIndex, IAbbreviationStoreCapability {

	/** Name of the index */
	public static final String INDEX_NAME = "term-path-frequency-index";

	// View whose values are converted from UniformPath counters to abbreviation lists on write and
	// back on read; used by put, getNumberOfPathsIncludingTerms and getAll.
	private final SimpleCrudIndex<Term, CounterSet<UniformPath>> delegateIndex;
	// Same store and key serializer as delegateIndex; its values are abbreviation lists too,
	// passed through without conversion, so updateWith can change entries without unabbreviating
	// them.
	private final SimpleCrudIndex<Term, CounterSet<StorageAbbreviation>> delegateIndexWithPathIds;
	private final IStorageAbbreviator storageAbbreviator;

	/** Constructor */
	public TermPathFrequencyIndex(IStore store) {
		super(store);
		// orElseThrow makes construction fail when the store has no abbreviation capability.
		this.storageAbbreviator = this.store.getCapability(IAbbreviationStoreCapability.class).orElseThrow()
				.abbreviator();

		// Abbreviates or unabbreviates a whole list of paths per call, so each counter costs one
		// abbreviator round trip rather than one per path.
		CounterSetSerializer<UniformPath> counterSetSerializer = new CounterSetSerializer<>(
				paths -> abbreviateUniformPaths((List<UniformPath>) paths),
				pathIds -> unabbreviateUniformPaths((List<StorageAbbreviation>) pathIds));

		this.delegateIndex = new SimpleCrudIndex<>(this.store, new Term.Serializer(), counterSetSerializer);

		// Identity conversions, since the values are already abbreviations.
		CounterSetSerializer<StorageAbbreviation> pathIdSerializer = new CounterSetSerializer<>(ids -> (List<StorageAbbreviation>) ids, ids -> (List<StorageAbbreviation>) ids);
		this.delegateIndexWithPathIds = new SimpleCrudIndex<>(this.store, new Term.Serializer(), pathIdSerializer);
	}

	// The result is positional: element i is the abbreviation of paths.get(i), which
	// abbreviateDistinctDeltaPaths relies on.
	private List<StorageAbbreviation> abbreviateUniformPaths(List<UniformPath> paths) throws StorageException {
		return this.storageAbbreviator.abbreviateAll(UniformPathCompatibilityUtil.asUniformPathStrings(paths));
	}

	private List<UniformPath> unabbreviateUniformPaths(List<StorageAbbreviation> pathIds) throws StorageException {
		return UniformPathCompatibilityUtil.convertCollection(this.storageAbbreviator.unabbreviateAll(pathIds));
	}

	/** Puts (or overwrites) an entry for a term. */
	@VisibleForTesting
	public void put(Term term, CounterSet<UniformPath> pathsWithFrequencyOfTerm) throws StorageException {
		this.delegateIndex.put(term, pathsWithFrequencyOfTerm);
	}

	/**
	 * Returns a {@link CounterSet} containing the total number of paths (=documents
	 * herein), in which a certain term occurs. Only the paths
	 * specified in the second parameter will be considered, if they are not null.
	 */
	public CounterSet<Term> getNumberOfPathsIncludingTerms(Set<Term> termSet,
													@Nullable Set<UniformPath> withIntersectionToPaths)
			throws StorageException {
		// A fixed list order lets the positional result of the batch read below be matched to
		// terms by index.
		List<Term> terms = List.copyOf(termSet);
		// One batch read; element i is null when terms.get(i) has no entry.
		List<@Nullable CounterSet<UniformPath>> frequencyOfTermsInPaths = this.delegateIndex.get(terms);
		CounterSet<Term> result = CounterSet.withExpectedSize(terms.size());
		for (int i = 0; i < terms.size(); i++) {
			Term term = terms.get(i);
			CounterSet<UniformPath> frequencyOfTermInPaths = frequencyOfTermsInPaths.get(i);
			// Terms with no entry or no paths are skipped, so they are never incremented in the
			// result.
			if (frequencyOfTermInPaths == null || frequencyOfTermInPaths.isEmpty()) {
				continue;
			}
			if (withIntersectionToPaths != null) {
				// Keeps only paths in the given set, so the count below covers just that
				// intersection.
				frequencyOfTermInPaths.removeIf(((path, count) -> !withIntersectionToPaths.contains(path)));
			}
			// Counts distinct paths, not occurrences: a counter {a:3, b:1} adds 2 for the term.
			result.inc(term, frequencyOfTermInPaths.getKeys().size());
		}
		return result;
	}

	/** Updates each one of the entries in the index with the given deltas. */
	public void updateWith(Map<Term, CounterSet<UniformPath>> termPathDeltas) throws StorageException {
		List<Term> termsToUpdate = List.copyOf(termPathDeltas.keySet());
		Map<UniformPath, StorageAbbreviation> deltaPathIds = abbreviateDistinctDeltaPaths(termPathDeltas);
		// Looks up the current entries of all delta terms in one call through the abbreviation
		// view.
		Map<Term, @Nullable CounterSet<StorageAbbreviation>> oldFrequenciesInPaths = this.delegateIndexWithPathIds.getValuesByKeys(termsToUpdate);
		PairList<Term, CounterSet<StorageAbbreviation>> termsWithNewFrequencies = new PairList<>(oldFrequenciesInPaths.size());

		for (var oldFrequency : oldFrequenciesInPaths.entrySet()) {
			Term term = oldFrequency.getKey();
			CounterSet<UniformPath> termDelta = termPathDeltas.get(term);
			CounterSet<StorageAbbreviation> newPathTermCount = oldFrequency.getValue();

			// A term without a stored entry starts from an empty counter sized for its delta.
			if (newPathTermCount == null) {
				newPathTermCount = CounterSet.withExpectedSize(termDelta.getKeys().size());
			}

			for (var deltaEntry : termDelta) {
				StorageAbbreviation pathId = deltaPathIds.get(deltaEntry.getFirst());
				// Adds the delta to the stored count for the path, e.g. a stored 3 and a delta of
				// 2 give 5.
				newPathTermCount.inc(pathId, deltaEntry.getSecond());
			}
			termsWithNewFrequencies.add(term, newPathTermCount);
		}
		// All updated terms are written in a single batch put.
		this.delegateIndexWithPathIds.put(termsWithNewFrequencies);
	}

	private Map<UniformPath, StorageAbbreviation> abbreviateDistinctDeltaPaths(Map<Term, CounterSet<UniformPath>> termPathDeltas)
			throws StorageException {
		// Collects each path once even when several terms share it, in first-seen order.
		Set<UniformPath> distinctPaths = new LinkedHashSet<>();
		for (var delta : termPathDeltas.values()) {
			distinctPaths.addAll(delta.getKeys());
		}
		List<UniformPath> paths = List.copyOf(distinctPaths);
		// One abbreviator call for every path in the update; ids.get(i) belongs to paths.get(i).
		List<StorageAbbreviation> ids = abbreviateUniformPaths(paths);
		Map<UniformPath, StorageAbbreviation> pathToId = HashMap.newHashMap(paths.size());
		for (int i = 0; i < paths.size(); i++) {
			pathToId.put(paths.get(i), ids.get(i));
		}
		return pathToId;
	}

	/** Returns all entries of this index. */
	@VisibleForTesting
	public Map<Term, CounterSet<UniformPath>> getAll() throws StorageException {
		// Read through the path view, so keys of the returned counters are UniformPaths again.
		return this.delegateIndex.getEntries().toMap();
	}

	@Override
	public IStorageAbbreviator abbreviator() {
		return storageAbbreviator;
	}
}
