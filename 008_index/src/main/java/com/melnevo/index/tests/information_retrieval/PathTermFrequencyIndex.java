package com.melnevo.index.tests.information_retrieval;

import com.melnevo.index.tests.information_retrieval.data.Term;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.UniformPathSerializer;
import org.solmerio.engine.persistence.index.collections.CounterSetSerializer;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IAbbreviationStoreCapability;
import org.solmerio.engine.persistence.store.util.IStorageAbbreviator;
import org.solmerio.engine.persistence.store.util.StorageAbbreviation;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * In this index, abbreviated terms per path are stored. See {@link IAbbreviationStoreCapability}.
 */
@Index(name = PathTermFrequencyIndex.INDEX_NAME, options = {
		EStorageOption.COMPRESSED, EStorageOption.BRANCHED, EStorageOption.ABBREVIATE_STRINGS
})
public class PathTermFrequencyIndex extends IndexBase implements IProjectIndex, IAbbreviationStoreCapability {

	/**
	 * Number of paths processed per batch when calculating the average term
	 * instance count for a given set of paths.
	 */
	private static final int PATH_PROCESSING_BATCH_SIZE = 1000;

	/** Name of this index. */
	public static final String INDEX_NAME = "path-term-frequency-index";

	// Stores per path a counter of abbreviated terms; the values hold term abbreviations, not term
	// strings.
	private final SimpleCrudIndex<UniformPath, CounterSet<Term>> delegateIndex;
	private final UniformPathSerializer keySerializer;

	private final IStorageAbbreviator storageAbbreviator;

	/** Constructor. */
	public PathTermFrequencyIndex(IStore store) throws StorageException {
		super(store);

		// Throws if the store lacks the abbreviation capability, so this index cannot be built on
		// a store without it.
		this.storageAbbreviator = this.store.getCapability(IAbbreviationStoreCapability.class).orElseThrow()
				.abbreviator();
		// Path keys are abbreviated too, and getAverageTermInstanceCount relies on this same
		// serializer to build raw store keys.
		keySerializer = UniformPathSerializer.fullAbbreviatingSerializer(this.store
				.getCapability(IAbbreviationStoreCapability.class)
				.orElseThrow()
				.abbreviator());
		// The value serializer maps terms to their abbreviations on write and wraps abbreviations
		// back into terms on read, with no lookup of the term strings.
		this.delegateIndex = new SimpleCrudIndex<>(this.store, keySerializer, new CounterSetSerializer<>(
				terms -> toAbbreviationList((List<Term>) terms), terms -> toTermList((List<StorageAbbreviation>) terms)));
	}

	/** Returns the frequency of the terms in a single path. */
	public CounterSet<Term> getTermFrequency(UniformPath uniformPath) throws StorageException {
		// A path without an entry yields an empty counter instead of an absent value.
		return delegateIndex.get(uniformPath).orElse(CounterSet.empty());
	}

	/** Puts (or overwrites) an entry for a path. */
	public void putTermFrequency(UniformPath uniformPath, CounterSet<String> termsWithFrequencyInPath)
			throws StorageException {
		// Abbreviates the term strings first, so callers may pass plain strings while the stored
		// form matches the batch put.
		delegateIndex.put(uniformPath, abbreviateToBagOfWords(termsWithFrequencyInPath));
	}

	/** Puts (or overwrites) the entries for the given paths. */
	public void putTermFrequency(PairList<UniformPath, CounterSet<Term>> termsWithFrequencyInPaths)
			throws StorageException {
		delegateIndex.put(termsWithFrequencyInPaths);
	}

	/**
	 * Returns the bags of words for the given paths. The entries might be null if
	 * there is no entry in the index associated with the path.
	 */
	public List<@Nullable CounterSet<Term>> getBagsOfWords(List<UniformPath> forUniformPaths) throws StorageException {
		return delegateIndex.get(forUniformPaths);
	}

