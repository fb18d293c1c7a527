package com.melnevo.index.testgap.plsql;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.IndexDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoContainer;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.SourceLocation;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * A change processor analysis step that extracts the mapping between HProf location (package name and method name) and
 * source code location from {@link MethodInfoIndex} and builds the {@link HProfMethodMappingIndex}.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class HProfMethodMappingSynchronizer extends ChangeProcessorAnalysisStep {

	/** Access to the resources with their method information. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MethodInfoIndex methodInfoIndex;

	/**
	 * Access to the resources with their method information for the previous revision. This is needed to find out what
	 * mappings need to be deleted.
	 */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private MethodInfoIndex previousMethodInfoIndex;

	/** The changes in the {@link MethodInfoIndex}. */
	@DeltaSource(MethodInfoIndex.class)
	private IndexDelta<UniformPath> methodInfoDelta;

	/** Access to the token element index to identify package names. */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "content")
	private TokenElementIndex contentIndex;

	/**
	 * Access to the token element index for the previous revision to identify package names of resources that are
	 * deleted/modified or to determine methods that have been removed.
	 */
	@IndexAccess.Named(mode = EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY, name = "content")
	private TokenElementIndex previousContentIndex;

	/** The mapping from HProf location to source code locations. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private HProfMethodMappingIndex mappingIndex;

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Removes the mapping keys of every deleted, added or changed PL/SQL path, then writes fresh
	 * keys only for added or changed paths. A changed file therefore has its old keys cleared
	 * before its new ones are stored.
	 */
	@Override
	public void execute() throws StorageException {

		// PL/SQL paths are filtered against the current content index for added or changed files.
		// Deleted files no longer exist there, so they are filtered against the previous
		// revision's index.
		List<UniformPath> addedOrChangedPlSqlPaths = onlyPlSqlPaths(methodInfoDelta.getAddedOrChangedKeys(), contentIndex);
		List<UniformPath> pathsToDeleteMappingsFor = onlyPlSqlPaths(methodInfoDelta.getDeletedKeys(), previousContentIndex);
		// Changed files are also queued for deletion, so that mappings of methods renamed or
		// removed from a file do not survive alongside the new ones.
		pathsToDeleteMappingsFor.addAll(addedOrChangedPlSqlPaths);

		// Deleting must come before persisting new mappings. Otherwise keys that stay the same
		// across revisions would be written and then removed again.
		removePreviousMappings(pathsToDeleteMappingsFor);

		determineAndPersistNewMappings(addedOrChangedPlSqlPaths);
	}

	/**
	 * Removes all previous mappings from the {@link #mappingIndex} for all added/deleted/modified files.
	 */
	private void removePreviousMappings(List<UniformPath> pathsToDeleteMappingsFor) throws StorageException {
		List<String> keysToDelete = new ArrayList<>();
		// Old keys are rebuilt from the previous revision's method infos and token elements. They
		// must match the keys that were written when that revision was processed.
		for (var pathAndMethods : previousMethodInfoIndex.getMethodContainersWithoutCrossAnnotationInfoByUniformPath(
				pathsToDeleteMappingsFor).entrySet()) {
			MethodInfoContainer container = pathAndMethods.getValue();
			// Paths without a previous container, for example newly added files, have nothing to
			// delete.
			if (container == null) {
				continue;
			}

			TokenElementInfo tokenElementInfo = previousContentIndex.getTokenElement(pathAndMethods.getKey());
			for (var methodInfo : container.getAllMethodInfos(pathAndMethods.getKey())) {
				// Methods whose package cannot be resolved never produced a key, so there is
				// nothing to remove for them.
				createMethodKey(methodInfo, tokenElementInfo).ifPresent(keysToDelete::add);
			}
		}

		mappingIndex.removeSourceLocations(keysToDelete);
	}

	/**
	 * Determines new mapping entries to be added for all added/modified resources and persists them in HProf mapping
	 * index.
	 */
	private void determineAndPersistNewMappings(List<UniformPath> addedOrChangedPlSqlFiles) throws StorageException {
		PairList<String, SourceLocation> values = new PairList<>();
		// A single batch write covers all added or changed files, rather than one write per file.
		for (var pathAndMethods : methodInfoIndex.getMethodContainersWithoutCrossAnnotationInfoByUniformPath(
				addedOrChangedPlSqlFiles).entrySet()) {
			addMappingsForPath(pathAndMethods.getKey(), pathAndMethods.getValue(), values);
		}

		mappingIndex.setSourceLocations(values);
	}

	/**
	 * Adds all mapping entries to {@code result} for the given {@code path} and its associated {@code methodInfos}.
	 */
	private void addMappingsForPath(UniformPath path, MethodInfoContainer methodInfos,
			PairList<String, SourceLocation> result) throws StorageException {
		TokenElementInfo tokenElementInfo = contentIndex.getTokenElement(path);

		for (var methodInfo : methodInfos.getAllMethodInfos(path)) {
			Optional<String> methodKey = createMethodKey(methodInfo, tokenElementInfo);

			// Methods without a resolvable package are skipped with a warning. The remaining
			// methods of the file are still mapped.
			methodKey.ifPresentOrElse(key -> result.add(key, getSourceLocation(methodInfo)), () ->
					LOGGER.warn(
							() -> "Package and/or method " + methodInfo.getMethodName() + " not found in file " +
									methodInfo.getUniformPath()));
		}
	}

	/** Returns the source location from {@link AssociatedMethodInfo}. */
	private static SourceLocation getSourceLocation(AssociatedMethodInfo methodInfo) {
		String uniformPath = methodInfo.getUniformPath().toStringAsMigrationFrontier();
		return new SourceLocation(methodInfo.getLineBasedRegion(), uniformPath);
	}

	/** Returns package name for the given {@link AssociatedMethodInfo} or Optional.empty() if it could not be found. */
	private static Optional<String> extractPackageName(AssociatedMethodInfo methodInfo, TokenElementInfo tokenElementInfo) {
		OffsetBasedRegion region = methodInfo.getAssociatedRegion();
		Optional<ShallowEntity> method = ShallowParsingUtils.getMethod(
				tokenElementInfo.getShallowEntitiesWithPreprocessorTokens(), region);
		// The package name is the name of the enclosing shallow entity, upper-cased. It is empty
		// if no method entity covers the region.
		return method.map(ShallowEntity::getParent).map(ShallowEntity::getName).map(String::toUpperCase);
	}

	/** Creates the Hprof DB method key for the given {@link AssociatedMethodInfo} (assumed to be from PL/SQL resource). */
	private static Optional<String> createMethodKey(AssociatedMethodInfo methodInfo, TokenElementInfo tokenElementInfo) {
		String procedureName = methodInfo.getMethodName().toUpperCase();
		// The key has the form PACKAGE.PROCEDURE, both parts upper-cased. For example, package
		// "billing" with method "calc" gives "BILLING.CALC".
		return extractPackageName(methodInfo, tokenElementInfo).map(packageName -> packageName + "." + procedureName);
	}

	/**
	 * Filters the given {@code uniformPaths} to just PL/SQL paths.
	 */
	private static List<UniformPath> onlyPlSqlPaths(List<UniformPath> uniformPaths, TokenElementIndex contentIndex)
			throws StorageException {
		// This relies on getTokenElementsForPaths returning one element per input path, in the
		// same order. The loop below pairs the results with the paths by index.
		List<Boolean> isPlSql = CollectionUtils.map(contentIndex.getTokenElementsForPaths(uniformPaths),
				element -> element.getLanguage() == ELanguage.PLSQL);

		List<UniformPath> result = new ArrayList<>();
		for (int i = 0; i < uniformPaths.size(); i++) {
			if (isPlSql.get(i)) {
				result.add(uniformPaths.get(i));
			}
		}
		return result;
	}

}
