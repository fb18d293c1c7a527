/*
 * Runs the enabled checks of each code scope on changed token elements and writes their findings
 * into the checks partition of the findings index. execute collects the context parameters of all
 * enabled checks and widens the base step's changed paths with phase-result invalidations and
 * metadata changes. It processes those paths in parallel batches, then drops findings and
 * phase-result dependencies for deleted elements. Each worker thread builds its checks and one
 * CheckContext per code scope on its first batch and reuses them afterwards. For each element, the
 * checks of its scope run against that scope's context, and the context then persists the
 * phase-result queries it recorded into the dependency index.
 */
package com.melnevo.index.check;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.findings.FindingsIndex;
import com.melnevo.core.findings.FindingsSchema;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.index.metadata.IFileMetadata;
import com.melnevo.index.metadata.TokenElementMetadataIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.CodeScopeDetail;
import com.melnevo.index.resource.element_details.PartOfTestCodeDetail;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.CheckInstance;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.ECheckTarget;
import eu.galriro.check.framework.core.registry.CheckRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * Executes checks on changed elements of a branch.
 */
@AnalysisStep(hints = {EAnalysisStepParameter.MERGE_INPUT_DELTAS})
public class CheckProcessor extends CheckProcessorBase {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Output index in which the results are stored */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingsIndex findingsIndex;

	// Supplies one findings schema per enabled code scope when a batch's findings are written.
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingsSchemaIndex schemaIndex;

	// Read-only phase results, passed together with the inverted index to each CheckContext
	// created per scope and thread.
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CheckPhaseResultIndex resultIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private InvertedCheckPhaseResultIndex invertedResultIndex;

	// Written after each analyzed element from the phase queries its checks made, and cleared for
	// files deleted from the content index.
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CheckPhaseResultDependencyIndex phaseResultDependencyIndex;

	/** The token element metadata index. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TokenElementMetadataIndex tokenElementMetadataIndex;

	/** Delta for the token element metadata index. */
	@DeltaSource(TokenElementMetadataIndex.class)
	protected KeyDelta metadataDelta;

	/** The {@link FindingsIndex} partition name of the Melnevo findings. */
	private static final String CHECK_FINDING_PARTITION = "checks";

	/** Parameter ID for the checks that are enabled. */
	public static final String ENABLED_CHECKS_PARAMETER = "enabled-checks.identifier";

	/** Parameter ID for the check options. */
	public static final String OPTIONS_PARAMETER = "options.value";

	/** The identifiers of the checks to run. */
	@StepParameter(value = ENABLED_CHECKS_PARAMETER, optional = true)
	private final CodeScopeAware<List<String>> enabledChecks = CodeScopeAware.empty();

	/** The options for the checks. */
	@StepParameter(OPTIONS_PARAMETER)
	private CodeScopeAware<String> options;

	// Keys added or changed here mark further elements to reanalyze even when their content did
	// not change.
	@DeltaSource(CheckResultInvalidationIndex.class)
	private KeyDelta additionalInvalidationDeltaFromCheckPhases;

	/** The checks to run together with the context to use. */
	private final ThreadLocal<CodeScopeAware<ChecksAndContext>> checksAndContextPerThread = new ThreadLocal<>();

	@Override
	public void execute() throws StorageException, ExecutionException {
		// The union over all code scopes, so path selection covers what any enabled check needs.
		EnumSet<ECheckParameter> parameters = collectParametersOfEnabledChecks();
		Set<String> pathsToProcess = determineTokenElementsToAnalyze(parameters);
		executeInParallelBatches(pathsToProcess.stream().toList(), batch -> processBatch((List<String>) batch));

		// Deletions are handled after all batches: findings in the checks partition are removed
		// for the deleted elements, while dependencies are removed for keys deleted from the
		// content delta.
		List<String> filesDeletedFromContentIndex = determineDeletedElements();
		findingsIndex.removeFindingsForPartitionsAndPaths(CHECK_FINDING_PARTITION, filesDeletedFromContentIndex);
		phaseResultDependencyIndex.removeDependenciesOfFiles(contentDelta.getDeletedKeysAsStrings());
	}

