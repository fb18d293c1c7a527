package com.melnevo.service.testgap.prioritization;

import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.structure.CyclomaticComplexityAnalyzer;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.service.testgap.method_history.MethodPredecessorUtils;
import com.melnevo.service.testgap.prioritization.metrics.MetricComputationContext;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jspecify.annotations.Nullable;

/**
 * Collects shared input data for prioritization metric computation.
 * Uses {@link TokenElementIndex} for file-level content/AST loading and {@link MethodInfoIndex} for method-level
 * "what was this method called at before?" lookups.
 * <p>
 * Current method content is loaded from {@link TokenElementIndex} (by path).
 * Reference content (predecessor method) is found via {@link MethodInfoIndex} predecessor chain, then loaded from
 * {@link TokenElementIndex} (by path, since the predecessor's file path may differ after renames).
 * <p>
 * For methods with {@link ETestGapState#UNTESTED_ADDITION}, the code is new and has no previous version —
 * reference data is left empty without invoking predecessor resolution here.
 */
class SharedInputDataCollector {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Pairs an {@link AssessedTgaData.AssessedMethodData} with the path/region on which code lookups (current and
	 * predecessor) should be performed.
	 */
	private record MethodWithCodeLocation(AssessedTgaData.AssessedMethodData method, MethodLocation codeLocation) {
		/**
		 * Uses the method's region together with its uniform path resolved to the code path as the code location.
		 */
		static MethodWithCodeLocation of(AssessedTgaData.AssessedMethodData method) {
			// The uniform path is resolved to its code path so that both the current and the
			// predecessor lookups hit the file that actually holds the source.
			MethodLocation location = method.getLocation();
			return new MethodWithCodeLocation(method,
					new MethodLocation(UniformPathCompatibilityUtil.convert(location.getUniformPath()).resolveToCodePath(),
							location.getRegion()));
		}
	}

	/**
	 * Both fields are null together when there is no reference version; a non-null location with a
	 * null element means the file could not be loaded at the reference commit.
	 */
	private record ReferenceData(@Nullable TokenElementInfo tokenElementInfo,
								 @Nullable MethodLocation referenceLocation) {
		static final ReferenceData EMPTY = new ReferenceData(null, null);

	}

	/**
	 * Collects {@link MethodPrioritizationInputData} for a batch of methods.
	 * Opens the {@link TokenElementIndex} once for the current version and batch-fetches the
	 * {@link AssociatedMethodInfo}s of all non-new methods.
	 * For each method: loads current content from {@link TokenElementIndex}, resolves the reference
	 * {@link AssociatedMethodInfo} via the predecessor chain, then loads the reference content
	 * from {@link TokenElementIndex}.
	 */
	static List<MethodPrioritizationInputData> collect(List<AssessedTgaData.AssessedMethodData> methods,
													   MetricComputationContext context) throws StorageException {
		CommitResolvingStorageSystem storage = context.indexLayer().openProjectStorageSystem(context.projectId());

		// Opened once per batch at the current commit; reference versions open their own index at
		// the predecessor's commit instead.
		TokenElementIndex currentIndex = TokenElementIndex.open(storage, HistoryAccessOption.readCommit(context.commit()));

		List<MethodWithCodeLocation> resolvedMethods = methods.stream().map(MethodWithCodeLocation::of).toList();

		// Batch-load current TokenElementInfos
		List<String> distinctCurrentPaths = resolvedMethods.stream()
				.map(m -> m.codeLocation().getUniformPath().toString())
				.distinct()
				.toList();
		// Paths are deduplicated first because several methods may share one file, so each file is
		// loaded only once.
		Map<String, TokenElementInfo> currentElements = currentIndex.getTokenElementsByUniformPath(distinctCurrentPaths);
		// A size mismatch is only logged; methods in missing files later get empty current content
		// and complexity 0.
		if (currentElements.size() != distinctCurrentPaths.size()) {
			LOGGER.error("Failed to load all TokenElements for {}/{} method paths. Missing elements: {}",
					currentElements.size(), distinctCurrentPaths.size(),
					CollectionUtils.differenceSet(distinctCurrentPaths, currentElements.keySet()));
		}

		// Batch-fetch MethodInfos for all non-new methods
		Map<MethodLocation, AssociatedMethodInfo> methodInfosByLocation = batchFetchMethodInfos(resolvedMethods, storage, context);

		// Collect data for each method
		List<MethodPrioritizationInputData> results = new ArrayList<>(resolvedMethods.size());
		for (MethodWithCodeLocation resolvedMethod : resolvedMethods) {
			ReferenceData referenceData = resolveReferenceData(resolvedMethod, methodInfosByLocation, storage, context);

			results.add(collectForMethod(resolvedMethod, currentElements, referenceData));
		}
		return results;
	}

