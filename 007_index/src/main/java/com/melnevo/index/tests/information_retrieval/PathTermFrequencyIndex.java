package com.melnevo.index.tests.information_retrieval;

import com.melnevo.index.tests.information_retrieval.data.Term;

import java.util.List;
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
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Index that represents for each test implementation entry a bag of words. The bag of words reflects the frequency of
 * each term in the uniform path of the test implementation artifact (test method, -class, etc). The terms are
 * represented by their unique term id.
 */
@Index(name = PathTermFrequencyIndex.INDEX_NAME, options = {
		EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED,
		EStorageOption.ABBREVIATE_STRINGS
})
public class PathTermFrequencyIndex extends IndexBase implements IProjectIndex {
	private static final int PATH_PROCESSING_BATCH_SIZE = 1000;

	public static final String INDEX_NAME = "path-term-frequency-index";
    private final SimpleCrudIndex<UniformPath, CounterSet<Term>> delegateIndex;
	// The abbreviation capability is required; construction throws if the store lacks it. Keys are
	// fully abbreviated so paths are stored as compact ids.
	private final UniformPathSerializer keySerializer = UniformPathSerializer.fullAbbreviatingSerializer(store
		.getCapability(IAbbreviationStoreCapability.class).orElseThrow().abbreviator());

	public PathTermFrequencyIndex(IStore store) throws StorageException {
		super(store);
		// Terms are stored as their integer ids, and read ids are wrapped back into Term objects,
		// so the ids must stay stable in the store's abbreviator.
		delegateIndex = new SimpleCrudIndex<>(store, keySerializer,
				new CounterSetSerializer<>(
						terms -> abbreviateTermList((List<Term>) terms),
						ids -> unabbreviateTermList((List<Integer>) ids)));
	}

	/** Returns the bag of words for the given path. {@link CounterSet#empty()} if no entry is present. */
	public CounterSet<Term> getTermFrequency(UniformPath uniformPath) throws StorageException {
		// An absent path is treated like an empty bag, so callers never see null here.
		return delegateIndex.get(uniformPath).orElse(CounterSet.empty());
	}

	/** Stores the given bag of words for the given path. */
	public void putTermFrequency(UniformPath uniformPath, CounterSet<String> termsWithFrequencyInPath)
			throws StorageException {
		delegateIndex.put(uniformPath, abbreviateToBagOfWords(termsWithFrequencyInPath));
	}

	// Bulk variant: the bags must already be in term-id form, unlike the single-path overload that
	// abbreviates strings itself.
	public void putTermFrequency(PairList<UniformPath, CounterSet<Term>> termsWithFrequencyInPaths)
			throws StorageException {
		delegateIndex.put(termsWithFrequencyInPaths);
	}

	// The result is positional: element i belongs to path i and is null where no entry exists.
	public List<@Nullable CounterSet<Term>> getBagsOfWords(List<UniformPath> forUniformPaths) throws StorageException {
		return delegateIndex.get(forUniformPaths);
	}

	/** Given a bag of words, converts them into dictionary terms. */
	public CounterSet<Term> abbreviateToBagOfWords(CounterSet<String> bagOfWords) throws StorageException {
		CounterSet<Term> abbreviatedBagOfWords = new CounterSet<>();
		for (Pair<String, Integer> entry : bagOfWords) {
			// Counts are added, so two strings that map to the same id have their frequencies
			// summed.
			abbreviatedBagOfWords.inc(new Term(store.getAbbreviator().abbreviate(entry.getFirst())), entry.getSecond());
		}
		return abbreviatedBagOfWords;
	}

	/**
	 * As the entries of test implementations differ in length, this helper method allows to extract the average term
	 * frequency within the requested (if not {@code null}) paths for further analysis.
	 */
	public double getAverageTermInstanceCount(@Nullable Set<UniformPath> testImplementationPaths) throws StorageException {
		AtomicInteger pathCount = new AtomicInteger(0);
		AtomicLong totalTermCount = new AtomicLong(0);
		if (testImplementationPaths == null) {
			// no paths are provided - scan whole index
			store.scan(ByteArrayUtils.EMPTY_ARRAY, (key, value) -> {
				pathCount.incrementAndGet();
				// Only the entry count is read from each serialized value, so the bags are never
				// fully deserialized during the scan.
				totalTermCount.addAndGet(CounterSetSerializer.deserializeCounterSetSize(value));
			});
		} else {
			// paths are provided - use them as the scope
            CollectionUtils.processInBatches(testImplementationPaths, PATH_PROCESSING_BATCH_SIZE, batch -> {
                List<byte[]> batchValues = store.get(keySerializer.serializeAll(batch));
                List<Integer> pathCounts = CollectionUtils.map(batchValues, CounterSetSerializer::deserializeCounterSetSize);
                // Missing paths are counted too, each with whatever size the deserializer reports
                // for an absent value, so the average is over all requested paths, not only stored
                // ones.
                for (Integer integer : pathCounts) {
                    pathCount.incrementAndGet();
                    totalTermCount.addAndGet(integer);
                }
            });
		}
		// With no paths counted, 0.0 / 0 gives NaN rather than throwing, so an empty index or an
		// empty path set yields NaN.
		return (double) totalTermCount.get() / pathCount.get();
	}

	/** Given a bag of term ids, converts them back to the original words. */
	public CounterSet<String> unabbreviateBagOfWords(CounterSet<Term> bagOfWords) throws StorageException {
		CounterSet<String> result = new CounterSet<>();
		for (Pair<Term, Integer> entry : bagOfWords) {
			// Distinct ids map back to their strings; counts are carried over unchanged.
			result.inc(store.getAbbreviator().unabbreviate(entry.getFirst().getTermId()), entry.getSecond());
		}
		return result;
	}

	private static List<Integer> abbreviateTermList(List<Term> terms) {
		return CollectionUtils.map(terms, Term::getTermId);
	}

	private static List<Term> unabbreviateTermList(List<Integer> abbreviated) {
		return CollectionUtils.map(abbreviated, Term::new);
	}
}