	@Override
	protected Set<String> determineTokenElementsToAnalyze(EnumSet<ECheckParameter> parameters)
			throws StorageException {
		Set<String> tokenElementsToAnalyze = super.determineTokenElementsToAnalyze(parameters);
		// Elements whose phase results were invalidated are reanalyzed even without content
		// changes.
		tokenElementsToAnalyze.addAll(additionalInvalidationDeltaFromCheckPhases.getAddedOrChangedKeysAsStrings());

		// Add changed or added metadata elements
		List<String> filesWhoseMetadataChanged = tokenElementMetadataIndex
				.unabbreviateKeys(metadataDelta.getAddedOrChangedKeys());
		tokenElementsToAnalyze.addAll(filesWhoseMetadataChanged);

		// Add deleted metadata elements whose element was not deleted from the
		// token element index, so that the element is reanalyzed.
		List<String> filesWhoseMetadataWasDeleted = tokenElementMetadataIndex
				.unabbreviateKeys(metadataDelta.getDeletedKeys());
		// Example: metadata deleted for a and b, with b also deleted from the content index,
		// leaves only a to reanalyze; b is handled by the deletion step in execute.
		filesWhoseMetadataWasDeleted.removeAll(contentDelta.getDeletedKeysAsStrings());
		tokenElementsToAnalyze.addAll(filesWhoseMetadataWasDeleted);
		return tokenElementsToAnalyze;
	}

	/** Returns the union of all context parameters needed for the checks to run. */
	private @NonNull EnumSet<ECheckParameter> collectParametersOfEnabledChecks() {
		EnumSet<ECheckParameter> parameters = EnumSet.noneOf(ECheckParameter.class);
		for (CodeScopeName codeScopeName : enabledChecks.getCodeScopeNames()) {
			for (String checkName : enabledChecks.getValue(codeScopeName)) {
				// A check listed in several scopes contributes its parameters once, since the
				// EnumSet ignores duplicates.
				parameters.addAll(CheckRegistry.getInstance().getCheckInfo(checkName).getParameters());
			}
		}
		return parameters;
	}

	/**
	 * Processes a batch of token elements and adds the generated findings to the findings
	 * index.
	 */
	private void processBatch(List<String> processedPaths) throws StorageException {
		// Checks and contexts come from the calling thread's cache, so batches on different
		// threads use separate CheckContext instances.
		Optional<CodeScopeAware<ChecksAndContext>> checksAndContext = ensureChecksAndContextInitialized();
		if (checksAndContext.isEmpty()) {
			return;
		}

		// Paths without a token element are dropped here, so the index-based loop below walks this
		// shorter list and not processedPaths.
		List<TokenElementInfo> elements = getTokenElementInfos(processedPaths);
		// Metadata is loaded for the existing elements only, so that it lines up with their indices
		List<List<IFileMetadata>> metadata = tokenElementMetadataIndex
				.getMetadataForFiles(CollectionUtils.map(elements, TokenElementInfo::getUniformPath));
		Map<String, CodeScopeName> uniformPathToCodeScopeMapping = new HashMap<>();
		for (int i = 0; i < elements.size(); i++) {
			TokenElementInfo tokenElementInfo = elements.get(i);
			// The element's code scope chooses which scope's checks run on it and which findings
			// schema applies to it.
			CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(tokenElementInfo);
			uniformPathToCodeScopeMapping.put(tokenElementInfo.getUniformPath(), codeScopeName);

			// Completely filtered elements and elements not handled by the check framework are not
			// analyzed, but they still get a scope entry and later a findings entry.
			if (!tokenElementInfo.isFilteredCompletely() && elementIsHandledByCheckFramework(tokenElementInfo)) {
				analyzeElement(tokenElementInfo, metadata.get(i), checksAndContext.get().getValue(codeScopeName));
			}
		}

		ListMap<String, IndexFinding> pathToFindingsMapping = new ListMap<>();
		// Findings are gathered from the context of every enabled scope, since elements of one
		// batch can belong to different scopes.
		for (CodeScopeName codeScopeName : enabledChecks.getCodeScopeNames()) {
			ListMap<String, IndexFinding> uniformPathToFindings = checksAndContext.get().getValue(codeScopeName)
					.context.getUniformPathToFindings();
			pathToFindingsMapping.addAll(uniformPathToFindings);
		}
		// All processed paths are passed, including those dropped as non-existing, so each of them
		// gets an entry in the findings update.
		updateFindingsInIndex(processedPaths, pathToFindingsMapping, uniformPathToCodeScopeMapping);
	}

