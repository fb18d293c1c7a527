/*
 * Rebuilds the index that maps SCOV IDs to method locations for ABAP files touched by the content
 * delta. First it removes the mappings, by object name, of every deleted or added/changed ABAP
 * path and of all files that included them transitively in the previous revision's include index.
 * Then, for every cleaned path that still exists, it loads the file and everything it transitively
 * includes in the current revision. Each non-empty method implementation is mapped to a SCOV ID
 * built from the including file's path. The location keeps the file where the method is written,
 * so an include's methods are mapped under every program that pulls it in.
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

import eu.galriro.check.framework.abap.AbapUtils;
import eu.galriro.check.framework.abap.ParsedAbapElementPath;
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
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jspecify.annotations.Nullable;

@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class AbapMethodMappingSynchronizer extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "content")
	private TokenElementIndex contentIndex;
	@DeltaSource.Named(index = TokenElementIndex.class, name = "content")
	private KeyDelta contentDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private AbapIncludeIndex includeIndex;

	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private AbapIncludeIndex oldIncludeIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private AbapScovMethodMappingIndex mappingIndex;

	@Override
	public void execute() throws StorageException {

		// The language is judged from the path alone, since deleted files no longer have current
		// content.
		List<String> deletedAbapFiles = onlyAbapPaths(contentDelta.getDeletedKeysAsStrings());
		HashSet<String> pathsToClean = new HashSet<>(deletedAbapFiles);
		pathsToClean.addAll(onlyAbapPaths(contentDelta.getAddedOrChangedKeysAsStrings()));
		// Added / Changed files affect all files including them transitively, so their mappings are cleaned as well
		pathsToClean.addAll(oldIncludeIndex.getInboundsTransitive(new ArrayList<>(pathsToClean)).getValues());

		// Mappings are dropped per object; a path that cannot be parsed is logged and skipped,
		// which leaves its old mappings in place.
		for (String path : pathsToClean) {
			try {
				mappingIndex.removeMappingsByObjectName(pathToObject(path));
			} catch (SolmeRioException e) {
				LOGGER.warn("Could not parse ABAP path " + path + ". Skipping path for clean up!", e);
			}
		}

		List<String> paths = new ArrayList<>();
		// Deleted files are left out so only paths with current content are remapped; including
		// files that were only cleaned because of an include are remapped here too.
		paths.addAll(CollectionUtils.differenceSet(pathsToClean, deletedAbapFiles));
		try {
			SetMap<ScovIdFeature, MethodLocation> mappings = getMappings(paths);
			mappingIndex.putMappings(mappings);
		} catch (StorageException e) {
			LOGGER.warn("Could not store mappings. Skipping update!", e);
		}
	}

	/** @param uniformPaths A list of ABAP uniform paths to create mappings for. */
	private SetMap<ScovIdFeature, MethodLocation> getMappings(List<String> uniformPaths)
			throws StorageException {
		SetMap<ScovIdFeature, MethodLocation> result = new SetMap<>();
		// Maps each requested path to every path it includes, directly or indirectly, in the
		// current revision.
		SetMap<String, String> outboundsTransitive = includeIndex.getOutboundsTransitive(uniformPaths);

		@SuppressWarnings("NullAway") Map<String, @Nullable TokenElementInfo> tokenElementsByPath = new HashMap<>();

		// Content for the requested paths and all their transitive includes is fetched in one
		// call; the union keeps a shared include from being requested twice.
		List<String> allPathsToLoadContentFor = new ArrayList<>(
				CollectionUtils.unionSet(outboundsTransitive.getValues(), uniformPaths));

		List<@Nullable TokenElementInfo> tokenElements = contentIndex.getTokenElements(allPathsToLoadContentFor);
		// Pairs results by position, relying on getTokenElements answering in request order;
		// missing content arrives as null and is handled in getAndExtract.
		for (int i = 0; i < allPathsToLoadContentFor.size(); i++) {
			tokenElementsByPath.put(allPathsToLoadContentFor.get(i), tokenElements.get(i));
		}

		for (String uniformPath : uniformPaths) {
			result.addAll(getAndExtract(uniformPath, tokenElementsByPath.get(uniformPath), uniformPath));

			for (String outbound : outboundsTransitive.getCollection(uniformPath)) {
				result.addAll(getAndExtract(outbound, tokenElementsByPath.get(outbound), uniformPath));
			}
		}
		return result;
	}

	/**
	 * featurePath supplies the object part of the SCOV ID, while uniformPath names the file whose
	 * content and offsets are used.
	 */
	private static SetMap<ScovIdFeature, MethodLocation> getAndExtract(String uniformPath, @Nullable TokenElementInfo elementForUniformPath, String featurePath) {
		SetMap<ScovIdFeature, MethodLocation> mappings = new SetMap<>();

		// Null content yields an empty result with an error log instead of an exception, so other
		// files still get mapped.
		if (elementForUniformPath == null) {
			LOGGER.error("Could not retrieve content for '" + uniformPath + "' - either the content delta or the "
					+ "AbapIncludeIndex contains invalid information.");
			return new SetMap<>();
		}

		try {
			List<ShallowEntity> rootEntities = elementForUniformPath.getShallowEntitiesWithoutPreprocessorTokens();
			// Only method implementations with a non-empty body are mapped
			List<ShallowEntity> methods = ShallowEntityTraversalUtils.selectEntities(rootEntities,
					AbapMethodMappingSynchronizer::isNonEmptyMethod);
			for (ShallowEntity method : methods) {
				MethodLocation location = new MethodLocation(UniformPathCompatibilityUtil.convert(uniformPath),
						new OffsetBasedRegion(method.getStartOffset(), method.getEndOffset()));
				mappings.add(getFeatureFor(featurePath, method), location);

			}
		} catch (SolmeRioException e) {
			// The catch sits outside the loop, so a failure stops extraction for this file but
			// keeps the mappings collected before it.
			LOGGER.error("Error extracting SCOV ID features for path {}, returning empty set", uniformPath, e);
		}
		return mappings;
	}

	private static String pathToObject(String uniformPath) throws SolmeRioException {
		// Throws for paths that do not parse as ABAP element paths; the caller logs and skips
		// those.
		return new ParsedAbapElementPath(uniformPath).getElementName().getObjectName();
	}

	/**
	 * @param path     Valid ABAP uniform path
	 * @param method   Method for which SCOV Id needs to be recreated
	 * @return SCOV Id that represents the given method in the way it can be found in the SCOV XML report
	 */
	private static ScovIdFeature getFeatureFor(String path, ShallowEntity method) throws SolmeRioException {
		ParsedAbapElementPath abapPath = new ParsedAbapElementPath(path);
		// The object name is the SCOV-formatted name of the including file, so the ID matches how
		// the coverage report lists the method.
		String scovObjectName = AbapUtils.formatNameForSCOV(abapPath);
		return ScovIdFeature.createFrom(scovObjectName, method);
	}

	private static boolean isNonEmptyMethod(ShallowEntity element) {
		return EShallowEntityType.METHOD == element.getType()
				// we only want actual method implementations, not method declarations.
				&& !"method declaration".equals(element.getSubtype())
				// we only want those methods that have children, i.e. a non-empty method body.
				&& element.hasChildren();
	}

	private static List<String> onlyAbapPaths(List<String> uniformPaths) {
		return CollectionUtils.filter(uniformPaths, path -> ELanguage.fromPath(path) == ELanguage.ABAP);
	}
}
