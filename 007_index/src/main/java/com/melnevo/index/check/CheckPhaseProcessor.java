/*
 * Runs the extraction phases named by the step parameter over changed elements and writes their
 * extracted values into the result index. execute first instantiates the phases into the shared
 * phases list, then removes results of deleted paths for those phase classes, and then runs every
 * phase on changed token elements in parallel batches. If any phase requires
 * RUN_ON_HIDDEN_ELEMENTS, a second pass runs on changed hidden basic elements. Each batch gathers
 * values in its own map keyed by phase class and stores them in one call at the end.
 */
package com.melnevo.index.check;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.HiddenTokenElementDetail;

import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.registry.CheckRegistry;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

@AnalysisStep(hints = { EAnalysisStepParameter.MERGE_INPUT_DELTAS })
public class CheckPhaseProcessor extends CheckProcessorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	// Filled by execute in the order of phaseNames before any batch starts, and then only read by
	// processElement and processBasicElement from the parallel batches.
	private final List<IGlobalExtractionPhase<?, ?>> phases = new ArrayList<>();

	/** Parameter name used in {@link #phaseNames} and in the analysis steps parameters. */
	public static final String PHASE_PARAMETER = "phase.name";

	/** Parameter for the name of the check/annotation phase. */
	@StepParameter(value = PHASE_PARAMETER, optional = true)
	private final List<String> phaseNames = new ArrayList<>();

	/** Result index for extracted phase values. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CheckPhaseResultIndex resultIndex;

	/** Basic content delta used to determine deleted elements and changed hidden elements. */
	@DeltaSource(value = BasicTokenElementIndex.class, indexName = "basic-token-elements")
	protected KeyDelta basicContentDelta;

	/**
	 * Basic content index used to access non-token elements which can be used in the {@link TokenElementContext} when
	 * {@link ECheckParameter#RUN_ON_HIDDEN_ELEMENTS} is supported.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected BasicTokenElementIndex basicContentIndex;

	@Override
	public void execute() throws StorageException, ExecutionException {
		// With no configured phase names the step neither removes nor computes any results.
		if (phaseNames.isEmpty()) {
			return;
		}

		for (String phaseName : phaseNames) {
			// Each phase is created through its public no-arg constructor; one failure logs and
			// ends the whole step before any removal or extraction.
			Class<?> phaseClass = CheckRegistry.getInstance().getCheckPhase(phaseName);
			try {
				phases.add((IGlobalExtractionPhase<?, ?>) phaseClass.getConstructor().newInstance());
			} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
					| InvocationTargetException | NoSuchMethodException | SecurityException e) {
				LOGGER.error(e.toString(), e);
				return;
			}
		}

		List<String> deletedUniformPaths = determineDeletedElements();
		if (!deletedUniformPaths.isEmpty()) {
			// Removal is limited to this step's phase classes, so results that other phases stored
			// for the same paths are kept.
			resultIndex.remove(deletedUniformPaths, CollectionUtils.map(phases,
					phase -> (Class<? extends IGlobalExtractionPhase<?, ?>>) phase.getClass()));
		}

		// The union over all phases decides whether the hidden-element pass runs; e.g. phases
		// requiring {A} and {RUN_ON_HIDDEN_ELEMENTS} yield both.
		EnumSet<ECheckParameter> requiredParameters = collectRequiredParameters(phases);

		// The copied list is split into batches here and reused below to keep token element paths
		// out of the hidden pass.
		List<String> changedTokenElementPaths = List.copyOf(determineTokenElementsToAnalyze(requiredParameters));
		executeInParallelBatches(changedTokenElementPaths,
				batch -> runPhasesOnTokenElements((List<String>) batch));

		// This gate only checks that some phase needs hidden elements; processBasicElement still
		// skips each phase that does not.
		if (requiredParameters.contains(ECheckParameter.RUN_ON_HIDDEN_ELEMENTS)) {
			List<String> changedBasicElementPaths = basicContentDelta.getAddedOrChangedKeysAsStrings();
			List<BasicTokenElementInfo> changedHiddenBasicElements = determineChangedHiddenElements(
					changedTokenElementPaths, changedBasicElementPaths);
			executeInParallelBatches(changedHiddenBasicElements,
					batch -> runPhasesOnBasicTokenElements((List<BasicTokenElementInfo>) batch));
		}
	}

	@Override
	protected List<String> determineDeletedElements() {
		// Going through a set means a path deleted in both deltas is removed only once.
		return List.copyOf(CollectionUtils.unionSet(super.determineDeletedElements(),
				basicContentDelta.getDeletedKeysAsStrings()));
	}

	/** Collects all {@link ECheckParameter} requirement from the given {@link IGlobalExtractionPhase}. */
	private static EnumSet<ECheckParameter> collectRequiredParameters(List<IGlobalExtractionPhase<?, ?>> phases) {
		EnumSet<ECheckParameter> requiredParameters = EnumSet.noneOf(ECheckParameter.class);
		for (IGlobalExtractionPhase<?, ?> phase : phases) {
			requiredParameters.addAll(phase.getRequiredContextParameters());
		}
		return requiredParameters;
	}

	/** Returns all {@link BasicTokenElementInfo} that are hidden and changed based on the given paths. */
	private @NonNull List<BasicTokenElementInfo> determineChangedHiddenElements(List<String> changedTokenElementPaths,
			List<String> changedBasicElementPaths) throws StorageException {
		// Hidden candidates are basic paths that changed but are not token element paths; e.g.
		// basic {a, b, c} minus token {b} gives the sorted list [a, c].
		List<String> changedHiddenPaths = CollectionUtils.sort(
				CollectionUtils.differenceSet(changedBasicElementPaths, changedTokenElementPaths));
		List<BasicTokenElementInfo> changedHiddenBasicElements = basicContentIndex.getTokenElements(changedHiddenPaths);
		// Only elements carrying a HiddenTokenElementDetail stay; other non-token elements are not
		// analyzed.
		changedHiddenBasicElements.removeIf(element -> element.getFirstDetailOfType(HiddenTokenElementDetail.class)
				.isEmpty());
		return changedHiddenBasicElements;
	}

	/** Runs all phases on the provided {@link TokenElementInfo}s. */
	private void runPhasesOnTokenElements(List<String> changedTokenElementPaths) throws StorageException {
		// Local to one batch, so parallel batches never share it; each phase class maps to uniform
		// path and value list pairs.
		Map<Class<? extends IGlobalExtractionPhase<?, ?>>, PairList<String, List<? extends IExtractedValue<?>>>> extractedValues = new HashMap<>();

		// One context serves the whole batch and is reset per element; try-with-resources closes
		// it before the values are stored.
		try (TokenElementContext context = new TokenElementContext()) {
			List<TokenElementInfo> elements = contentIndex.getTokenElements(changedTokenElementPaths);
			for (TokenElementInfo tokenElementInfo : elements) {
				if (!elementIsHandledByCheckFramework(tokenElementInfo)) {
					continue;
				}
				processElement(tokenElementInfo, context, extractedValues);
			}
		}
		// Avoids a store call when no phase produced values for this batch.
		if (!extractedValues.isEmpty()) {
			resultIndex.storeValues(extractedValues);
		}
	}

	private void processElement(TokenElementInfo element, TokenElementContext context,
			Map<Class<? extends IGlobalExtractionPhase<?, ?>>, PairList<String, List<? extends IExtractedValue<?>>>> extractedValues) {
		// Resetting before the phase loop gives every element a fresh context, which
		// prepareContext then fills with each phase's required parameters.
		context.reset(element);
		for (IGlobalExtractionPhase<?, ?> phase : phases) {
			if (!phase.getLanguages().contains(element.getLanguage())) {
				continue;
			}
			try {
				prepareContext(context, phase.getRequiredContextParameters());
				// A phase that needs the clang parser is skipped for this element when its
				// initialization failed; profiling was not started, so none is stopped.
				if (clangParserInitializationFailed(phase.getRequiredContextParameters(), context)) {
					LOGGER.warn("Skipping custom check phase '" + phase.getClass().getCanonicalName() + "' on " + element
							+ " because clang parser could not be initialized.");
					continue;
				}

				getProfilingMonitor().startProfiling(phase.getClass().getSimpleName());

				List<? extends IExtractedValue<?>> values = phase.extract(context);
				for (IExtractedValue<?> value : values) {
					// The values are stored under the element's uniform path, so a value reporting
					// a different path would be filed under the wrong file.
					CCSMAssert.isTrue(value.getUniformPath().equals(context.getUniformPath()), () -> "Expected that"
							+ " IExtractedValue of phase " + phase.getClass().getSimpleName()
							+ " has current UniformPath (" + context.getUniformPath() + "). Was " + value.getUniformPath()
							+ " instead.");
				}
				// An empty value list is still recorded for the path, so the store sees that the
				// phase ran on this element.
				extractedValues
						.computeIfAbsent((Class<? extends IGlobalExtractionPhase<?, ?>>) phase.getClass(),
								x -> new PairList<>())
						.add(element.getUniformPath(), values);
			} catch (Throwable e) {
				// Catching Throwable confines a failure to this phase and element; the remaining
				// phases still run and nothing is recorded for the failed one.
				LOGGER.error("Error executing custom check phase '{}' on {}. Skipping phase.",
						phase.getClass().getCanonicalName(), element, e);
			}
			// Reached after both success and caught failure, so each profiling start is matched by
			// a stop.
			getProfilingMonitor().stopProfiling(phase.getClass().getSimpleName());
		}
	}

	/** Runs all hidden phases on the provided {@link BasicTokenElementInfo}s. */
	private void runPhasesOnBasicTokenElements(List<BasicTokenElementInfo> changedHiddenBasicElements)
			throws StorageException {
		Map<Class<? extends IGlobalExtractionPhase<?, ?>>, PairList<String, List<? extends IExtractedValue<?>>>> extractedValues = new HashMap<>();

		try (TokenElementContext context = new TokenElementContext()) {
			for (BasicTokenElementInfo basicElement : changedHiddenBasicElements) {
				if (!elementIsHandledByCheckFramework(basicElement)) {
					continue;
				}
				processBasicElement(basicElement, context, extractedValues);
			}
		}
		if (!extractedValues.isEmpty()) {
			resultIndex.storeValues(extractedValues);
		}
	}

	private void processBasicElement(BasicTokenElementInfo basicElement, TokenElementContext context,
			Map<Class<? extends IGlobalExtractionPhase<?, ?>>, PairList<String, List<? extends IExtractedValue<?>>>> extractedValues) {
		// The context holds the hidden element's path, which the assertion below compares every
		// extracted value against.
		context.reset(basicElement);
		for (IGlobalExtractionPhase<?, ?> phase : phases) {
			// Unlike the token pass, a phase must also require RUN_ON_HIDDEN_ELEMENTS to run on
			// hidden elements.
			if (!phase.getLanguages().contains(basicElement.getLanguage())
					|| !phase.getRequiredContextParameters().contains(ECheckParameter.RUN_ON_HIDDEN_ELEMENTS)) {
				continue;
			}
			try {
				prepareContext(context, phase.getRequiredContextParameters());
				if (clangParserInitializationFailed(phase.getRequiredContextParameters(), context)) {
					LOGGER.warn("Skipping custom check phase '" + phase.getClass().getCanonicalName() + "' on " + basicElement
							+ " because clang parser could not be initialized.");
					continue;
				}

				getProfilingMonitor().startProfiling(phase.getClass().getSimpleName());

				List<? extends IExtractedValue<?>> values = phase.extract(context);
				for (IExtractedValue<?> value : values) {
					CCSMAssert.isTrue(value.getUniformPath().equals(context.getUniformPath()),
							() -> "Expected that IExtractedValue of phase " + phase.getClass().getSimpleName()
									+ " has current (hidden) UniformPath (" + context.getUniformPath()
									+ "). Was " + value.getUniformPath() + " instead.");
				}
				// Token and hidden passes produce separate maps and store calls, since they run as
				// separate parallel batch series.
				extractedValues
						.computeIfAbsent((Class<? extends IGlobalExtractionPhase<?, ?>>) phase.getClass(),
								x -> new PairList<>())
						.add(basicElement.getUniformPath(), values);
			} catch (Throwable e) {
				LOGGER.error("Error executing custom check phase '{}' on hidden element {}. Skipping phase.",
						phase.getClass().getCanonicalName(), basicElement, e);
			}
			getProfilingMonitor().stopProfiling(phase.getClass().getSimpleName());
		}
	}
}
