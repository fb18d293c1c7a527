package com.melnevo.index.external.tools;

import com.google.common.collect.Lists;
import com.melnevo.core.analysis.IndexDelta;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.runtime.impl.worker.RecordingStore;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.InconsistentCommitException;
import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;
import com.melnevo.index.external.result.ExternalAnalysisResultCompileCommand;
import com.melnevo.index.external.result.ExternalAnalysisResultFindings;
import com.melnevo.index.external.result.ExternalAnalysisResultIssues;
import com.melnevo.index.external.result.ExternalAnalysisResultLineCoverage;
import com.melnevo.index.external.result.ExternalAnalysisResultProbeCoverage;
import com.melnevo.index.external.result.ExternalAnalysisResultProcessStepInfo;
import com.melnevo.index.external.result.ExternalAnalysisResults;
import com.melnevo.index.resource.CompilationCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.StringTransformation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.branched.ECommitStatus;
import org.solmerio.engine.persistence.store.branched.IBranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.PlainCommitLayeringDataLayout;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

public class ExternalAnalysisResultIndexUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Set of class names for external analysis data results that allow
	 * transforming their paths and hence support uniform external analysis
	 * results indices.
	 */
	private static final Set<String> EXTERNAL_ANALYSIS_RESULTS_CLASSES_THAT_ALLOW_PATH_TRANSFORMATION =
			new HashSet<>(
					CollectionUtils.map(Arrays.asList(ExternalAnalysisResultIssues.class,
							ExternalAnalysisResultProbeCoverage.class, ExternalAnalysisResultProcessStepInfo.class,
							ExternalAnalysisResultLineCoverage.class), Class::getCanonicalName));

	/** The schema for external analysis result indices. */
	private static final SchemaEntry EXTERNAL_ANALYSIS_RESULT_INDEX_SCHEMA = new SchemaEntry(
			ExternalAnalysisResultIndex.class);

	/** Maximum number of paths per bulk read and write operation. */
	private static final int MAX_BATCH_UNIFORM_KEY_COUNT = 1000;

	/**
	 * Copies data of a given commit from an input to output store. This is a
	 * more convenient overload of
	 * {@link #copyCommit(ParentedCommitDescriptor, IStore, IStore, IncludeExcludeAntPatternSupport, Set, Function, StringTransformation)}
	 * which includes all paths, removes no findings, keeps the paths unchanged
	 * and does not rename the partition.
	 */
	public static ExternalAnalysisCommitInfo copyCommit(ParentedCommitDescriptor commitDescriptor, IStore inputStore,
			IStore outputStore) throws StorageException, InconsistentCommitException {
		return copyCommit(commitDescriptor, inputStore, outputStore, new IncludeExcludeAntPatternSupport(),
				new HashSet<>(), Function.identity(), new StringTransformation());
	}

	/**
	 * Copies data of a given commit from an input to output store. This removes
	 * ignored paths containing the given patterns and findings of the specified
	 * categories. If paths are modified, all results of a path must be of a
	 * type that supports path transformation.
	 *
	 * @param commitDescriptor
	 *            the commit to be copied
	 * @param inputStore
	 *            the store in which the commit currently resides
	 * @param outputStore
	 *            the store into which the commit should be copied
	 * @param includeExclude
	 *            ant pattern filters for excluding some elements from the
	 *            output store.
	 * @param findingCategoriesToRemove
	 *            set of categories for which to remove findings (parts of
	 *            issues data).
	 * @param pathTransformationFunction
	 *            function to modify / map path names
	 * @param partitionRename
	 *            rename partitions within the output index. Use a
	 *            {@link StringTransformation} with no mapping to maintain the
	 *            original name.
	 * @throws StorageException
	 *             whenever something goes wrong reading or writing the index.
	 * @throws InconsistentCommitException
	 *             if reading the commitDescriptor info from the store did not
	 *             give back the expected commit.
	 */
	public static ExternalAnalysisCommitInfo copyCommit(ParentedCommitDescriptor commitDescriptor, IStore inputStore,
			IStore outputStore, IncludeExcludeAntPatternSupport includeExclude, Set<String> findingCategoriesToRemove,
			Function<String, String> pathTransformationFunction, StringTransformation partitionRename)
			throws StorageException, InconsistentCommitException {
		// The input index reads the store as of this commit's own timestamp on its branch, so
		// later commits never leak into the copy.
		ExternalAnalysisResultIndex inputIndex = createInputIndex(commitDescriptor, inputStore);
		ExternalAnalysisCommitInfo inputCommitInfo = inputIndex.getCommitInfo();

		LOGGER.debug("copyCommit: commitDescriptor={}, partition={}, deltaSize={}", commitDescriptor::toStringWithParents,
				inputCommitInfo::getPartition,
				() -> Optional.ofNullable(inputCommitInfo.getFileDelta()).map(IndexDelta::size).orElse(0));

		// Guards against the historized read returning a different commit, for example when the
		// branch head in the input store is inconsistent; copying would otherwise write another
		// commit's data under this descriptor.
		if (!inputCommitInfo.getCommit().equals(commitDescriptor)) {
			throw new InconsistentCommitException(String.format(
					"Unexpected commit info read from store: got '%s', but should be '%s'. Possibly inconsistent head commit on branch '%s'.",
					inputCommitInfo.getCommit(), commitDescriptor, commitDescriptor.getBranchName()));
		}

		// The original partition is still used for reading and for stripping the delta's key
		// prefix; only the stored results and the output commit info use the renamed one.
		String originalPartition = inputCommitInfo.getPartition();
		String renamedPartition = partitionRename.apply(originalPartition);

		// Paths excluded here are also absent from transformedPaths, so
		// removeNoLongerExistingElementResults deletes any copy of them already present in the
		// output.
		List<String> originalPaths = CollectionUtils.filter(inputIndex.getAllElementPaths(originalPartition),
				includeExclude::isIncluded);
		List<String> transformedPaths = CollectionUtils.map(originalPaths, pathTransformationFunction);
		// Done after reading the input so the input index still sees the commit's real parents;
		// only the output store is written with the possibly shortened parent list.
		commitDescriptor = removeDanglingFirstParentIfNecessary(commitDescriptor, inputStore);
		RecordingStore recordingStore = createRecordingOutputStore(commitDescriptor, outputStore);
		ExternalAnalysisResultIndex resultIndex = new ExternalAnalysisResultIndex(recordingStore);

		// Must run before the chunked writes: stale paths are removed first, and every surviving
		// path is then overwritten, so the output holds exactly the transformed path set.
		removeNoLongerExistingElementResults(resultIndex, originalPartition, transformedPaths);

		// Both lists have equal length and partition identically, so chunk k of the original paths
		// lines up entry by entry with chunk k of the transformed paths. For example, 2500 paths
		// give chunks of 1000, 1000 and 500.
		List<List<String>> originalPathChunks = Lists.partition(originalPaths, MAX_BATCH_UNIFORM_KEY_COUNT);
		List<List<String>> transformedPathChunks = Lists.partition(transformedPaths, MAX_BATCH_UNIFORM_KEY_COUNT);

		CollectionUtils.forEachWithException(originalPathChunks, transformedPathChunks,
				(originalPathChunk, transformedPathChunk) -> {
					List<ExternalAnalysisResults> elementResults = inputIndex.getAnalysisResults(originalPartition,
							originalPathChunk);
					storeElementResults(renamedPartition, originalPathChunk, transformedPathChunk, elementResults,
							resultIndex, findingCategoriesToRemove);
				});

		// The delta covers only keys written through the recording store, including the removals
		// above, with the partition prefix stripped so the delta holds plain paths.
		KeyDelta uniformPathDelta = IntegrateImportedAnalysisResultsTrigger
				.stripPartitionPrefix(recordingStore.obtainDelta(), originalPartition);
		ExternalAnalysisCommitInfo outputCommit = new ExternalAnalysisCommitInfo(inputCommitInfo,
				uniformPathDelta, renamedPartition);
		resultIndex.setCommitInfo(outputCommit);
		return outputCommit;
	}

	/**
	 * Removes the first parent commit if the first parent is on another branch
	 * than the commit and the input store does not contain the parent commit.
	 */
	private static @NonNull ParentedCommitDescriptor removeDanglingFirstParentIfNecessary(
			ParentedCommitDescriptor commitDescriptor, IStore inputStore) throws StorageException {
		// A commit without parents is returned unchanged.
		if (!commitDescriptor.getParentCommits().isEmpty()) {
			CommitDescriptor firstParentCommit = commitDescriptor.getFirstParentCommit();
			CommitLayeringBranchingLayer branchingLayer = new CommitLayeringBranchingLayer(inputStore,
					new PlainCommitLayeringDataLayout());
			// The parent link is dropped only when the parent is missing from the input store and
			// lies on another branch; a missing parent on the same branch is kept.
			if (!branchingLayer.commitExists(firstParentCommit.getBranchName(), firstParentCommit.getTimestamp())) {
				if (!commitDescriptor.getBranchName().equals(firstParentCommit.getBranchName())) {
					// another branch (we cannot differentiate whether it is an
					// imported or native one)
					LOGGER.warn("Parent for commit {} ({}) does not exist (parent: {} ({})). Removing link to parent.",
							commitDescriptor.getBranchName(), commitDescriptor.getTimestamp(),
							firstParentCommit.getBranchName(), firstParentCommit.getTimestamp());

					// For parents [A, B, C] with A dangling, the result is [B, C]; with only [A],
					// the commit becomes parentless.
					List<CommitDescriptor> newParents = Collections.emptyList();
					if (commitDescriptor.getParentCommits().size() > 1) {
						newParents = commitDescriptor.getParentCommits()
								.subList(1, commitDescriptor.getParentCommits().size());
					}
					commitDescriptor = new ParentedCommitDescriptor(
							new CommitDescriptor(commitDescriptor.getBranchName(), commitDescriptor.getTimestamp()),
							newParents);
				}
			}
		}
		return commitDescriptor;
	}

	/** Creates an external analysis result index on top of an inputStore. */
	public static ExternalAnalysisResultIndex createInputIndex(CommitDescriptor commitDescriptor,
			IStore inputStore) throws StorageException {
		IStore historizedInputStore = HistoryAccessOption.readTimestamp(commitDescriptor.getBranchName(),
				commitDescriptor.getTimestamp()).createStore(inputStore, EXTERNAL_ANALYSIS_RESULT_INDEX_SCHEMA);
		return new ExternalAnalysisResultIndex(historizedInputStore);
	}

	/**
	 * Creates a recording store on top of an outputStore for updates and
	 * additions. The recording delta is used for writing the commit information
	 * explicitly.
	 */
	static RecordingStore createRecordingOutputStore(ParentedCommitDescriptor commitDescriptor, IStore outputStore)
			throws StorageException {
		// Only logs; creation of the store continues even when the commit is already sealed.
		debugCheckForSealedCommit(commitDescriptor, outputStore);
		HistoryAccessOption historyAccessOption = HistoryAccessOption
				.readHeadWriteTimestamp(commitDescriptor.getBranchName(), commitDescriptor.getTimestamp());
		// The first parent, possibly shortened by removeDanglingFirstParentIfNecessary, is set
		// explicitly so the output history links to it rather than to the branch head.
		if (!commitDescriptor.getParentCommits().isEmpty()) {
			// support custom first parents on output store
			CommitDescriptor parentCommit = commitDescriptor.getParentCommits().get(0);
			historyAccessOption.setExplicitParentCommit(parentCommit.getBranchName(), parentCommit.getTimestamp());
		}
		IStore historizedOutputStore = historyAccessOption.createStore(outputStore,
				EXTERNAL_ANALYSIS_RESULT_INDEX_SCHEMA);

		return new RecordingStore(historizedOutputStore);
	}

	/**
	 * Debug check for creating a store on commit which has already been sealed.
	 * This point in time is too late for further backup imports since storing
	 * data on such a commit would lead to an unexpected error down the line.
	 * This check logs an error to point out the problem early.
	 */
	private static void debugCheckForSealedCommit(ParentedCommitDescriptor commitDescriptor, IStore outputStore)
			throws StorageException {
		CommitLayeringBranchingLayer branchingLayer = new CommitLayeringBranchingLayer(outputStore,
				new PlainCommitLayeringDataLayout());
		if (!branchingLayer.commitExists(commitDescriptor.getBranchName(), commitDescriptor.getTimestamp())) {
			return;
		}
		IBranchCommitInfo commitInfo = branchingLayer.readCommit(commitDescriptor.getBranchName(),
				commitDescriptor.getTimestamp());
		// Any status other than WRITEABLE is reported, and a null commit info is silently
		// accepted.
		if (commitInfo != null && commitInfo.getStatus() != ECommitStatus.WRITEABLE) {
			LOGGER.error(
					"createRecordingOutputStore: Attempt to create output store on existing SEALED commit - commitDescriptor={}\n"
							+ " This will lead to an unrecoverable error down the line. Increase the logging level to DEBUG or TRACE for the components involved in backup imports "
							+ "to obtain more detailed information.",
					commitDescriptor);
		}
	}

	/**
	 * Stores given analysis results of a partition in the index after removing
	 * ignored findings. Moves element results to a new index under a new
	 * partition name. Findings results are removed if they only contain
	 * ignored findings.
	 * 
	 * @param partition
	 *            The partition under which the results are stored.
	 * @param originalPaths
	 *            The original paths of source data.
	 * @param transformedPaths
	 *            The transformed paths. Must have same size as paths, where the
	 *            ith entry in transformedPaths index transfers the ith entry in
	 *            paths.
	 * @param elementResults
	 *            The element results for the original paths, in the same order.
	 * @param resultIndex
	 *            The index which this method writes to
	 * @param findingCategoriesToRemove
	 *            set of categories for which to remove findings (parts of
	 *            issues data)
	 */
	static void storeElementResults(String partition, List<String> originalPaths,
			List<String> transformedPaths, List<ExternalAnalysisResults> elementResults, ExternalAnalysisResultIndex resultIndex,
			Set<String> findingCategoriesToRemove) throws StorageException {
		PairList<String, ExternalAnalysisResults> pathToResultValues = new PairList<>();

		// The loop is driven by transformedPaths; originalPaths and elementResults must be at
		// least as long and index-aligned with it.
		for (int i = 0; i < transformedPaths.size(); i++) {
			ExternalAnalysisResults elementResult = elementResults.get(i);
			if (elementResult == null) {
				LOGGER.error("Missing external analysis data for path {} in partition {}. Skipping.",
						originalPaths.get(i), partition);
				continue;
			}
			// Timestamp normalisation must come before the emptiness check below so that otherwise
			// identical findings produce identical stored values.
			elementResult.executeOnType(ExternalAnalysisResultFindings.class,
					ExternalAnalysisResultIndexUtils::removeAnalysisTimestamp);
			elementResult.executeOnType(ExternalAnalysisResultFindings.class,
					findings -> removeFindingsOfCategory(findings, findingCategoriesToRemove));
			elementResult.executeOnType(ExternalAnalysisResultCompileCommand.class,
					ExternalAnalysisResultIndexUtils::filterCompilationCommandDefinitions);

			// remove findings results that became empty
			elementResult.removeIfType(ExternalAnalysisResultFindings.class,
					findings -> findings.getData().isEmpty());

			// Results that end up empty are not written, and because the stale-path removal
			// already ran, such a path is left without an entry in the output.
			if (!elementResult.isEmpty()) {
				// The type check applies only to paths whose name actually changed; unchanged
				// paths may hold any result type.
				if (!originalPaths.get(i).equals(transformedPaths.get(i))) {
					assertAllExternalDataIsPathMappable(elementResult);
				}
				pathToResultValues.add(transformedPaths.get(i), elementResult);
			}
		}

		resultIndex.setAnalysisResults(partition, pathToResultValues);
	}

	/**
	 * Removes element results of the given partition for paths which do not
	 * exist in updated paths. This is required for path mapping of, for
	 * example, {@link ExternalAnalysisResultCompileCommand} in which we only
	 * specify the file from which the compile command results are derived. If
	 * such a file does not exist in mappable paths or its path is modified we
	 * need to remove the old path entry to enforce uniform keys on the output
	 * store. An example for such a scenario can be obtained by renaming a first
	 * level directory.
	 */
	private static void removeNoLongerExistingElementResults(ExternalAnalysisResultIndex resultIndex,
			String partition, List<String> mappedPaths) throws StorageException {
		Set<String> pathsToRemove = new HashSet<>(resultIndex.getAllElementPaths(partition));
		// An empty mappedPaths list removes every existing path of the partition.
		CollectionUtils.removeAll(pathsToRemove, mappedPaths);
		resultIndex.removeElementResults(partition, new ArrayList<>(pathsToRemove));
	}

	/**
	 * Removes all findings that are contained in the given set of finding
	 * categories.
	 * 
	 * @param findings
	 *            The external analysis findings (import data) which should be
	 *            updated.
	 * @param findingCategoriesToRemove
	 *            set of categories for which to remove findings (parts of
	 *            issues data)
	 */
	private static void removeFindingsOfCategory(ExternalAnalysisResultFindings findings,
			Set<String> findingCategoriesToRemove) {
		findings.removeIf(finding -> findingCategoriesToRemove.contains(finding.getCategoryName()));
	}

	/**
	 * Asserts all external analysis data in the given element results supports
	 * path transformation.
	 */
	private static void assertAllExternalDataIsPathMappable(ExternalAnalysisResults elementResults) {
		// For example, a result also holding compile command data yields that type's canonical
		// name here, which aborts the whole copy.
		Set<String> unsupportedResults = CollectionUtils
				.subtract(elementResults.getCanonicalTypeNames(),
						EXTERNAL_ANALYSIS_RESULTS_CLASSES_THAT_ALLOW_PATH_TRANSFORMATION);
		if (!unsupportedResults.isEmpty()) {
			throw new AssertionError("Store contains external analysis data that don't support path transformation: "
					+ unsupportedResults);
		}
	}

	/**
	 * Writes the commit info, including the recorded delta, to the result
	 * index.
	 * 
	 * @param commit
	 *            The commit info to write.
	 * @param recordingStore
	 *            The result store on which tracks created (or updated) key
	 *            value pairs.
	 * @param resultIndex
	 *            The index on the result store.
	 */
	static ExternalAnalysisCommitInfo writeCommit(ExternalAnalysisCommitInfo commit,
			RecordingStore recordingStore, ExternalAnalysisResultIndex resultIndex)
			throws StorageException {
		// Unlike copyCommit, the partition of the incoming commit info is kept as it is.
		KeyDelta delta = IntegrateImportedAnalysisResultsTrigger.stripPartitionPrefix(recordingStore.obtainDelta(),
				commit.getPartition());
		ExternalAnalysisCommitInfo outputCommit = new ExternalAnalysisCommitInfo(commit, delta);
		resultIndex.setCommitInfo(outputCommit);
		return outputCommit;
	}


	/**
	 * Removes analysis timestamp (sets it to a fixed value) for all findings to
	 * allow uniform keys when merging element results for artifacts.
	 */
	private static void removeAnalysisTimestamp(ExternalAnalysisResultFindings externalAnalysisResult) {
		for (IndexFinding finding : externalAnalysisResult.getData()) {
			// Any fixed value works as long as every copy uses the same one; 1 is used here.
			finding.setAnalysisTimestamp(1);
		}
	}

	/**
	 * Removes definitions and search paths matching the system pattern from
	 * compile commands to allow identical uniform keys for core type entities
	 * when merging element results of artifacts.
	 */
	private static void filterCompilationCommandDefinitions(
			ExternalAnalysisResultCompileCommand externalAnalysisResult) {
		CompilationCommand compilationCommand = externalAnalysisResult.getData();
		compilationCommand.removeDefinitionsWithMatchingSystemPattern();
		compilationCommand.removeSearchPathsWithMatchingSystemPattern();
	}
}
