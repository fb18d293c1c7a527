/*
 * Keeps the SCOV ID feature to method location mapping in step with ABAP file changes. execute
 * first gathers the deleted and the added or changed ABAP paths, plus every file that transitively
 * included one of them in the previous revision, and removes all mappings for the objects of those
 * paths. It then rebuilds mappings for the gathered paths that still exist. getMappings loads
 * content for each such path and for every file it currently includes transitively, and
 * getAndExtract turns each method with a body into a feature and location pair.
 */
package com.melnevo.index.testgap.abap;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.testgap.MethodLocation;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.ParsedAbapElementPath;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * This updates the {@link AbapScovMethodMappingIndex}. It works in two phases -
 * first removing all entries for changed, removed or ones depending on modified
 * files or includes from the {@link AbapScovMethodMappingIndex} and after this
 * parsing all methods found in the modified files to add them to the mapping
 * index again.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class AbapMethodMappingSynchronizer extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private AbapIncludeIndex includeIndex;

	/**
	 * The previous revision's include links are used for clean-up, so files that included a
	 * changed file before this change are also cleaned, even if they no longer include it.
	 */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private AbapIncludeIndex oldIncludeIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private AbapScovMethodMappingIndex mappingIndex;

	/**
	 * First removes outdated mappings and after this fills the mapping index using
	 * the current method definitions.
	 */
	@Override
	public void execute() throws StorageException {
		List<String> deletedAbapFiles = onlyAbapPaths(contentDelta.getDeletedKeysAsStrings());
		HashSet<String> pathsToClean = new HashSet<>(deletedAbapFiles);
		pathsToClean.addAll(onlyAbapPaths(contentDelta.getAddedOrChangedKeysAsStrings()));
		pathsToClean.addAll(oldIncludeIndex.getInboundsTransitive(new ArrayList<>(pathsToClean)).getValues());

		for (String path : pathsToClean) {
			try {
				// Mappings are removed per object name, not per path. A path whose name cannot be
				// parsed is logged and skipped, and it is still re-parsed below.
				mappingIndex.removeMappingsByObjectName(pathToObject(path));
			} catch (SolmeRioException e) {
				LOGGER.warn("Could not parse ABAP path " + path + ". Skipping path for clean up!", e);
			}
		}

		// re-parse all cleaned paths that still exist
		List<String> paths = new ArrayList<>(CollectionUtils.differenceSet(pathsToClean, deletedAbapFiles));

		// A storage failure while reading content or storing mappings is logged and skips only the
		// re-adding; the removals above have already been applied.
		try {
			SetMap<ScovIdFeature, MethodLocation> mappings = getMappings(paths);
			mappingIndex.putMappings(mappings);
		} catch (StorageException e) {
			LOGGER.warn("Could not store mappings. Skipping update!", e);
		}
	}

	private SetMap<ScovIdFeature, MethodLocation> getMappings(List<String> uniformPaths) throws StorageException {
		SetMap<ScovIdFeature, MethodLocation> result = new SetMap<>();

		// Uses the current include links, so each path is paired with everything it now includes,
		// directly or indirectly.
		SetMap<String, String> outboundsTransitive = includeIndex.getOutboundsTransitive(uniformPaths);

		Map<String, @Nullable TokenElementInfo> tokenElementsByPath = new HashMap<>();
		// The union lets each file be loaded once in a single batch, even when several paths share
		// an include.
		List<String> allPathsToLoadContentFor = new ArrayList<>(
				CollectionUtils.unionSet(outboundsTransitive.getValues(), uniformPaths));
		List<@Nullable TokenElementInfo> tokenElements = contentIndex.getTokenElements(allPathsToLoadContentFor);
		// Pairs paths and results by position, so this relies on getTokenElements returning one
		// entry per requested key, in the same order.
		for (int i = 0; i < allPathsToLoadContentFor.size(); i++) {
			tokenElementsByPath.put(allPathsToLoadContentFor.get(i), tokenElements.get(i));
		}

		for (String uniformPath : uniformPaths) {
			result.addAll(getAndExtract(uniformPath, tokenElementsByPath.get(uniformPath), uniformPath));
			// The third argument stays the including path. A method found in include I, reached
			// from program P, gets a feature built from P's name and a location inside I.
			for (String outbound : outboundsTransitive.getCollection(uniformPath)) {
				result.addAll(getAndExtract(outbound, tokenElementsByPath.get(outbound), uniformPath));
			}
		}
		return result;
	}

	private static SetMap<ScovIdFeature, MethodLocation> getAndExtract(String uniformPath,
			@Nullable TokenElementInfo elementForUniformPath, String featurePath) {
		SetMap<ScovIdFeature, MethodLocation> mappings = new SetMap<>();
		// A missing element means a path from the delta or the include index has no content. It
		// yields no mappings rather than failing the whole step.
		if (elementForUniformPath == null) {
			LOGGER.error("Could not retrieve content for '" + uniformPath
					+ "' - either the content delta or the AbapIncludeIndex contains invalid information.");
			return new SetMap<>();
		}
		try {
			List<ShallowEntity> rootEntities = elementForUniformPath.getShallowEntitiesWithoutPreprocessorTokens();
			List<ShallowEntity> methods = ShallowEntityTraversalUtils.selectEntities(rootEntities,
					AbapMethodMappingSynchronizer::isNonEmptyMethod);
			for (ShallowEntity method : methods) {
				MethodLocation location = new MethodLocation(uniformPath,
						new OffsetBasedRegion(method.getStartOffset(), method.getEndOffset()));
				// Mappings go into a SetMap, so one feature may map to several locations, for
				// example when two included files define a method that yields the same feature.
				mappings.add(getFeatureFor(featurePath, method), location);
			}
		} catch (SolmeRioException e) {
			LOGGER.error("Error extracting SCOV ID features for path {}, returning empty set", uniformPath, e);
		}
		return mappings;
	}

	/**
	 * Throws SolmeRioException when the path cannot be parsed as an ABAP element path. execute
	 * catches this and skips the path.
	 */
	private static String pathToObject(String uniformPath) throws SolmeRioException {
		return new ParsedAbapElementPath(uniformPath).getElementName().getObjectName();
	}

	private static ScovIdFeature getFeatureFor(String path, ShallowEntity method) throws SolmeRioException {
		ParsedAbapElementPath abapPath = new ParsedAbapElementPath(path);
		String scovObjectName = AbapUtils.formatNameForSCOV(abapPath);
		return ScovIdFeature.createFrom(scovObjectName, method);
	}

	private static boolean isNonEmptyMethod(ShallowEntity element) {
		// Skips entities with the subtype "method declaration" and methods without children, so
		// only methods with a body are mapped.
		return EShallowEntityType.METHOD == element.getType() && !"method declaration".equals(element.getSubtype())
				&& element.hasChildren();
	}

	private static List<String> onlyAbapPaths(List<String> uniformPaths) {
		// Chooses the language from the path alone, because deleted files have no current content
		// that could be checked.
		return CollectionUtils.filter(uniformPaths, path -> ELanguage.fromPath(path) == ELanguage.ABAP);
	}

}