	/**
	 * Batch-fetches {@link AssociatedMethodInfo}s from the {@link MethodInfoIndex} at the current commit for all
	 * non-new methods, keyed by their location.
	 * Failures are logged, but do not abort the whole method collection; an empty map is returned in that case.
	 */
	private static Map<MethodLocation, AssociatedMethodInfo> batchFetchMethodInfos(
			List<MethodWithCodeLocation> resolvedMethods, CommitResolvingStorageSystem storage,
			MetricComputationContext context) throws StorageException {
		// New methods are excluded because they never need a predecessor, which keeps the batch
		// query smaller.
		List<MethodLocation> nonNewMethodLocations = resolvedMethods.stream()
				.filter(m -> m.method().getTestGapState() != ETestGapState.UNTESTED_ADDITION)
				.map(MethodWithCodeLocation::codeLocation)
				.toList();
		// Returning early avoids opening the method index when every method in the batch is new.
		if (nonNewMethodLocations.isEmpty()) {
			return Map.of();
		}

		MethodInfoIndex methodInfoIndex = storage.openProjectIndex(MethodInfoIndex.class, HistoryAccessOption.readCommit(context.commit()));

		Map<MethodLocation, AssociatedMethodInfo> result = new HashMap<>();
		try {
			// Results are keyed by their own location, so a lookup by code location only succeeds
			// when the returned location equals it exactly.
			Set<AssociatedMethodInfo> methodInfos = methodInfoIndex.getAssociatedMethodInfosForExactPathsAndRegions(nonNewMethodLocations, true);
			for (AssociatedMethodInfo info : methodInfos) {
				result.put(info.getLocation(), info);
			}
		} catch (StorageException e) {
			LOGGER.error("Failed to batch-load MethodInfos at HEAD; reference resolution will be skipped for all methods", e);
		}
		return result;
	}

	/**
	 * Resolves the reference {@link TokenElementInfo} and {@link MethodLocation} for a single method by walking the predecessor chain
	 * Returns null values for {@link ETestGapState#UNTESTED_ADDITION} methods, which are by definition newly added code
	 */
	private static ReferenceData resolveReferenceData(MethodWithCodeLocation resolvedMethod,
													  Map<MethodLocation, AssociatedMethodInfo> methodInfosByLocation,
													  CommitResolvingStorageSystem storage,
													  MetricComputationContext context) throws StorageException {
		var method = resolvedMethod.method();
		// This check repeats the filter in batchFetchMethodInfos; without it a new method would
		// still return EMPTY here, just through the missing-info warning.
		if (method.getTestGapState() == ETestGapState.UNTESTED_ADDITION) {
			return ReferenceData.EMPTY;
		}
		AssociatedMethodInfo methodInfo = methodInfosByLocation.get(resolvedMethod.codeLocation());
		if (methodInfo == null) {
			LOGGER.warn("No MethodInfo found for {} — skipping reference resolution",
					resolvedMethod.codeLocation().getUniformPath());
			return ReferenceData.EMPTY;
		}
		// The threshold is the later of the baseline and the method's last test, so the reference
		// is the version that was current at that point. Example: baseline 100 and last test 250
		// give 250.
		long threshold = Math.max(context.baselineTimestamp(), method.getLastTestTimestamp());

		List<MethodPredecessorUtils.PredecessorChainEntry> chain = MethodPredecessorUtils.collectPredecessorChain(methodInfo, storage, threshold);

		AssociatedMethodInfo referenceInfo = getReferenceVersion(chain, threshold);
		if (referenceInfo == null) {
			return ReferenceData.EMPTY;
		}
		MethodLocation referenceLocation = referenceInfo.getLocation();
		// The index is opened at the predecessor's own last update commit because its content and
		// path can differ from the current version.
		TokenElementIndex referenceIndex = TokenElementIndex.open(storage,
				HistoryAccessOption.readCommit(referenceInfo.getLastInfoUpdateCommit()));
		TokenElementInfo referenceElement = referenceIndex.getTokenElement(referenceLocation.getUniformPath());
		return new ReferenceData(referenceElement, referenceLocation);
	}

