/*
 * Copies a commit's external analysis results from one upload index to another, optionally
 * filtering paths, dropping finding categories, renaming paths and remapping the partition. The
 * path-aware copyCommit first registers the commit in the target. It then walks the included paths
 * in batches, reading results from the source, cleaning them through transformResults and writing
 * them under the transformed paths. transformResults resets finding timestamps and drops unwanted
 * categories and empty finding sets. It also refuses to move results to a changed path unless
 * every result type is in the set that allows path transformation. The simple copyCommit overload
 * hands the whole copy to the target index.
 */
package com.melnevo.index.external;

import com.google.common.collect.Lists;
import com.melnevo.index.external.result.ExternalAnalysisResultFindings;
import com.melnevo.index.external.result.ExternalAnalysisResultIssues;
import com.melnevo.index.external.result.ExternalAnalysisResultLineCoverage;
import com.melnevo.index.external.result.ExternalAnalysisResultProbeCoverage;
import com.melnevo.index.external.result.ExternalAnalysisResultProcessStepInfo;
import com.melnevo.index.external.result.ExternalAnalysisResults;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.StringTransformation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Utility methods for the {@link ExternalAnalysisUploadIndex}. */
public final class ExternalAnalysisUploadIndexUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Canonical names of result types that may be stored under a transformed path; any other type
	 * in results whose path changes makes assertAllExternalDataIsPathMappable throw an
	 * AssertionError.
	 */
	private static final Set<String> EXTERNAL_ANALYSIS_RESULTS_CLASSES_THAT_ALLOW_PATH_TRANSFORMATION = new HashSet<>(
			CollectionUtils.map(Arrays.asList(ExternalAnalysisResultIssues.class,
					ExternalAnalysisResultProbeCoverage.class, ExternalAnalysisResultProcessStepInfo.class,
					ExternalAnalysisResultLineCoverage.class), Class::getCanonicalName));

	/** Maximum number of keys per batch lookup. */
	public static final int MAX_BATCH_UNIFORM_KEY_COUNT = 1000;

	/**
	 * Copies a commit from one {@link ExternalAnalysisUploadIndex} to another.
	 */
	public static void copyCommit(CommitDescriptor commitDescriptor, ExternalAnalysisUploadIndex sourceIndex,
			ExternalAnalysisUploadIndex targetIndex) throws StorageException {
		targetIndex.copyCommit(commitDescriptor, sourceIndex);
	}

	/**
	 * Variant of {@link #copyCommit(CommitDescriptor, ExternalAnalysisUploadIndex,
	 * ExternalAnalysisUploadIndex)} to support path filters and transformations.
	 */
	public static ExternalAnalysisCommitInfo copyCommit(ExternalAnalysisCommitInfo commitInfo,
			ExternalAnalysisUploadIndex sourceIndex, ExternalAnalysisUploadIndex targetIndex,
			IncludeExcludeAntPatternSupport pathFilter, Set<String> findingCategoriesToRemove,
			Function<String, String> pathTransformation, StringTransformation partitionRemapping)
			throws StorageException {
		// Registering before writing produces newCommitInfo with the remapped partition; results
		// are written against it, while reads still use the source commitInfo and its original
		// partition.
		ExternalAnalysisCommitInfo newCommitInfo = targetIndex.registerCommit(commitInfo.getCommit(),
				commitInfo.getUsername(), commitInfo.getMessage(), partitionRemapping.apply(commitInfo.getPartition()),
				commitInfo.getSessionId(), commitInfo.getUploadTimestamp());

		// Suppliers defer building the log arguments, including the path count, until debug
		// logging is actually enabled.
		LOGGER.debug("copyCommit: commitDescriptor={}, partition={}, size={}", commitInfo::getCommit,
				commitInfo::getPartition, () -> commitInfo.getContainedFilePaths().size());

		// Filtering before mapping keeps commitPaths and transformedPaths the same length and
		// index-aligned, so both partition identically: 2500 included paths give batches of 1000,
		// 1000 and 500 in each list, which zip pairs up.
		List<String> commitPaths = CollectionUtils.filter(commitInfo.getContainedFilePaths(), pathFilter::isIncluded);
		List<String> transformedPaths = CollectionUtils.map(commitPaths, pathTransformation);
		List<List<String>> commitPathBatches = Lists.partition(commitPaths, MAX_BATCH_UNIFORM_KEY_COUNT);
		List<List<String>> transformedPathBatches = Lists.partition(transformedPaths,
				MAX_BATCH_UNIFORM_KEY_COUNT);

		for (Pair<List<String>, List<String>> p : CollectionUtils.zip(commitPathBatches, transformedPathBatches)) {
			List<String> commitPathBatch = p.getFirst();
			List<String> transformedPathBatch = p.getSecond();
			// Values come back by position, with null for paths that have no stored results;
			// transformResults logs and skips those.
			List<@Nullable ExternalAnalysisResults> values = sourceIndex.getAnalysisResults(commitInfo,
					commitPathBatch);
			PairList<String, ExternalAnalysisResults> pathToResults = transformResults(newCommitInfo.getPartition(),
					commitPathBatch, transformedPathBatch, values, findingCategoriesToRemove);
			targetIndex.setAnalysisResults(newCommitInfo, pathToResults);
		}

		// Re-reads the commit info from the target after all batches are written rather than
		// returning newCommitInfo; orElseThrow fails if the target has no info for the commit.
		return targetIndex.getCommitInfo(commitInfo.getCommit()).orElseThrow();
	}

	/**
	 * Cleans up the given results and maps them to the transformed paths. Paths
	 * without results are skipped.
	 */
	public static @NonNull PairList<String, ExternalAnalysisResults> transformResults(String partition,
			List<String> commitPaths, List<String> transformedPaths, List<ExternalAnalysisResults> values,
			Set<String> findingCategoriesToRemove) {
		PairList<String, ExternalAnalysisResults> result = new PairList<>();
		// The loop length comes from transformedPaths, and values and commitPaths are read at the
		// same index, so all three lists must be aligned and at least as long.
		for (int i = 0; i < transformedPaths.size(); ++i) {
			ExternalAnalysisResults value = values.get(i);
			if (value == null) {
				LOGGER.error("Missing external analysis data for path {} in partition {}. Skipping.", commitPaths.get(i),
						partition);
			} else {
				// Mutates the findings in place; the empty check below runs after category
				// removal, so a findings set emptied by removal is dropped rather than written.
				value.executeOnType(ExternalAnalysisResultFindings.class,
						ExternalAnalysisUploadIndexUtils::removeAnalysisTimestamp);
				value.executeOnType(ExternalAnalysisResultFindings.class,
						externalFindings -> removeFindingsOfCategory(externalFindings, findingCategoriesToRemove));
				value.removeIfType(ExternalAnalysisResultFindings.class, findings -> findings.getData().isEmpty());
				// Results with nothing left produce no entry at all, so the target gets no value
				// for that path.
				if (!value.isEmpty()) {
					// The mappability check only applies when the path really changes; a path that
					// maps to itself may carry any result type.
					if (!commitPaths.get(i).equals(transformedPaths.get(i))) {
						assertAllExternalDataIsPathMappable(value);
					}
					result.add(transformedPaths.get(i), value);
				}
			}
		}
		return result;
	}

	private static void removeFindingsOfCategory(ExternalAnalysisResultFindings externalAnalysisResult,
			Set<String> findingCategoriesToRemove) {
		externalAnalysisResult.removeIf(finding -> findingCategoriesToRemove.contains(finding.getCategoryName()));
	}

	/**
	 * Checks that all result types in the given {@link ExternalAnalysisResults}
	 * support path transformation.
	 *
	 * @throws AssertionError if it does not hold.
	 */
	private static void assertAllExternalDataIsPathMappable(ExternalAnalysisResults elementResults) {
		// Subtracts the allowed names from the types present: results holding issues plus findings
		// would leave the findings type name and trigger the error.
		Set<String> unsupportedResults = CollectionUtils.subtract(elementResults.getCanonicalTypeNames(),
				EXTERNAL_ANALYSIS_RESULTS_CLASSES_THAT_ALLOW_PATH_TRANSFORMATION);
		if (!unsupportedResults.isEmpty()) {
			throw new AssertionError("Store contains external analysis data that don't support path transformation: "
					+ unsupportedResults);
		}
	}

	private static void removeAnalysisTimestamp(ExternalAnalysisResultFindings externalAnalysisResult) {
		for (IndexFinding indexFinding : externalAnalysisResult.getData()) {
			// Every finding gets the same fixed timestamp 1, overwriting the value stored with the
			// upload.
			indexFinding.setAnalysisTimestamp(1);
		}
	}

	/**
	 * Throwing as well as being private also stops instantiation through reflection.
	 */
	private ExternalAnalysisUploadIndexUtils() {
		// Only static methods, no need to instantiate.
		throw new UtilsInstantiationNotSupportedException();
	}

}
