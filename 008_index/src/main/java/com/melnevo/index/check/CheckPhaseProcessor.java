/*
 * Runs the configured global extraction phases over changed elements and keeps the phase result
 * index up to date. execute creates each named phase through the check registry and removes those
 * phases' stored results for deleted paths. It then runs every phase on the changed token elements
 * in parallel batches. When some phase requires RUN_ON_HIDDEN_ELEMENTS, a second batched pass runs
 * just those phases on hidden elements that changed in the basic token element index but were not
 * among the token elements. Each batch shares one TokenElementContext across its elements, groups
 * the extracted values by phase class and element path, and stores them with one call.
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
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.NonNull;

/**
 * Executes extraction phases on all changed elements of a repository and stores
 * the results. The elements are processed in parallel batches.
 */
@AnalysisStep(hints = {EAnalysisStepParameter.MERGE_INPUT_DELTAS})
public class CheckPhaseProcessor extends CheckProcessorBase {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Enabled check phases. */
	private final List<IGlobalExtractionPhase<?, ?>> phases = new ArrayList<>();

	/** Parameter ID for the check phase names. */
	public static final String PHASE_PARAMETER = "phase.name";

	/** The identifiers of the check phases to run. */
	@StepParameter(value = PHASE_PARAMETER, optional = true)
	private final List<String> phaseNames = new ArrayList<>();

	// Holds extracted values per phase class and path; this step removes entries for deleted paths
	// and writes new values after each batch.
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CheckPhaseResultIndex resultIndex;

	/** Delta over all changes in the basic token element index. */
	@DeltaSource(BasicTokenElementIndex.class)
	protected KeyDelta basicContentDelta;

	/** Token element index to access basic representation of elements. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected BasicTokenElementIndex basicContentIndex;

	@Override
	public void execute() throws StorageException, ExecutionException {
		// With no configured phase names there is nothing to extract, so the step returns before
		// touching any index, deletions included.
		if (phaseNames.isEmpty()) {
			return;
		}

		for (String phaseName : phaseNames) {
			Class<?> phaseClass = CheckRegistry.getInstance().getCheckPhase(phaseName);
			try {
				// Each phase class needs a public no-argument constructor; if any one fails, the
				// error is logged and the whole step ends here, before deletions or extraction, so
				// no phase runs.
				phases.add((IGlobalExtractionPhase<?, ?>) phaseClass.getConstructor().newInstance());
			} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
					| InvocationTargetException | NoSuchMethodException | SecurityException e) {
				LOGGER.error(e.toString(), e);
				return;
			}
		}

		List<String> deletedUniformPaths = determineDeletedElements();
		if (!deletedUniformPaths.isEmpty()) {
			// Only results of the phases configured for this run are removed; results of other
			// phase classes stay for these paths.
			resultIndex.remove(deletedUniformPaths, CollectionUtils.map(phases, IGlobalExtractionPhase::getClass));
		}

		EnumSet<ECheckParameter> requiredParameters = collectRequiredParameters(phases);
		// Copied once so the same path list drives the batches and, later, the difference that
		// finds hidden elements.
		List<String> changedTokenElementPaths = List.copyOf(determineTokenElementsToAnalyze(requiredParameters));
		executeInParallelBatches(changedTokenElementPaths, batch -> runPhasesOnTokenElements((List<String>) batch));

		// The hidden pass runs only if at least one phase listed RUN_ON_HIDDEN_ELEMENTS among its
		// required parameters.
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
		// Deleted paths are the base step's deletions plus keys deleted from the basic token
		// element index, without duplicates; e.g. {a, b} and {b, c} give a, b and c.
		return List.copyOf(CollectionUtils.unionSet(super.determineDeletedElements(),
				basicContentDelta.getDeletedKeysAsStrings()));
	}

	/** Returns the union of all context parameters required by the given check phases. */
	private static EnumSet<ECheckParameter> collectRequiredParameters(List<IGlobalExtractionPhase<?, ?>> phases) {
		EnumSet<ECheckParameter> requiredParameters = EnumSet.noneOf(ECheckParameter.class);
		for (IGlobalExtractionPhase<?, ?> phase : phases) {
			requiredParameters.addAll(phase.getRequiredContextParameters());
		}
		return requiredParameters;
	}

	/** Returns all hidden token elements that need to be analyzed because they might have been affected. */
	private @NonNull List<BasicTokenElementInfo> determineChangedHiddenElements(
			List<String> changedTokenElementPaths, List<String> changedBasicElementPaths) throws StorageException {

		// Paths changed in the basic index but not among the token elements just analyzed, sorted;
		// e.g. basic changes {c, a, b} and token changes {b} give [a, c], so elements of the first
		// pass are not run again.
		List<String> changedHiddenPaths = CollectionUtils.sort(
				CollectionUtils.differenceSet(changedBasicElementPaths, changedTokenElementPaths));

		List<BasicTokenElementInfo> changedHiddenBasicElements = basicContentIndex.getTokenElements(changedHiddenPaths);
		// Only elements carrying a HiddenTokenElementDetail remain; other basic-only changes are
		// dropped.
		changedHiddenBasicElements
				.removeIf(element -> element.getFirstDetailOfType(HiddenTokenElementDetail.class).isEmpty());
		return changedHiddenBasicElements;
	}