	/**
	 * The reference version of a method is the last entry of the predecessor chain, provided it was last updated
	 * at or before the threshold. Otherwise, or if the chain is empty, there is no reference version.
	 */
	private static @Nullable AssociatedMethodInfo getReferenceVersion(
			List<MethodPredecessorUtils.PredecessorChainEntry> predecessorChain, long threshold) {
		if (predecessorChain.isEmpty()) {
			return null;
		}
		AssociatedMethodInfo last = predecessorChain.getLast().methodInfo();
		// A last chain entry updated after the threshold is not accepted as a reference, so there
		// is no reference version in that case.
		if (last.getLastInfoUpdateCommit().getTimestamp() <= threshold) {
			return last;
		}
		return null;
	}

	/**
	 * Collects {@link MethodPrioritizationInputData} for a single method.
	 * <p>
	 * Looks up the current method in {@code currentElements} (pre-fetched keyed by path),
	 * extracts filtered content using raw offsets and
	 * computes the cyclomatic complexity of the method entity.
	 * <p>
	 * Reference data (the predecessor method) was resolved earlier via the predecessor chain
	 * and is passed as {@code referenceData}.
	 */
	private static MethodPrioritizationInputData collectForMethod(
			MethodWithCodeLocation resolvedMethod,
			Map<String, TokenElementInfo> currentElements,
			ReferenceData referenceData) {
		String uniformPath = resolvedMethod.codeLocation().getUniformPath().toString();
		OffsetBasedRegion rawRegion = resolvedMethod.codeLocation().getRegion();

		// Load filtered current content, AST, and complexity from TokenElementIndex.
		// Offsets → filtered
		String currentContent = "";
		int currentComplexity = 0;
		// A file missing from the batch results leaves content empty and complexity 0 instead of
		// failing the whole batch.
		TokenElementInfo currentElement = currentElements.get(uniformPath);
		if (currentElement == null) {
			LOGGER.warn("File not found in TokenElementIndex for current version: {}", uniformPath);
		} else {
			var currentTransformer = new StringOffsetTransformer(currentElement.getFilterDeletions());
			var current = extractMethod(currentElement, currentTransformer, rawRegion, uniformPath);
			if (current != null) {
				currentContent = current.content();
				currentComplexity = current.complexity();
			}
		}

		// Defaults for reference data
		String referenceContent = "";
		int referenceComplexity = 0;
		int referenceMethodLoc = 0;
		OffsetBasedRegion referenceMethodRegion = null;

		// Load reference data from TokenElementIndex (predecessor version of the method, if any)
		boolean newMethod = resolvedMethod.method().getTestGapState() == ETestGapState.UNTESTED_ADDITION;
		// The new-method check is redundant with EMPTY, but it keeps reference defaults even if
		// referenceData was filled.
		if (!newMethod && referenceData.referenceLocation() != null && referenceData.tokenElementInfo() != null) {
			var referenceLocation = referenceData.referenceLocation();
			TokenElementInfo referenceElement = referenceData.tokenElementInfo();

			var referenceTransformer = new StringOffsetTransformer(referenceElement.getFilterDeletions());
			var reference = extractMethod(referenceElement, referenceTransformer, referenceLocation.getRegion(),
					referenceLocation.getUniformPath().toString());
			if (reference != null) {
				referenceContent = reference.content();
				referenceComplexity = reference.complexity();
				// The entity offsets are filtered, so they are mapped back to raw offsets; raw
				// regions are what finding locations are compared against.
				int rawStart = referenceTransformer.getUnfilteredOffset(reference.entity().getStartOffset());
				int rawEnd = referenceTransformer.getUnfilteredOffset(reference.entity().getEndOffset());
				referenceMethodRegion = new OffsetBasedRegion(rawStart, rawEnd);
				// Counts inclusive lines. Example: start line 10 and end line 14 give 5.
				referenceMethodLoc = reference.entity().getEndLine() - reference.entity().getStartLine() + 1;
			}
		}

		return new MethodPrioritizationInputData(currentContent, referenceContent,
				currentComplexity, referenceComplexity, referenceMethodLoc, referenceMethodRegion);
	}