	/**
	 * Returns a new {@link CounterSet}, where all terms are abbreviated.
	 */
	public CounterSet<Term> abbreviateToBagOfWords(CounterSet<String> bagOfWords) throws StorageException {
		// One batched abbreviation call for all distinct keys instead of one call per term.
		Map<String, StorageAbbreviation> termAbbreviations = this.storageAbbreviator
				.abbreviateAsMap(bagOfWords.getKeys());
		// The linked map keeps the iteration order of the input counter set.
		Map<Term, Integer> termToFrequency = LinkedHashMap.newLinkedHashMap(termAbbreviations.size());
		for (var entry : bagOfWords) {
			StorageAbbreviation abbreviated = termAbbreviations.get(entry.getFirst());
			termToFrequency.put(new Term(abbreviated), entry.getSecond());
		}
		// The original total is carried over unchanged rather than recomputed from the abbreviated
		// entries.
		return CounterSet.fromMapAndTotal(termToFrequency, bagOfWords.getTotal());
	}

	/**
	 * Returns a double value representing the average number of different Terms
	 * that occurred in a path. The parameter defines, which paths will be
	 * considered for the calculation. If none is specified (<code>null</code>),
	 * all indexed paths are considered.
	 */
	public double getAverageTermInstanceCount(@Nullable Set<UniformPath> testImplementationPaths)
			throws StorageException {
		AtomicInteger pathCount = new AtomicInteger(0);
		AtomicLong totalTermCount = new AtomicLong(0);

		if (testImplementationPaths == null) {
			// Scanning from the empty prefix visits every stored path; only the stored counter
			// size is read, so no term is deserialized.
			this.store.scan(ByteArrayUtils.EMPTY_ARRAY, (key, value) -> {
				pathCount.incrementAndGet();
				totalTermCount.addAndGet(CounterSetSerializer.deserializeCounterSetSize(value));
			});
		} else {
			// The paths are read in batches of 1000 keys per store call.
			CollectionUtils.processInBatches(testImplementationPaths, PATH_PROCESSING_BATCH_SIZE, batchPaths -> {
				List<byte[]> batchValues = this.store.get(this.keySerializer.serializeAll(batchPaths));
				// Every requested path counts toward the divisor, whether or not it has a stored
				// value.
				for (var count : CollectionUtils.map(batchValues, CounterSetSerializer::deserializeCounterSetSize)) {
					pathCount.incrementAndGet();
					totalTermCount.addAndGet(count);
				}
			});
		}

		// With no paths counted this divides by zero, giving NaN for a zero total.
		return (double) totalTermCount.get() / pathCount.get();
	}

	/**
	 * Returns an unabbreviated input {@link CounterSet}.
	 * if the {@link Term}s in the input CounterSet were abbreviated with the same {@link IStorageAbbreviator},
	 * the indexed {@link Term}s will be unabbreviated.
	 */
	public CounterSet<String> unabbreviateBagOfWords(CounterSet<Term> bagOfWords) throws StorageException {
		// Unabbreviates all keys in a single call; terms from another abbreviator do not map back
		// to their original strings.
		List<StorageAbbreviation> abbreviations = bagOfWords.getKeys().stream().map(Term::getAbbreviation).toList();
		Map<StorageAbbreviation, String> unabbreviated = this.storageAbbreviator.unabbreviateAsMap(abbreviations);
		Map<String, Integer> termStringToFrequency = LinkedHashMap.newLinkedHashMap(abbreviations.size());
		for (var entry : bagOfWords) {
			String termString = unabbreviated.get(entry.getFirst().getAbbreviation());
			termStringToFrequency.put(termString, entry.getSecond());
		}
		// As with abbreviation, the total is copied from the input.
		return CounterSet.fromMapAndTotal(termStringToFrequency, bagOfWords.getTotal());
	}

	private static List<StorageAbbreviation> toAbbreviationList(List<Term> terms) {
		return CollectionUtils.map(terms, Term::getAbbreviation);
	}

	private static List<Term> toTermList(List<StorageAbbreviation> abbreviations) {
		return CollectionUtils.map(abbreviations, Term::new);
	}

	// Exposes the same abbreviator that encodes the keys and terms of this index.
	@Override
	public IStorageAbbreviator abbreviator() {
		return storageAbbreviator;
	}

}