	/**
	 * Returns list of {@link TokenElementInfo}'s corresponding to the given `processedPaths`. Skips elements in case
	 * their {@code TokenElementInfo} is unexpectedly {@code null}.
	 */
	private List<TokenElementInfo> getTokenElementInfos(List<String> processedPaths) throws StorageException {
		List<TokenElementInfo> elements = contentIndex.getTokenElements(processedPaths);
		// Example: for paths [a, b, c] where only b has no element, null index 1 is logged as b
		// and the returned list holds the elements of a and c.
		List<Integer> nullIndices = CollectionUtils.getNullIndices(elements);
		if (!nullIndices.isEmpty()) {
			List<String> unknownPaths = CollectionUtils.getIndices(processedPaths, nullIndices);
			LOGGER.error("Skipping non-existing files: {}", StringUtils.concat(unknownPaths, ", "));
			elements = CollectionUtils.returnListWithoutGivenIndices(elements, new HashSet<>(nullIndices));
		}
		return elements;
	}

	/**
	 * Initializes the checks and context for the current thread if they were not initialized yet.
	 *
	 * @return an {@link Optional} containing the initialized checks and context.
	 */
	private Optional<CodeScopeAware<ChecksAndContext>> ensureChecksAndContextInitialized() {
		CodeScopeAware<ChecksAndContext> scopedChecksAndContext = checksAndContextPerThread.get();
		// A thread that has already initialized returns its cached value, so the building below
		// runs once per thread after it succeeds.
		if (scopedChecksAndContext != null) {
			return Optional.of(scopedChecksAndContext);
		}

		getProfilingMonitor().startProfiling("Initialization");
		try {
			scopedChecksAndContext = CodeScopeAware.empty();
			for (CodeScopeName codeScopeName : enabledChecks.getCodeScopeNames()) {
				CheckRegistry checkRegistry = CheckRegistry.getInstance();
				// Options are kept per code scope and arrive as a Base64 string that is
				// deserialized into a store.
				CheckOptionStore optionStore = CheckOptionStore.deserializeFromBase64String(
						options.getValue(codeScopeName));

				// One context per scope is shared by all checks of that scope on this thread.
				CheckContext context = new CheckContext(resultIndex, invertedResultIndex);

				// Checks that fail to initialize come back as null and are dropped, so a failing
				// check does not stop the others in its scope.
				List<CheckInstance> checks = enabledChecks.getValue(codeScopeName).stream().map(
										checkId -> instantiateAndInitializeCheck(checkRegistry, optionStore, context,
												checkId))
								.filter(Objects::nonNull)
								.toList();

				scopedChecksAndContext.setValue(codeScopeName, new ChecksAndContext(checks, context));
			}

			// The cache is set only after every scope is built; if building throws, nothing is
			// cached and the next batch on this thread tries again, while the finally block still
			// stops profiling.
			checksAndContextPerThread.set(scopedChecksAndContext);
			return Optional.of(scopedChecksAndContext);
		} finally {
			getProfilingMonitor().stopProfiling("Initialization");
		}
	}

	/** Instantiates a check and initializes it. Returns null in case of errors. */
	private static CheckInstance instantiateAndInitializeCheck(CheckRegistry checkRegistry,
															   CheckOptionStore optionStore, CheckContext context,
															   String checkIdentifier) {
		try {
			CheckInstance checkInstance = checkRegistry.instantiateCheck(checkIdentifier);
			optionStore.applyCheckOptions(checkInstance);
			// Options are applied before the check is initialized with the shared context.
			checkInstance.initializeAndSetContext(context);
			return checkInstance;
		} catch (CheckException e) {
			// Returning null lets the caller filter out a check that failed to initialize.
			LOGGER.error("Could not initialize check '{}': {}", checkIdentifier, e.getMessage(), e);
			return null;
		}
	}

	/** Updates all token elements at once in the findings index. */
	private void updateFindingsInIndex(List<String> processedPaths,
									   ListMap<String, IndexFinding> pathToFindingsMapping,
									   Map<String, CodeScopeName> uniformPathToCodeScopeMapping) throws StorageException {
		PairList<String, ArrayList<IndexFinding>> findingsList = new PairList<>();
		for (String path : processedPaths) {
			// Paths without findings get an empty list, so they still appear in the update with no
			// findings.
			List<IndexFinding> findingsForPath = pathToFindingsMapping.getCollection(path);
			if (findingsForPath == null) {
				findingsForPath = CollectionUtils.emptyList();
			}

			findingsList.add(path, new ArrayList<>(findingsForPath));
		}

		Map<CodeScopeName, FindingsSchema> codeScopeToFindingsSchemaMapping = new HashMap<>();
		// Schemas are read for every enabled scope on each batch, not only for scopes present in
		// the batch.
		for (CodeScopeName codeScopeName : enabledChecks.getCodeScopeNames()) {
			codeScopeToFindingsSchemaMapping.put(
					codeScopeName, schemaIndex.getFindingsSchema(codeScopeName)
			);
		}

		findingsIndex.setFindings(CHECK_FINDING_PARTITION, findingsList, codeScopeToFindingsSchemaMapping,
				uniformPathToCodeScopeMapping);
	}

