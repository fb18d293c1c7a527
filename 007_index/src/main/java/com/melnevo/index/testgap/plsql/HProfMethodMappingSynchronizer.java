package com.melnevo.index.testgap.plsql;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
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
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Maps the HProf method names to source locations for PLSQL.
 * Executed during commit analysis.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class HProfMethodMappingSynchronizer extends ChangeProcessorAnalysisStep {

	/** Current method infos. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MethodInfoIndex methodInfoIndex;

	/** Old method infos */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private MethodInfoIndex previousMethodInfoIndex;

	/** The key-based delta of method info index. */
	@DeltaSource(MethodInfoIndex.class)
	private KeyDelta methodInfoDelta;

	/** Index of file contents. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	/** Index of file contents of the previous revision. */
	@IndexAccess(value = EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY, indexName = "content")
	private TokenElementIndex previousContentIndex;

	/** The mapping index. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private HProfMethodMappingIndex mappingIndex;

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		// Paths are checked against the current content index because added or changed files exist
		// in the current revision.
		List<String> addedOrChangedPlSqlPaths = onlyPlSqlPaths(
				MethodInfoIndex.getUniformPathsFromDelta(methodInfoDelta.getAddedOrChangedKeysAsStrings()),
				contentIndex);
		// Deleted paths only exist in the previous revision, so their language has to be looked up
		// in the previous content index.
		List<String> pathsToDeleteMappingsFor = onlyPlSqlPaths(
				MethodInfoIndex.getUniformPathsFromDelta(methodInfoDelta.getDeletedKeysAsStrings()),
				previousContentIndex);

		// Complete list of changed file paths to delete all mappings for old methods of the current changed file.
		pathsToDeleteMappingsFor.addAll(addedOrChangedPlSqlPaths);

		// Removal must run before insertion, because changed paths are in both lists and their
		// fresh keys would otherwise be deleted again.
		removePreviousMappings(pathsToDeleteMappingsFor);
		determineAndPersistNewMappings(addedOrChangedPlSqlPaths);
	}

	/**
	 * Removes all the existing mappings for the methods in the provided paths.
	 */
	private void removePreviousMappings(List<String> pathsToDeleteMappingsFor) throws StorageException {
		List<String> keysToDelete = new ArrayList<>();
		// Old keys are rebuilt from the previous method infos and content, since the key depends
		// on the enclosing package as it was parsed then.
		for (Map.Entry<String, MethodInfoContainer> pathAndMethods : previousMethodInfoIndex
				.getMethodContainersWithoutCrossAnnotationInfoByUniformPath(pathsToDeleteMappingsFor).entrySet()) {
			MethodInfoContainer container = pathAndMethods.getValue();
			// A path can have no previous container, for example when the file is new; there is
			// nothing to remove for it.
			if (container == null) {
				continue;
			}
			TokenElementInfo tokenElementInfo = previousContentIndex.getTokenElement(pathAndMethods.getKey());
			for (AssociatedMethodInfo methodInfo : container.getAllMethodInfos(pathAndMethods.getKey())) {
				// Methods whose package cannot be found never got a key, so there is nothing to
				// remove for them either.
				createMethodKey(methodInfo, tokenElementInfo).ifPresent(keysToDelete::add);
			}
		}
		mappingIndex.removeSourceLocations(keysToDelete);
	}

	/**
	 * Finds the name and region of all methods in the given files and stores
	 * their source locations by method key.
	 */
	private void determineAndPersistNewMappings(List<String> addedOrChangedPlSqlFiles) throws StorageException {
		PairList<String, SourceLocation> values = new PairList<>();
		for (Map.Entry<String, MethodInfoContainer> pathAndMethods : methodInfoIndex
				.getMethodContainersWithoutCrossAnnotationInfoByUniformPath(addedOrChangedPlSqlFiles).entrySet()) {
			// Entries for all files are gathered first and written in a single call.
			addMappingsForPath(pathAndMethods.getKey(), pathAndMethods.getValue(), values);
		}
		mappingIndex.setSourceLocations(values);
	}

	/**
	 * Adds the available mappings for the given path.
	 */
	private void addMappingsForPath(String path, MethodInfoContainer methodInfos,
			PairList<String, SourceLocation> result) throws StorageException {
		TokenElementInfo tokenElementInfo = contentIndex.getTokenElement(path);
		// Converts the character offsets stored in method infos into line numbers of the same
		// text.
		LineOffsetConverter offsetConverter = new LineOffsetConverter(tokenElementInfo.getText());

		for (AssociatedMethodInfo methodInfo : methodInfos.getAllMethodInfos(path)) {
			Optional<String> methodKey = createMethodKey(methodInfo, tokenElementInfo);
			// Methods without a resolvable enclosing package are skipped with only a warning, so
			// they simply have no mapping.
			methodKey.ifPresentOrElse(key -> result.add(key, getSourceLocation(methodInfo, offsetConverter)),
					() -> LOGGER.warn((Supplier<?>) () -> "Package and/or method " + methodInfo.getMethodName()
							+ " not found in file " + methodInfo.getUniformPath()));
		}
	}

	/** Returns the {@link SourceLocation} for the given {@code methodInfo}. */
	private static SourceLocation getSourceLocation(AssociatedMethodInfo methodInfo,
			LineOffsetConverter offsetConverter) {
		String uniformPath = methodInfo.getUniformPath();
		OffsetBasedRegion offsetBasedRegion = methodInfo.getAssociatedRegion();

		// Both ends are converted with the same converter, so the region covers the method's start
		// and end lines inclusively.
		int startLine = offsetConverter.getLine(offsetBasedRegion.getStart());
		int endLine = offsetConverter.getLine(offsetBasedRegion.getEnd());
		return new SourceLocation(new LineBasedRegion(startLine, endLine), uniformPath);
	}

	/**
	 * Extracts the package name for the given {@code methodInfo} and
	 * {@code tokenElementInfo}.
	 */
	private static Optional<String> extractPackageName(AssociatedMethodInfo methodInfo,
			TokenElementInfo tokenElementInfo) {
		OffsetBasedRegion region = methodInfo.getAssociatedRegion();

		// The package name is taken from the parent of the shallow entity covering the method
		// region; if no such method entity exists, the result is empty.
		return ShallowParsingUtils.getMethod(tokenElementInfo.getShallowEntitiesWithPreprocessorTokens(), region)
				.map(ShallowEntity::getParent)
				.map(ShallowEntity::getName)
				.map(String::toUpperCase);
	}

	/**
	 * Returns the method key, consisting of the upper case package name and
	 * procedure name separated by a dot.
	 */
	private static Optional<String> createMethodKey(AssociatedMethodInfo methodInfo, TokenElementInfo tokenElementInfo) {
		// Both parts are upper-cased so lookups do not depend on letter case, as PL/SQL
		// identifiers are case-insensitive; for example, pkg_a with run becomes PKG_A.RUN.
		String procedureName = methodInfo.getMethodName().toUpperCase();
		return extractPackageName(methodInfo, tokenElementInfo)
				.map(packageName -> packageName + "." + procedureName);
	}

	/**
	 * Returns the filtered list of paths that represent {@link ELanguage#PLSQL} files.
	 */
	private static List<String> onlyPlSqlPaths(List<String> uniformPaths, TokenElementIndex contentIndex)
			throws StorageException {
		// This relies on getTokenElements returning one element per path, in the same order, so
		// the two lists can be matched by index.
		List<Boolean> isPlSql = CollectionUtils
				.map(contentIndex.getTokenElements(uniformPaths), element -> element.getLanguage() == ELanguage.PLSQL);

		List<String> result = new ArrayList<>();
		for (int i = 0; i < uniformPaths.size(); i++) {
			if (isPlSql.get(i)) {
				result.add(uniformPaths.get(i));
			}
		}
		return result;
	}

}