	/**
	 * Extracts a method's filtered content and cyclomatic complexity from a {@link TokenElementInfo}.
	 * Uses the raw region to find the AST method entity, slices the filtered source text with the entity's
	 * offsets and computes the cyclomatic complexity of the entity.
	 *
	 * @return the filtered method content, complexity, and AST entity, or null if the method entity was not found.
	 */
	private static @Nullable ExtractedMethod extractMethod(TokenElementInfo element,
														   StringOffsetTransformer transformer,
														   OffsetBasedRegion rawRegion, String logContext) {
		ShallowEntity entity = findMethodEntityByOffset(element, transformer, rawRegion);
		if (entity == null) {
			LOGGER.warn("Method entity not found in AST for {} at region [{}, {}]", logContext, rawRegion.getStart(), rawRegion.getEnd());
			return null;
		}
		String content = extractFilteredMethodContent(element, entity);
		int complexity = CyclomaticComplexityAnalyzer.computeComplexityForMethod(entity);
		return new ExtractedMethod(content, complexity, entity);
	}

	/**
	 * Bundles the filtered method body, its cyclomatic complexity, and the AST entity
	 * used to compute both.
	 */
	private record ExtractedMethod(String content, int complexity, ShallowEntity entity) {
	}

	/**
	 * Extracts filtered method body content from a {@link TokenElementInfo} using a method entity.
	 * Uses the entity's filtered offsets to slice the filtered source text.
	 */
	private static String extractFilteredMethodContent(TokenElementInfo element, ShallowEntity entity) {
		String filteredText = element.getFilteredText();
		// The end offset is treated as inclusive, hence +1, and clamped to the text length so an
		// entity ending on the last character cannot overflow.
		return filteredText.substring(entity.getStartOffset(),
				Math.min(entity.getEndOffset() + 1, filteredText.length()));
	}

	/**
	 * Finds the method entity in the filtered AST whose start offset is closest to the given raw start offset.
	 * Converts the raw offset to a filtered offset via the transformer,
	 * then matches by distance to absorb small offset mismatches
	 */
	private static @Nullable ShallowEntity findMethodEntityByOffset(TokenElementInfo element,
																	StringOffsetTransformer transformer,
																	OffsetBasedRegion rawRegion) {
		UnmodifiableList<ShallowEntity> entities = element.getShallowEntitiesWithoutPreprocessorTokens();
		// A null entity list means there is no AST, which is handled like a method that was not
		// found.
		if (entities == null) {
			return null;
		}
		// if the start point of our method's region got shifted by the filter, we will still find the matching entity, as we just look for the most closest match
		int filteredStart = transformer.getFilteredOffset(rawRegion.getStart());
		// Only top-level methods are listed (non-recursive), so nested methods are never matched.
		List<ShallowEntity> methods = ShallowEntityTraversalUtils.listMethodsNonRecursive(entities);
		ShallowEntity closest = null;
		int closestDistance = Integer.MAX_VALUE;
		for (var method : methods) {
			int distance = Math.abs(method.getStartOffset() - filteredStart);
			// An exact match returns at once; otherwise the first method with the smallest
			// distance wins.
			if (distance == 0) {
				return method;
			}
			if (distance < closestDistance) {
				closestDistance = distance;
				closest = method;
			}
		}
		// Allow at most 1 char difference
		return closest != null && closestDistance <= 1 ? closest : null;
	}

}
