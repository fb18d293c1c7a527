package com.melnevo.index.resource.reparsing_dependency;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.element_details.HiddenTokenElementDetail;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This analysis step detects which other files might need reparsing because the currently executed change processor
 * analysis would not have detected them.
 * <p>
 * We need to find all C and C++ files that include files that are added, removed or change to determine all files that
 * can be affected by that change and possibly might make the currently already stored results invalid.
 */
public class PreprocessorIncludeReparseTrigger extends ChangeProcessorAnalysisStep {

	/** Languages for which preprocessor include files need to be computed. */
	public static final Set<ELanguage> RELEVANT_LANGUAGES = EnumSet.of(
			ELanguage.CPP,
			ELanguage.C,
			ELanguage.OBJECTIVE_C,
			ELanguage.OBJECTIVE_CPP);

	/** Storage key in the delta of the {@link BasicTokenElementIndex}. */
	@DeltaSource(BasicTokenElementIndex.class)
	private KeyDelta basicContentIndexDelta;

	/** For querying the basic content index */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex basicContentIndex;

	/**
	 * The reparsing dependency indices of all parent revisions, used to look up which files include the changed or
	 * deleted files.
	 */
	@IndexAccess(value = EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY, indexName = PreprocessorIncludeReparsingDependencyIndex.INDEX_NAME)
	private List<PreprocessorIncludeReparsingDependencyIndex> parentReparsingDependencyIndices;

	/**
	 * Receives the paths of the files that must be reparsed in addition to the delta, keyed by the
	 * scheduling commit.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ReparseRequiredIndex reparseRequiredIndex;


	/**
	 * The order of the steps matters: first find direct includers, then the transitive hull, then
	 * drop delta paths, and filter hidden or unknown paths last.
	 */
	@Override
	public void execute() throws StorageException {
		List<String> deletedUniformPaths = basicContentIndexDelta.getDeletedKeysAsStrings();
		List<String> addedOrChangedUniformPaths = basicContentIndexDelta.getAddedOrChangedKeysAsStrings();

		Set<String> additionalUniformPathsToBeReparsed = new HashSet<>();
		// Deleted files count here because a file that included a now-removed header may now
		// resolve its include differently.
		additionalUniformPathsToBeReparsed.addAll(determineDirectlyDependentUniformPaths(deletedUniformPaths));
		additionalUniformPathsToBeReparsed
				.addAll(determineDirectlyDependentUniformPaths(addedOrChangedUniformPaths));

		// Collects files that include the includers, so a header change reaches every file that
		// takes it in indirectly.
		additionalUniformPathsToBeReparsed
				.addAll(determineTransitiveDependencyHull(additionalUniformPathsToBeReparsed));

		// paths that are already part of the delta need no additional reparsing
		CollectionUtils.removeAll(additionalUniformPathsToBeReparsed, deletedUniformPaths);
		CollectionUtils.removeAll(additionalUniformPathsToBeReparsed, addedOrChangedUniformPaths);

		removeAllHiddenOrUnknownPaths(additionalUniformPathsToBeReparsed);

		reparseRequiredIndex.storeAdditionalUniformPathsForReparsing(getSchedulingCommit(), additionalUniformPathsToBeReparsed);
	}

	/**
	 * Removes every path that has no basic token element, as well as every path whose element
	 * carries a hidden detail, so that only known visible files are scheduled.
	 */
	private void removeAllHiddenOrUnknownPaths(Set<String> additionalUniformPathsToBeReparsed) throws StorageException {
		Map<String, BasicTokenElementInfo> elements = basicContentIndex
				.getTokenElementsByPath(additionalUniformPathsToBeReparsed);
		for (Map.Entry<String, BasicTokenElementInfo> entry : elements.entrySet()) {
			if (entry.getValue().getFirstDetailOfType(HiddenTokenElementDetail.class).isPresent()) {
				additionalUniformPathsToBeReparsed.remove(entry.getKey());
			}
		}
		// Paths that the lookup returns no element for are dropped too, e.g. files that only
		// existed in the parent revision.
		additionalUniformPathsToBeReparsed.removeIf(Predicate.not(elements::containsKey));
	}

	/**
	 * The lookup goes by last path segment only, so every file named like a changed one counts,
	 * whatever its directory; e.g. "a/x.h" and "b/x.h" both match "x.h".
	 */
	private Set<String> determineDirectlyDependentUniformPaths(Collection<String> uniformPaths) throws StorageException {
		List<String> fileNames = CollectionUtils.map(uniformPaths,
				PreprocessorIncludeReparsingDependencyIndex::buildDependencyTargetStorageKeyForUniformPath);
		Set<String> dependentUniformPaths = new HashSet<>();
		// Every parent revision is asked, so a merge commit sees includers from each parent.
		for (PreprocessorIncludeReparsingDependencyIndex inverseIndex : parentReparsingDependencyIndices) {
			List<List<String>> uniformPathsIncludingFileNames = inverseIndex
					.getPathsIncludingFileNames(fileNames);
			for (List<String> uniformPathsIncludingFileName : uniformPathsIncludingFileNames) {
				// A null entry means no file in that parent includes the name.
				if (uniformPathsIncludingFileName == null) {
					continue;
				}
				dependentUniformPaths.addAll(uniformPathsIncludingFileName);
			}
		}
		return dependentUniformPaths;
	}

	/**
	 * This is a breadth-first walk over reverse include edges; the seeds are part of the result.
	 */
	private Set<String> determineTransitiveDependencyHull(Set<String> seedUniformPaths) throws StorageException {
		Set<String> transitiveHull = new HashSet<>(seedUniformPaths);
		Set<String> currentStep = new HashSet<>(seedUniformPaths);
		while (!currentStep.isEmpty()) {
			Set<String> nextDirectlyDependentPaths = determineDirectlyDependentUniformPaths(currentStep);

			// all next directly dependent uniform paths, except those already marked dependent
			nextDirectlyDependentPaths.removeAll(transitiveHull);

			currentStep = nextDirectlyDependentPaths;
			transitiveHull.addAll(nextDirectlyDependentPaths);
		}
		return transitiveHull;
	}
}
