/*
 * Keeps the two architecture-scoped dependency indices, one keyed by file and one by type, in step
 * with changes to the type dependency index. Each run creates fresh calculators from the read-only
 * type, type dependency and module indices. It then removes the entries for deleted keys, and
 * their third-party dependencies, from both indices. Finally, it recomputes and stores entries for
 * the changed paths and for every path that depends on them.
 */
package com.melnevo.index.architecture.incremental;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.dependencies.DependencyListIndex;
import com.melnevo.index.dependencies.ProjectModuleIndex;
import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.dependencies.TypeDependencyIndex;
import com.melnevo.index.dependencies.TypeIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * AnalysisStep that only updates the dependency indices relevant to the architecture assessment.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class ArchitectureScopeSynchronizer extends ChangeProcessorAnalysisStep {

	/** All dependencies between types. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TypeDependencyIndex typeDependencyIndex;

	/** {@link KeyDelta} with changes since the last run. */
	@DeltaSource(TypeDependencyIndex.class)
	private KeyDelta typeDependencyDelta;

	/** All types of a module/file. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TypeIndex typeIndex;
	/** Information about which project has which modules (required to resolve the dependencies). */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ProjectModuleIndex projectModuleIndex;

	/** All dependencies between projectFiles references by the locations of the dependency. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ArchitectureFileDependenciesIndex architectureFileDependencyIndex;

	/** All dependencies between types referenced by the locations of the dependency. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ArchitectureTypeDependenciesIndex architectureTypeDependencyIndex;

	/**
	 * Created anew in each execute call from the current indices, and null before the first run;
	 * the same applies to the file calculator below.
	 */
	private TypeDependencyCalculator typeDependencyCalculator;

	private FileDependencyCalculator fileDependencyCalculator;

	/** All dependents of a module/file (required to recalculate the architecture scoped dependency indices). */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "inverse-dependencies")
	private DependencyListIndex inverseDependencyIndex;

	/**
	 * Removal runs before recalculation, and both removal steps read the same deleted keys from
	 * the dependency delta.
	 */
	@Override
	public void execute() throws SolmeRioException, ExecutionException {
		typeDependencyCalculator = new TypeDependencyCalculator(typeDependencyIndex, typeIndex);
		fileDependencyCalculator =
				new FileDependencyCalculator(typeDependencyIndex, typeIndex, projectModuleIndex);
		// remove dependencies of keys deleted according to the type dependency delta
		handleRemovedFiles();
		handleRemovedTypes();
		handleChangedTypeDependencies();
	}

	private void handleRemovedFiles() throws StorageException {
		List<String> keysToDelete = typeDependencyDelta.getDeletedKeysAsStrings();
		// The third-party dependencies of the deleted keys, as found by the file calculator, are
		// removed together with the keys themselves.
		keysToDelete.addAll(fileDependencyCalculator.getThirdPartyDependencies(keysToDelete));
		architectureFileDependencyIndex.removeDependencies(keysToDelete);
	}

	private void handleRemovedTypes() throws StorageException {
		List<String> keysToDelete = typeDependencyDelta.getDeletedKeysAsStrings();
		// The same deleted keys are extended with the third-party dependencies found by the type
		// calculator before they are removed from the type-keyed index.
		keysToDelete.addAll(typeDependencyCalculator.getThirdPartyDependencies(keysToDelete));
		architectureTypeDependencyIndex.removeDependencies(keysToDelete);
	}

	private void handleChangedTypeDependencies() throws StorageException {
		List<String> changedUniformPaths = typeDependencyDelta.getAddedOrChangedKeysAsStrings();
		// Dependents of the changed paths are added because their stored entries can refer to
		// those paths and need recalculating. Null entries from the inverse index are skipped.
		List<String> affectedUniformPaths =
				inverseDependencyIndex.getDependencies(changedUniformPaths).stream().filter(Objects::nonNull)
						.flatMap(Collection::stream).toList();
		changedUniformPaths.addAll(affectedUniformPaths);

		// The set removes duplicates, so a changed path that also depends on another changed path
		// is looked up only once.
		Set<String> paths = new HashSet<>(changedUniformPaths);
		PairList<String, ArrayList<TypeDependencies>> typeDependenciesByPath =
				typeDependencyIndex.getTypeDependenciesPerUniformPath(new ArrayList<>(paths));
		// The type calculator takes one flat list of all type dependencies, while the file
		// calculator below gets them grouped by path.
		List<TypeDependencies> dependencies =
				typeDependenciesByPath.extractSecondList().stream().flatMap(Collection::stream).toList();

		Map<String, ListMap<String, ElementLocation>> typeDependencies =
				typeDependencyCalculator.createDependencies(dependencies);
		architectureTypeDependencyIndex.storeDependencies(typeDependencies);
		Map<String, ListMap<String, ElementLocation>> fileDependencies =
				fileDependencyCalculator.createDependencies(typeDependenciesByPath);
		architectureFileDependencyIndex.storeDependencies(fileDependencies);
	}

}
