package com.melnevo.index.check;

import com.google.common.collect.Lists;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.index.check.CheckPhaseResultIndexBase.RawExtractedValue;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.ContentIndexInputAnalysisStepBase;
import com.melnevo.index.resource.PreprocessorExpansionsIndex;

import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.registry.CheckRegistry;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Analysis step that stores the inverted results of the {@link CheckPhaseResultIndex} for phases that need access by
 * value ({@link IGlobalExtractionPhase#needsAccessByValue()}) and tracks which files need to be rescheduled for
 * {@link CheckPhaseProcessor} via the {@link CheckPhaseResultDependencyIndex}.
 */
@AnalysisStep(hints = {EAnalysisStepParameter.MERGE_INPUT_DELTAS})
public class CheckPhaseInverter extends ContentIndexInputAnalysisStepBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The number of files that are processed in a single batch. */
	private static final int BATCH_SIZE = 500;

	/** The current index of check phase results. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CheckPhaseResultIndex currentResultIndex;

	/** The index of check phase results from the previous revision. */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private CheckPhaseResultIndex previousResultIndex;

	/** The delta of the check phase result index. */
	@DeltaSource(CheckPhaseResultIndex.class)
	private KeyDelta resultDelta;

	/** The inverse index to access phase results by their values. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private InvertedCheckPhaseResultIndex invertedResultIndex;

	/** The index to access which values were computed based on which file paths. */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private CheckPhaseResultDependencyIndex phaseResultDependencyIndex;

	/** The index to set invalidation timestamps for files whose phase results were influenced by their uniform path. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CheckResultInvalidationIndex invalidationIndex;

	/** The expansions of includes and macros. */
	@DeltaSource(PreprocessorExpansionsIndex.class)
	protected KeyDelta preprocessorExpansionsIndexDelta;

	/** Basic content delta used to determine the paths processed by the {@link CheckPhaseProcessor}. */
	@DeltaSource(value = BasicTokenElementIndex.class, indexName = "basic-token-elements")
	protected KeyDelta basicContentDelta;

	private Set<String> computePathsProcessedByCheckPhaseProcessor() {
		return CollectionUtils.unionSet(contentDelta.getAllKeysAsStrings(), basicContentDelta.getAllKeysAsStrings(),
				preprocessorExpansionsIndexDelta.getAllKeysAsStrings());
	}

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		// Keys of the result index combine a phase and a uniform path; splitting groups the
		// changed paths by phase so each phase is compared and inverted on its own.
		ListMap<String, String> phaseToChangedPaths = previousResultIndex.splitKeys(resultDelta.getAddedOrChangedKeys());

		/* Add deleted keys, so they are removed in the storage. */
		phaseToChangedPaths.addAll(previousResultIndex.splitKeys(resultDelta.getDeletedKeys()));

		Set<String> additionalUniformPathsToUpdate = new HashSet<>();
		Set<String> phaseProcessedPaths = computePathsProcessedByCheckPhaseProcessor();

		// Only phases with changed or deleted results are visited, so a phase whose results did
		// not change leaves the inverted index and the invalidation index untouched.
		for (String phase : phaseToChangedPaths.getKeys()) {
			List<String> changedPaths = phaseToChangedPaths.getCollection(phase);

			Set<String> allChangedValues = new HashSet<>();
			boolean storeInvertedResults = isRequiringInvertedResultStorage(phase);

			// Batches of 500 paths bound how many raw values from both revisions and the inverted
			// index are held at once; 1200 changed paths give batches of 500, 500 and 200.
			for (List<String> changedPathsBatch : Lists.partition(changedPaths, BATCH_SIZE)) {
				Map<String, List<RawExtractedValue<?>>> rawValuesListByChangedPlainValue = determineRawValuesByChangedPlainValue(
						phase, changedPathsBatch);
				// Changed values are collected for every phase, even when no inverted results are
				// stored, because dependent files are looked up by accessed value further down.
				allChangedValues.addAll(rawValuesListByChangedPlainValue.keySet());

				if (storeInvertedResults) {
					// Entries of deleted files are dropped before insertion so the inverted index
					// never points back to a path that no longer exists.
					removeRawValuesWithUniformPaths(rawValuesListByChangedPlainValue,
							new HashSet<>(contentDelta.getDeletedKeysAsStrings()));
					invertedResultIndex.insertRawValues(phase, rawValuesListByChangedPlainValue);
				}
			}

			// Files that read one of the changed values, or read the result of a file the
			// processor just handled, must be analyzed again even if their own content did not
			// change.
			additionalUniformPathsToUpdate.addAll(phaseResultDependencyIndex.getPathsForAccessedValues(phase,
					allChangedValues));
			additionalUniformPathsToUpdate.addAll(
					phaseResultDependencyIndex.getPathsForAccessedUniformPaths(phase, new HashSet<>(phaseProcessedPaths)));
		}

		// Files already in the content delta are rescheduled anyway, so invalidating them as well
		// would only add redundant work.
		CollectionUtils.removeAll(additionalUniformPathsToUpdate, contentDelta.getAllKeysAsStrings());

		if (!additionalUniformPathsToUpdate.isEmpty()) {
			PairList<String, Long> invalidationValues = new PairList<>();
			additionalUniformPathsToUpdate
					.forEach(path -> invalidationValues.add(path, getSchedulingCommit().getTimestamp()));
			invalidationIndex.setInvalidationTimestamps(invalidationValues);
		}
	}

	// Creates a throwaway phase instance only to ask it whether it needs access by value.
	private static boolean isRequiringInvertedResultStorage(String phase) {
		try {
			return ((IGlobalExtractionPhase<?, ?>) CheckRegistry.getInstance().getCheckPhase(phase).getConstructor()
					.newInstance()).needsAccessByValue();
		} catch (IllegalAccessException | InstantiationException | NoSuchMethodException
				| InvocationTargetException e) {
			LOGGER.error("Could not instantiate check phase " + phase, e);
			// If the phase cannot be created, storing the inverted results is the conservative
			// choice, since the data is merely superfluous, whereas skipping it would leave
			// lookups by value incomplete.
			return true;
		}
	}

	/**
	 * Removes all {@link RawExtractedValue} of the given map that have a uniform path that is part of the given set of
	 * deleted paths.
	 */
	private static void removeRawValuesWithUniformPaths(
			Map<String, List<RawExtractedValue<?>>> rawValuesListByChangedPlainValue, Set<String> deletedKeysAsStrings) {
		for (Collection<RawExtractedValue<?>> rawValuesForPlainValues : rawValuesListByChangedPlainValue.values()) {
			rawValuesForPlainValues.removeIf(rawExtractedValue -> deletedKeysAsStrings.contains(rawExtractedValue.getUniformPath()));
		}
	}

	/**
	 * Compares the raw values of the previous and the current result index for a check phase and the given paths.
	 * <p>
	 * If the raw values for a given plain value have been changed in the new result index compared to the previous
	 * result index, the map contains an entry in the map for the plain value with the new list of raw values as the
	 * associated value that should be stored for the plain value.
	 */
	private Map<String, List<RawExtractedValue<?>>> determineRawValuesByChangedPlainValue(String phase,
			List<String> paths) throws StorageException {
		// Old and new raw values are both read so that a value that disappeared still gets its
		// inverted entry rewritten without the batch paths.
		Class<? extends IGlobalExtractionPhase<?, ?>> contextClass = CheckRegistry.getInstance().getCheckPhase(phase);
		List<RawExtractedValue<?>> oldWrappedValues = previousResultIndex.getRawValues(phase, paths, contextClass);
		List<RawExtractedValue<?>> newWrappedValues = currentResultIndex.getRawValues(phase, paths, contextClass);

		Set<String> values = new HashSet<>();
		values.addAll(CollectionUtils.map(oldWrappedValues, RawExtractedValue::getValue));
		values.addAll(CollectionUtils.map(newWrappedValues, RawExtractedValue::getValue));

		List<String> plainValuesList = new ArrayList<>(values);
		List<List<RawExtractedValue<?>>> rawValuesLists = invertedResultIndex.getRawValues(phase, plainValuesList,
				contextClass);

		Set<String> pathSet = new HashSet<>(paths);
		Map<String, List<RawExtractedValue<?>>> rawValuesListByPlainValue = new HashMap<>();

		for (int i = 0; i < plainValuesList.size(); i++) {
			// Starting from the stored inverted list, every entry from the batch paths is removed
			// and then replaced by the current entries; entries from other files are kept.
			List<RawExtractedValue<?>> rawValuesList = new ArrayList<>(CollectionUtils.emptyIfNull(rawValuesLists.get(i)));
			rawValuesListByPlainValue.put(plainValuesList.get(i), rawValuesList);
			rawValuesList.removeIf(rawValue -> pathSet.contains(rawValue.getUniformPath()));
		}

		for (RawExtractedValue<?> rawValue : newWrappedValues) {
			// This get never returns null, because the value set above already contains every
			// value of newWrappedValues.
			rawValuesListByPlainValue.get(rawValue.getValue())
					.add(rawValue);
		}

		for (int i = 0; i < plainValuesList.size(); i++) {
			List<RawExtractedValue<?>> newList = rawValuesListByPlainValue.get(plainValuesList.get(i));
			if (newList != null) {
				// The list is sorted so the comparison with the stored list does not depend on
				// insertion order; this assumes the stored lists are kept sorted the same way.
				Collections.sort(newList);
				List<RawExtractedValue<?>> oldList = rawValuesLists.get(i);
				// Unchanged values are removed so only real changes get rewritten and reported as
				// changed values; a value whose new list is empty stays in the map, which clears
				// its entry.
				if (newList.equals(oldList)) {
					rawValuesListByPlainValue.remove(plainValuesList.get(i));
				}
			}
		}
		return rawValuesListByPlainValue;
	}
}