	private void analyzeElement(TokenElementInfo element, List<IFileMetadata> metadata,
								ChecksAndContext checksAndContext) throws StorageException {
		// The per-scope context is reused across elements: reset binds it to this element, and
		// try-with-resources closes it when the element is done.
		try (CheckContext context = checksAndContext.context()) {
			context.reset(element);
			context.setFileMetadata(metadata);

			for (CheckInstance check : checksAndContext.checks()) {
				if (!shouldRunCheckOnElement(element, context, check)) {
					continue;
				}

				getProfilingMonitor().startProfiling(check.getCheckInfo().getCheckClassName());

				// runCheckOnElement returns false only when the clang parser failed for this
				// check; errors thrown during execution still return true.
				if (!runCheckOnElement(element, check, context)) {
					continue;
				}

				getProfilingMonitor().stopProfiling(check.getCheckInfo().getCheckClassName());
			}
			// After all checks ran, the dependency index is given to the context to persist and
			// reset the phase query information gathered for this element.
			context.persistAndResetPhaseQueryInformation(phaseResultDependencyIndex);
		}
	}

	private static boolean shouldRunCheckOnElement(TokenElementInfo element, CheckContext context,
												   CheckInstance check) {
		if (!check.getCheckInfo().getSupportedLanguages().contains(element.getLanguage())) {
			return false;
		}

		// A check whose target count equals the number of ECheckTarget constants runs without
		// looking at the test-code detail.
		if (check.getCheckInfo().getTargets().size() == ECheckTarget.values().length) {
			return true;
		}

		// Example: a check targeting only PRODUCTION_CODE is skipped on an element with a
		// PartOfTestCodeDetail and runs on one without it.
		if (element.getFirstDetailOfType(PartOfTestCodeDetail.class).isPresent()) {
			return check.getCheckInfo().getTargets().contains(ECheckTarget.TEST_CODE);
		} else {
			return check.getCheckInfo().getTargets().contains(ECheckTarget.PRODUCTION_CODE);
		}
	}

	private boolean runCheckOnElement(TokenElementInfo element, CheckInstance check, CheckContext context) {
		try {
			LOGGER.debug("Preparing context for '{}' (commit: {})", element, getSchedulingCommit());
			// prepareContext can throw SolmeRioException; it is caught below as a Throwable, and
			// the method still returns true.
			prepareContext(context, check);

			if (!checkContextIsPrepared(check, context, element)) {
				return false;
			}

			LOGGER.debug("Executing check '{}' on '{}' (commit: {})", check.getCheckInfo().getId(), element,
					getSchedulingCommit());

			check.execute();
		} catch (CheckException e) {
			LOGGER.error("Error executing custom check '{}' on '{}'. Skipping check.", check.getCheckInfo().getId(),
					element, e);
		} catch (Throwable e) {
			LOGGER.error("Critical error executing custom check '{}' on '{}'. Skipping check.",
					check.getCheckInfo().getId(), element, e);
		}

		return true;
	}

	private static boolean checkContextIsPrepared(CheckInstance check, CheckContext context,
												  TokenElementInfo element) {
		// Prepared means the clang parser did not fail for the parameters this check declared.
		return !clangParserInitializationFailed(check.getCheckInfo().getParameters(), context);
	}

	private void prepareContext(CheckContext context, CheckInstance executedCheck) throws SolmeRioException {
		CheckInfo checkInfo = executedCheck.getCheckInfo();
		Set<ECheckParameter> parameters = checkInfo.getParameters();
		// The check info is stored on the context before the base preparation runs for the check's
		// parameters.
		context.setCheckInfo(checkInfo);
		prepareContext(context, parameters);
	}

	// Pairs the instantiated checks of one code scope with the context they share on the current
	// thread.
	private record ChecksAndContext(Collection<CheckInstance> checks, CheckContext context) {
	}
}