	private void runPhasesOnTokenElements(List<String> changedTokenElementPaths) throws StorageException {
		Map<Class<? extends IGlobalExtractionPhase<?, ?>>, PairList<String, List<? extends IExtractedValue<?>>>> extractedValues = new HashMap<>();
		// One context serves the whole batch and is reset per element in runPhasesOnBasicElement;
		// try-with-resources closes it after the batch.
		try (TokenElementContext context = new TokenElementContext()) {
			List<TokenElementInfo> elements = contentIndex.getTokenElements(changedTokenElementPaths);
			for (TokenElementInfo tokenElementInfo : elements) {
				if (elementIsHandledByCheckFramework(tokenElementInfo)) {
					runPhasesOnBasicElement(tokenElementInfo, phases, false, context, extractedValues);
				}
			}
		}

		// A phase that returned no values still adds its path with an empty list, so the store is
		// skipped only when no phase produced a result on any element of the batch.
		if (!extractedValues.isEmpty()) {
			resultIndex.storeValues(extractedValues);
		}
	}

	private void runPhasesOnBasicTokenElements(List<BasicTokenElementInfo> changedHiddenBasicElements)
			throws StorageException {
		// Only phases that required RUN_ON_HIDDEN_ELEMENTS run on hidden elements; the other
		// phases are not run on them.
		List<IGlobalExtractionPhase<?, ?>> hiddenElementPhases = phases.stream()
				.filter(phase -> phase.getRequiredContextParameters().contains(ECheckParameter.RUN_ON_HIDDEN_ELEMENTS))
				.toList();

		Map<Class<? extends IGlobalExtractionPhase<?, ?>>, PairList<String, List<? extends IExtractedValue<?>>>> extractedValues = new HashMap<>();
		try (TokenElementContext context = new TokenElementContext()) {
			for (BasicTokenElementInfo basicElement : changedHiddenBasicElements) {
				if (elementIsHandledByCheckFramework(basicElement)) {
					runPhasesOnBasicElement(basicElement, hiddenElementPhases, true, context, extractedValues);
				}
			}
		}

		if (!extractedValues.isEmpty()) {
			resultIndex.storeValues(extractedValues);
		}
	}

	private void runPhasesOnBasicElement(BasicTokenElementInfo basicElement,
			List<IGlobalExtractionPhase<?, ?>> phasesToRun, boolean isHiddenElement, TokenElementContext context,
			Map<Class<? extends IGlobalExtractionPhase<?, ?>>, PairList<String, List<? extends IExtractedValue<?>>>> extractedValues) {
		// The context is bound to the element once; each phase then prepares the parameters it
		// requires on top of it.
		context.reset(basicElement);
		for (IGlobalExtractionPhase<?, ?> phase : phasesToRun) {
			if (!phase.getLanguages().contains(basicElement.getLanguage())) {
				continue;
			}

			try {
				prepareContext(context, phase.getRequiredContextParameters());
				// A phase whose required parser is not ready for this element is skipped without
				// extracting, before its profiling starts.
				if (!isClangReadyForChecks(phase.getRequiredContextParameters(), context, phase.getClass(),
						basicElement)) {
					continue;
				}

				getProfilingMonitor().startProfiling(phase.getClass().getSimpleName());
				List<? extends IExtractedValue<?>> values = phase.extract(context);
				for (IExtractedValue<?> value : values) {
					// Every value must belong to the element being processed, because all of them
					// are filed under this element's path below.
					CCSMAssert.isTrue(value.getUniformPath().equals(context.getUniformPath()),
							() -> "Expected that IExtractedValue of phase " + phase.getClass().getSimpleName()
									+ " has current " + (isHiddenElement ? "(hidden) " : "") + "UniformPath ("
									+ context.getUniformPath() + "). Was " + value.getUniformPath() + " instead.");
				}
				// Values are grouped by phase class, then by element path, which is the shape
				// resultIndex.storeValues receives for the batch.
				extractedValues.computeIfAbsent(phase.getClass(), x -> new PairList<>())
						.add(basicElement.getUniformPath(), values);
			} catch (Throwable e) {
				LOGGER.error("Error executing custom check phase '{}' on {}{}. Skipping phase.",
						phase.getClass().getCanonicalName(), isHiddenElement ? "hidden element " : "", basicElement, e);
			}
			getProfilingMonitor().stopProfiling(phase.getClass().getSimpleName());
		}
	}
}
