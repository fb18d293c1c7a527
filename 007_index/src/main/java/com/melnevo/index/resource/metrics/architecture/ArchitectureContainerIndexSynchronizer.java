package com.melnevo.index.resource.metrics.architecture;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.index.resource.ContainerSynchronizerBase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * This analysis step creates the container index for the architecture metrics.
 * It uses the keys of the architecture metrics delta to track the
 * architecture files that have been affected and writes the necessary
 * index entries based on this.
 */
@AnalysisStep(hints = {EAnalysisStepParameter.MERGE_INPUT_DELTAS})
public class ArchitectureContainerIndexSynchronizer extends ContainerSynchronizerBase {

	/**
	 * String to prefix architecture element paths with to form their hash.
	 */
	public static final String REDIRECT_HASH_PREFIX = "redirect:";

	/** Delta for the architecture metrics. **/
	@DeltaSource(value = MetricsIndex.class, indexName = ArchitectureMetricDirectoryIndexSynchronizer.ARCHITECTURE_METRICS_INDEX_NAME)
	private KeyDelta architectureMetricsDelta;

	/** Index of the architecture metrics. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = ArchitectureMetricDirectoryIndexSynchronizer.ARCHITECTURE_METRICS_INDEX_NAME)
	private MetricsIndex architectureMetricsIndex;

	/**
	 * Returns the list of architecture files that have had changed or added
	 * metrics entries, which can be derived from the uniform path keys of the
	 * architecture metrics delta. The result list is distinct.
	 */
	@Override
	protected List<String> getAddedOrChangedFiles() throws StorageException {
		// Delta keys are raw bytes, so they are decoded through the index into partition to
		// uniform path pairs; one file usually appears once per metric partition.
		ListMap<String, String> result = architectureMetricsIndex.rawIndexKeysToPartitionToUniformMap(
				architectureMetricsDelta.getAddedOrChangedKeysAsBytes());
		// The HashSet removes the per-partition duplicates; the order of the result is therefore
		// unspecified.
		return new ArrayList<>(new HashSet<>(result.getValues()));
	}

	// Entries must stay aligned with the given keys: the i-th hash belongs to the i-th key.
	@Override
	protected List<String> getContentHashesForAddedOrChangedKeys(List<String> addedOrChangedKeys) {
		List<String> result = new ArrayList<>();
		for (String architectureFile : addedOrChangedKeys) {
			String nonArchitectureFile = ArchitectureMetricsUtils.removeArchitecturePathPrefix(architectureFile);
			result.add(getHash(nonArchitectureFile));
		}
		return result;
	}

	/**
	 * Returns the hash for the given file path. For architecture elements the
	 * hash is not content-based but the non-architecture path prefixed with
	 * {@link ArchitectureContainerIndexSynchronizer#REDIRECT_HASH_PREFIX}.
	 */
	private static String getHash(String filePath) {
		return REDIRECT_HASH_PREFIX + filePath;
	}

	/**
	 * Returns the list of deleted architecture paths, which can be derived from
	 * the uniform path key of the architecture metrics delta. The result list
	 * is distinct.
	 */
	@Override
	protected List<String> getDeletedKeys() throws StorageException {
		// Deleted keys arrive as storage keys and are decoded to uniform paths before removing the
		// duplicates that several partitions produce.
		List<String> result = architectureMetricsIndex
				.rawIndexKeysToUniformPaths(CollectionUtils.map(architectureMetricsDelta.getDeletedKeys(),
						StorageKey::getKey));
		return new ArrayList<>(new HashSet<>(result));
	}
}
