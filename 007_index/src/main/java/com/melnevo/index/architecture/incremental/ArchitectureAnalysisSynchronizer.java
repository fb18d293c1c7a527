/*
 * Keeps the architecture mapping index in step with each analysed change set. `execute` first
 * removes mappings of deleted architecture files, then rebuilds and stores mappings for added or
 * changed architecture files. After that, if types or type dependencies changed, it updates the
 * stored mapping of every other architecture. Each architecture runs as its own parallel batch of
 * size one, and results are gathered into a shared list under `synchronized` before being written
 * with a single call.
 */
package com.melnevo.index.architecture.incremental;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.dependencies.TypeDependencyIndex;
import com.melnevo.index.dependencies.TypeIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Analysis step that processes changes to architectures and updates the data stored in the project index.
 *
 * <p>
 * This step takes as input the deltas of the content index, the {@link TypeDependencyIndex} and the
 * {@link TypeIndex}.
 * </p>
 *
 * The step then updates the {@link ArchitectureMappingIndex} with the new state of the architectures.
 * This includes updating the component mappings of types that were added, changed, and deleted.
 */
@AnalysisStep(hints = {
		EAnalysisStepParameter.MERGE_INPUT_DELTAS })
public class ArchitectureAnalysisSynchronizer extends ChangeProcessorAnalysisStep {

	// Supplies the text of changed architecture files and is also handed to the updater.
	@IndexAccess(indexName = "content", value = EIndexAccessMode.READ_ONLY)
	private TokenElementIndex contentIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TypeDependencyIndex typeDependencyIndex;

	// The only index this step writes; all results and removals go here.
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ArchitectureMappingIndex architectureMetaInfoIndex;

	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	@DeltaSource(value = TypeIndex.class, indexName = "types")
	private KeyDelta typeDelta;

	@DeltaSource(value = TypeDependencyIndex.class, indexName = "type-dependencies")
	private KeyDelta typeDependencyDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TypeIndex typeIndex;

	// Previous revision's type dependencies, given to the updater alongside the current ones.
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private TypeDependencyIndex previousRevisionTypeIndex;

	@Override
	public void execute() throws SolmeRioException, ExecutionException {
		// Changed architectures are computed first so that the later update can skip them, since
		// they were just rebuilt against the current types.
		List<String> changedArchitectures = analyzeChangedArchitectures();
		updateArchitectures(changedArchitectures);
	}

	private void updateArchitectures(List<String> changedArchitectures) throws SolmeRioException, ExecutionException {
		// If neither the type delta nor the type-dependency delta has entries, the stored mappings
		// of unchanged architectures are left untouched.
		if (typeDelta.isEmpty() && typeDependencyDelta.isEmpty()) {
			return;
		}
		ArchitectureComponentMappingUpdater updater = new ArchitectureComponentMappingUpdater(contentIndex,
				architectureMetaInfoIndex, typeDelta, typeDependencyDelta, typeIndex, previousRevisionTypeIndex,
				typeDependencyIndex, getParallelTaskExecutor());
		List<String> architectures = architectureMetaInfoIndex.getAllArchitectures();
		// For example, if all architectures are [a, b, c] and b was rebuilt, only a and c are
		// updated here.
		architectures.removeAll(changedArchitectures);
		PairList<String, TypeComponentMapping> result = new PairList<>();
		executeInParallelBatches(architectures, architecturesBatch -> {
			// The batch size of 1 means each batch holds exactly one path.
			String architecturePath = CollectionUtils.getAny(architecturesBatch);
			TypeComponentMapping updatedMapping = updater.updateComponentMapping(architecturePath);

			// A null mapping is not added to the result.
			if (updatedMapping != null) {
				Pair<String, TypeComponentMapping> tmpResult = Pair.createPair(architecturePath, updatedMapping);

				// Batches run in parallel, so adds to the shared list are serialised on it.
				synchronized (result) {
					result.add(tmpResult);
				}
			}
		}, 1);

		architectureMetaInfoIndex.setArchitecturesAndChanges(result);
	}

	private List<String> analyzeChangedArchitectures() throws StorageException, ExecutionException {
		// Deleted architectures are removed before any new mappings are written.
		removeMappingsForDeletedArchitectures();

		List<String> changedArchitectures = ArchitectureAnalysisUtils
				.filterArchitectureFiles(contentDelta.getAddedOrChangedKeysAsStrings());
		// With no changed architecture files, an empty list is returned, so the update step
		// excludes nothing.
		if (changedArchitectures.isEmpty()) {
			return changedArchitectures;
		}

		List<TokenElementInfo> changedArchitectureElements = contentIndex.getTokenElements(changedArchitectures);

		PairList<String, TypeComponentMapping> results = new PairList<>();

		ArchitectureComponentMapper analyzer = new ArchitectureComponentMapper(typeDependencyIndex, typeIndex,
				getParallelTaskExecutor());
		// A batch size of 1 gives each task a single architecture element.
		executeInParallelBatches(changedArchitectureElements, architecturesBatch -> {
			Pair<String, TypeComponentMapping> result = analyzer.createComponentMapping(architecturesBatch);
			if (result != null) {
				synchronized (results) {
					results.add(result);
				}
			}
		}, 1);

		architectureMetaInfoIndex.setArchitecturesAndChanges(results);

		return changedArchitectures;
	}

	// Only deleted content keys that are architecture files are passed on for removal.
	private void removeMappingsForDeletedArchitectures() throws StorageException {
		List<String> deletedArchitectures = ArchitectureAnalysisUtils
				.filterArchitectureFiles(contentDelta.getDeletedKeysAsStrings());
		architectureMetaInfoIndex.removeArchitectures(deletedArchitectures);
	}

}
