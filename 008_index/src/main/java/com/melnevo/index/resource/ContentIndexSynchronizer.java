/*
 * Builds the content index from the basic token element index by filtering, scanning,
 * preprocessing and shallow-parsing each added, changed or reparse-required file. execute removes
 * entries for deleted keys and then processes the changed keys in parallel batches, where each
 * batch writes content entries and line infos together. Per-file work in createTokenElementInfo
 * runs in a fixed order: filter, scan, extend details, preprocess, parse, then extend details
 * again. A per-run C/C++ helper and several concurrent maps (include token cache, non-existing
 * paths, Swift configs, Rust cfg flags and macros) are shared by all batch threads, so these must
 * stay thread-safe.
 */
package com.melnevo.index.resource;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.log.parse.EParseLogOrigin;
import com.melnevo.index.configuration.rust.RustTargetCfgLoader;
import com.melnevo.index.resource.element_details.CodeScopeDetail;
import com.melnevo.index.resource.element_details.HiddenTokenElementDetail;
import com.melnevo.index.resource.element_details.ProjectModuleTokenElementDetail;
import com.melnevo.index.resource.element_details.TargetTripleElementDetail;
import com.melnevo.index.resource.path_lookup.PathLookupIndex;
import com.melnevo.index.resource.preprocessor.CppCodeScopePreprocessorInputsIndex;
import com.melnevo.index.resource.preprocessor.CppContentSynchronizationHelper;
import com.melnevo.index.resource.preprocessor.CppPathDependentProfileDefinesIndex;
import com.melnevo.index.resource.reparsing_dependency.ReparseRequiredIndex;
import com.melnevo.index.resource.rust.IndexAwareRustPreprocessor;
import com.melnevo.index.resource.rust.RustCratePathsIndex;

import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.preprocessor.PreprocessorUtils;
import eu.galriro.check.framework.preprocessor.abap.AbapPreprocessor;
import eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils;
import eu.galriro.check.framework.preprocessor.c.IncludedTokens;
import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.preprocessor.iec61131.Iec61131Preprocessor;
import eu.galriro.check.framework.preprocessor.rust.RustPreprocessorConfig;
import eu.galriro.check.framework.preprocessor.rust.macro.RustMacroDefinition;
import eu.galriro.check.framework.preprocessor.swift.SwiftCompilerControlConfig;
import eu.galriro.check.framework.preprocessor.swift.SwiftPreprocessor;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageGroups;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.shallowparser.util.ParseLogMessage;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Analysis step to synchronize the resource contents index. */
@AnalysisStep(hints = { EAnalysisStepParameter.MERGE_INPUT_DELTAS })
public class ContentIndexSynchronizer extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Delta of {@link #basicTokenElementIndex}. */
	@DeltaSource(BasicTokenElementIndex.class)
	private KeyDelta basicTokenElementDelta;

	/** Delta of {@link #compileCommandIndex}. */
	@DeltaSource(CompileCommandIndex.class)
	private KeyDelta compileCommandDelta;

	/** Cache for system includes. */
	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private SystemIncludeFileCacheIndex systemIncludeFileCacheIndex;

	// Main output of this step, holding one TokenElementInfo per uniform path; processBatch writes
	// it and execute removes entries for deleted keys.
	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = "content")
	private TokenElementIndex contentIndex;

	/** Index to store line infos of content elements. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TokenElementLineInfoIndex tokenElementLineInfoIndex;

	/** Stores macro expansions. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private PreprocessorExpansionsIndex preprocessorExpansionsIndex;

	/** Path index. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private PathLookupIndex pathLookupIndex;

	// Source of the ProjectConfiguration whose embedded profiles supply the Swift and Rust options
	// per code scope.
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex metaIndex;

	/** Index holding basic token element info. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex basicTokenElementIndex;

	/** Index holding compilation commands. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CompileCommandIndex compileCommandIndex;

	/** Index storing additional paths that require reparsing. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ReparseRequiredIndex reparseRequiredIndex;

	/** Index storing the C/C++ preprocessor inputs per code scope. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CppCodeScopePreprocessorInputsIndex cppCodeScopePreprocessorInputsIndex;

	/** Index storing macro definitions per profile and include path. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CppPathDependentProfileDefinesIndex cppPathDependentProfileDefinesIndex;

	// Read by each IndexAwareRustPreprocessor to resolve crate paths.
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private RustCratePathsIndex rustCratePathsIndex;

	/** Helper for C/C++ content synchronization, created per run. */
	private CppContentSynchronizationHelper cppHelper;

	/**
	 * Swift preprocessor configuration per code scope.
	 */
	private final ConcurrentMap<CodeScopeName, SwiftCompilerControlConfig> globalSwiftConfiguration = new ConcurrentHashMap<>();
	/**
	 * Marker value to indicate that Swift processing is disabled for a code scope. The existence of this value in the
	 * {@link #globalSwiftConfiguration} map means that processing is disabled. It is necessary so that
	 * createPreprocessor() knows that no preprocessor needs to be created. We return an empty config for consistency,
	 * it is not used in practice.
	 */
	private static final SwiftCompilerControlConfig SWIFT_PROCESSING_DISABLED_MARKER = SwiftCompilerControlConfig.emptyConfig();

	/**
	 * Stores the user-specified cfg flags per code scope (from the embedded analysis profile).
	 * <p>
	 * Persists across all Rust files in a scope to avoid repeated MetaIndex lookups.
	 */
	private final ConcurrentMap<CodeScopeName, String> rustCfgFlagsPerScope = new ConcurrentHashMap<>();

	/**
	 * Caches parsed macro definitions per crate path.
	 * <p>
	 * Key: crate path; Value: map from macro name to parsed definition. Persists across all Rust files in the run.
	 */
	private final ConcurrentMap<String, Map<String, RustMacroDefinition>> rustCrateExportedMacrosCache = new ConcurrentHashMap<>();

	// Paths already found not to exist; the same set is handed to the C/C++ helper and to every
	// Rust preprocessor, so they share it across threads.
	private final Set<String> nonExistingPaths = ConcurrentHashMap.newKeySet();
	// Included-file tokens keyed by path, shared between the C/C++ helper and the Rust
	// preprocessors in the same way as nonExistingPaths.
	private final ConcurrentMap<String, IncludedTokens> cachedTokens = new ConcurrentHashMap<>();

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException, ExecutionException {
		// The helper is created before deletions are handled because onDeletedElements below
		// already uses it, and it receives the shared caches so all batches see the same state.
		this.cppHelper = new CppContentSynchronizationHelper(metaIndex, basicTokenElementIndex, pathLookupIndex,
				systemIncludeFileCacheIndex, cppCodeScopePreprocessorInputsIndex, cppPathDependentProfileDefinesIndex,
				nonExistingPaths, cachedTokens);
		if (!basicTokenElementDelta.getDeletedKeys().isEmpty()) {
			// Only deleted keys that actually have a content entry are removed; keys never stored
			// in the content index are dropped here.
			Set<String> containedKeys = contentIndex
					.getContainedUniformPaths(basicTokenElementDelta.getDeletedKeysAsStrings());
			ArrayList<String> deletedUniformPaths = new ArrayList<>(containedKeys);
			contentIndex.removeTokenElements(deletedUniformPaths);
			tokenElementLineInfoIndex.removeLineInfos(deletedUniformPaths);
			// Content, line infos and the C/C++ helper are all told about the same deleted paths,
			// so their data stays in step.
			cppHelper.onDeletedElements(deletedUniformPaths);
		}

		// Each batch runs processBatch, possibly on a different thread, so every field it touches
		// must tolerate concurrent use.
		executeInParallelBatches(determineChangedKeys(), this::processBatch);
		// Runs only after all batches have finished, so C/C++ data gathered across batches is
		// saved once per run.
		cppHelper.saveAtEndOfRun();
	}

	// Relies on getTokenElements and getCommands returning lists aligned by index with
	// changedKeys; entry i of each belongs to changedKeys.get(i).
	private void processBatch(List<String> changedKeys) throws StorageException {
		List<BasicTokenElementInfo> elements = basicTokenElementIndex.getTokenElements(changedKeys);
		List<CompilationCommand> compilationCommands = compileCommandIndex.getCommands(changedKeys);

		PairList<String, TokenElementInfo> values = new PairList<>();
		for (int i = 0; i < changedKeys.size(); i++) {
			BasicTokenElementInfo element = elements.get(i);
			LOGGER.debug(() -> "Starting to process " + element.getUniformPath());
			// Drops the list's reference to the element once it is taken, so the batch list does
			// not keep every processed file's text reachable until the batch ends.
			elements.set(i, null);
			// Hidden elements produce no entry at all in this batch; nothing is written for them
			// and nothing is removed for them here.
			if (shouldSkipElement(element)) {
				LOGGER.debug(() -> "Skipping " + element.getUniformPath());
				continue;
			}

			String uniformPath = changedKeys.get(i);
			// Files whose filtering or scanning failed return an empty Optional and are left out
			// of values, so they get neither a content entry nor line infos.
			createTokenElementInfo(element, compilationCommands.get(i))
					.ifPresent(tokenElement -> values.add(uniformPath, tokenElement));
			LOGGER.debug(() -> "Finished processing " + element.getUniformPath());
		}
		contentIndex.setTokenElements(values);
		// Line infos are derived from the same values just written, so both indexes receive the
		// same set of paths, minus any whose line info build fails.
		tokenElementLineInfoIndex.setLineInfos(generateTokenElementLineInfos(values));
	}

	// A RuntimeException while building one file's line info is logged and only that file is
	// skipped; the other files in the batch still get theirs.
	private static @NonNull PairList<String, TokenElementLineInfo> generateTokenElementLineInfos(
			PairList<String, TokenElementInfo> values) {
		PairList<String, TokenElementLineInfo> lineInfos = new PairList<>();
		for (Pair<String, TokenElementInfo> value : values) {
			try {
				lineInfos.add(value.getFirst(), TokenElementLineInfoBuilder.build(value.getSecond()));
			} catch (RuntimeException e) {
				LOGGER.error(
						"Severe unexpected error while generating TokenElementLineInfo for {}. Skipping line info for this file.",
						value.getFirst(), e);
			}
		}
		return lineInfos;
	}

	// Collects the union of added or changed basic element keys, extra paths marked for reparsing
	// at the scheduling commit, and paths whose first compile command changed; the HashSet removes
	// duplicates, so the returned order is arbitrary.
	private List<String> determineChangedKeys() throws StorageException {
		Set<String> changedKeys = new HashSet<>(basicTokenElementDelta.getAddedOrChangedKeysAsStrings());
		List<String> otherPathsRequiringReanalysis = new ArrayList<>(
				reparseRequiredIndex.getAdditionalReparsingRequiredPaths(getSchedulingCommit()));
		if (!compileCommandDelta.isEmpty()) {
			otherPathsRequiringReanalysis.addAll(compileCommandIndex.getPathsWithChangedFirstCommand(
					compileCommandDelta.getAddedOrChangedKeysAsStrings(), compileCommandDelta.getDeletedKeysAsStrings()));
		}
		if (!otherPathsRequiringReanalysis.isEmpty()) {
			// Extra paths are filtered to those still present in the basic token element index, so
			// paths that no longer exist are never handed to processBatch.
			changedKeys.addAll(basicTokenElementIndex.getContainedUniformPaths(otherPathsRequiringReanalysis));
		}
		return new ArrayList<>(changedKeys);
	}

	private static boolean isProjectModule(BasicTokenElementInfo element) {
		return element.getFirstDetailOfType(ProjectModuleTokenElementDetail.class).isPresent();
	}

	/**
	 * Returns true if the given element is marked as hidden and should therefore be skipped.
	 */
	private static boolean shouldSkipElement(BasicTokenElementInfo element) {
		return element.getFirstDetailOfType(HiddenTokenElementDetail.class).isPresent();
	}

	/** Creates a {@link TokenElementInfo} for the given {@link BasicTokenElementInfo}. */
	private Optional<TokenElementInfo> createTokenElementInfo(BasicTokenElementInfo element,
			CompilationCommand compilationCommand) throws StorageException {
		List<Deletion> filterDeletions = element.getFilterDeletions();
		if (isProjectModule(element)) {
			// A project module keeps its text but has all of it deleted; for text of length 120
			// the single deletion covers offsets 0 to 120, so the filtered text is empty and no
			// tokens are produced.
			filterDeletions = Collections.singletonList(new Deletion(0, element.getText().length(), false));
		}

		String filteredText;
		try {
			// Deletions that do not fit the text raise StringIndexOutOfBoundsException, which ends
			// processing of this file with an empty result.
			StringOffsetTransformer transformer = new StringOffsetTransformer(filterDeletions);
			filteredText = transformer.filterString(element.getText());
		} catch (StringIndexOutOfBoundsException e) {
			LOGGER.error("Exception while applying deletions to " + element.getUniformPath(), e);
			return Optional.empty();
		}

		List<IToken> tokens;
		try {
			// Scanning errors are only logged here; tokens of error types stay in the list and
			// flow on to preprocessing and parsing.
			tokens = ScannerUtils.getTokens(filteredText, element.getLanguage(), element.getUniformPath());
			findAndLogScannerErrors(element, tokens);
		} catch (RuntimeException e) {
			LOGGER.error("Severe unexpected error parsing file '{}', returning empty content.",
					element.getUniformPath(), e);
			return Optional.empty();
		}

		// C-family details are extended before preprocessing because prepareElement is called on
		// the helper ahead of createPreprocessor; the second extension needs the parse result, so
		// it must come after parsing.
		List<TokenElementDetailBase> elementDetails = preExtendElementDetails(element, compilationCommand);
		List<IToken> preprocessedTokens = preprocess(tokens, element, compilationCommand);
		Optional<List<ShallowEntity>> entities = parseTokensIfParserAvailable(element, preprocessedTokens);
		elementDetails = postExtendElementDetails(element, elementDetails, entities.orElse(null));

		// The entry stores the unfiltered text together with the deletions used, so filtered
		// offsets from tokens and entities can be mapped back to the original text.
		return Optional.of(new TokenElementInfo(element.getUniformPath(), element.getLanguage(),
				element.getIsFileLanguageSetByUser(), element.getText(), filterDeletions, elementDetails,
				preprocessedTokens, entities.orElse(null)));
	}

	// Logs at most one parse-log message per file, for the first error token found; null tokens
	// are skipped.
	private static void findAndLogScannerErrors(BasicTokenElementInfo element, List<IToken> tokens) {
		for (IToken token : tokens) {
			if (token != null && token.getType().isError()) {
				String message = token.getType().name().toLowerCase().replace('_', ' ') + " at line "
						+ token.getLineNumber() + " [" + token.getText() + "]";
				LOGGER.info(ShallowParsingUtils.PARSE_LOG_ENTRY_MARKER,
						// +1 is to convert the token LineNumber to our own model, which starts with one.
						new ParseLogMessage(EParseLogOrigin.SCANNER.name(), message, element.getUniformPath(),
								token.getLineNumber() + 1));
				return;
			}
		}
	}

	// Returns empty when the language has no shallow parser, and an empty list when parsing throws
	// a RuntimeException, so callers can tell "not parsed" from "parse failed".
	private static Optional<List<ShallowEntity>> parseTokensIfParserAvailable(BasicTokenElementInfo element,
			List<IToken> preprocessedTokens) {
		if (!ShallowParserFactory.supportsLanguage(element.getLanguage())) {
			return Optional.empty();
		}
		try {
			List<ShallowEntity> ast = ShallowParserFactory.createParser(element.getLanguage())
					.parseTopLevel(preprocessedTokens);
			ShallowEntity incomplete = ShallowEntityTraversalUtils.findIncompleteEntity(ast);
			if (incomplete != null) {
				// Entity offsets refer to the filtered text, so they are first mapped through the
				// filter deletions back to the raw text before being turned into a line number.
				LineOffsetConverter lineOffsetConverter = new LineOffsetConverter(element.getText());
				StringOffsetTransformer offsetTransformer = new StringOffsetTransformer(element.getFilterDeletions());

				String message = "Incompletely parsed node: " + incomplete.toLocalString();
				int rawStartOffset = offsetTransformer.getUnfilteredOffset(incomplete.getStartOffset());
				int startLine = lineOffsetConverter.getLine(rawStartOffset);
				LOGGER.info(ShallowParsingUtils.PARSE_LOG_ENTRY_MARKER,
						new ParseLogMessage(EParseLogOrigin.PARSER.name(), message, element.getUniformPath(),
								startLine));
			}
			return Optional.of(ast);
		} catch (ShallowParserException e) {
			// Reaching this fails the assertion; the return is there only so the method compiles.
			CCSMAssert.fail("Can not happen, as we checked for language before!");
			return Optional.empty();
		} catch (RuntimeException e) {
			LOGGER.error("Runtime Exception while parsing " + element.getUniformPath(), e);
			return Optional.of(List.of());
		} catch (Error e) {
			// Errors are logged with the path for context and then rethrown, unlike
			// RuntimeExceptions, which are swallowed.
			LOGGER.error("Error while parsing " + element.getUniformPath(), e);
			throw e;
		}
	}

	// Works on a copy of the basic element's details; for C-family languages any existing
	// TargetTripleElementDetail is replaced by the helper's, so at most one helper-supplied target
	// triple remains.
	private List<TokenElementDetailBase> preExtendElementDetails(BasicTokenElementInfo basicElement,
			CompilationCommand compilationCommand) throws StorageException {
		List<TokenElementDetailBase> elementDetails = new ArrayList<>(basicElement.getDetails());
		if (LanguageGroups.C_AND_DERIVATIVES.contains(basicElement.getLanguage())) {
			TargetTripleElementDetail targetTripleElementDetail = cppHelper.prepareElement(basicElement,
					compilationCommand);
			if (targetTripleElementDetail != null) {
				elementDetails.removeIf(TargetTripleElementDetail.class::isInstance);
				elementDetails.add(targetTripleElementDetail);
			}
		}
		return elementDetails;
	}

	private List<TokenElementDetailBase> postExtendElementDetails(BasicTokenElementInfo basicElement,
			List<TokenElementDetailBase> elementDetails, List<ShallowEntity> entities) {
		// IEC 61131 elements return early, so they never receive the default CodeScopeDetail
		// fallback below.
		if (basicElement.getLanguage() == ELanguage.IEC61131) {
			return IEC61131ContentUtils.getAndExtendIecDetails(basicElement.getUniformPath(), elementDetails, entities,
					basicTokenElementIndex);
		}
		// Missing code scope details are repaired with the default scope; the message is an error
		// for code paths and only a warning for other paths.
		if (basicElement.getFirstDetailOfType(CodeScopeDetail.class).isEmpty()) {
			String logMessage = "Found element without CodeScopeDetail: " + basicElement.getUniformPath()
					+ " This indicates that we missed adding the detail when introducing this element. Assuming it is in the default code scope.";
			if (UniformPathCompatibilityUtil.convert(basicElement.getUniformPath()).isCodePath()) {
				LOGGER.error(logMessage);
			} else {
				LOGGER.warn(logMessage);
			}
			elementDetails.add(new CodeScopeDetail(CodeScopeAware.DEFAULT_CODE_SCOPE));
		}
		return elementDetails;
	}

	// Returns the scanned tokens unchanged when no preprocessor applies; any Error or
	// RuntimeException is logged with the path and rethrown, which aborts the batch.
	private List<IToken> preprocess(List<IToken> tokens, BasicTokenElementInfo element,
			@Nullable CompilationCommand compilationCommand) throws StorageException {
		try {
			IPreprocessor preprocessor = createPreprocessor(element, compilationCommand);

			if (preprocessor == null) {
				return tokens;
			}
			return applyPreprocessor(tokens, element, preprocessor);
		} catch (Error | RuntimeException e) {
			LOGGER.error("Error while preprocessing '{}'", element.getUniformPath());
			throw e;
		}
	}

	/** Creates an {@link IPreprocessor} instance for the given path, if supported. */
	private @Nullable IPreprocessor createPreprocessor(BasicTokenElementInfo element,
			@Nullable CompilationCommand compilationCommand) throws StorageException {
		// C-family languages defer to the helper, Rust gets a new preprocessor per file that
		// shares the run-wide caches, and languages without a case get no preprocessor.
		return switch (element.getLanguage()) {
		case CPP, CPP_MS_CLI, C, OBJECTIVE_C, OBJECTIVE_CPP ->
				cppHelper.createPreprocessor(element, compilationCommand);
		case ABAP -> new AbapPreprocessor();
		case IEC61131 -> new Iec61131Preprocessor();
		case RUST -> {
			CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(element);
			yield new IndexAwareRustPreprocessor(loadRustPreprocessorConfig(codeScopeName), basicTokenElementIndex,
					rustCratePathsIndex, cachedTokens, nonExistingPaths, rustCrateExportedMacrosCache);
		}
		case SWIFT -> {
			SwiftCompilerControlConfig swiftConfig = loadSwiftPreprocessorConfig(element);
			// Compared by reference, so only the marker instance disables Swift preprocessing;
			// other configs, including empty ones from missing configuration, still create a
			// preprocessor.
			yield swiftConfig == SWIFT_PROCESSING_DISABLED_MARKER ? null : new SwiftPreprocessor(swiftConfig);
		}
		default -> null;
		};
	}

	/**
	 * Applies the given preprocessor to the given tokens and returns the resulting list of tokens. If the preprocessor
	 * computes replacements (C family, Swift, Rust), its replacements are stored in the expansions index.
	 */
	private List<IToken> applyPreprocessor(List<IToken> tokens, BasicTokenElementInfo element,
			IPreprocessor preprocessor) throws StorageException {
		List<PreprocessorTokenReplacement> replacements;
		List<IToken> preprocessedTokens;
		// The three replacement-based preprocessors record expansions through
		// applyReplacementsAndStoreExpansions; any other preprocessor rewrites tokens directly and
		// stores no expansions.
		if (preprocessor instanceof IndexAwareCPreprocessor cPreprocessor) {
			replacements = cPreprocessor.computeReplacementsForTranslationUnit(element.getUniformPath(), tokens);
			preprocessedTokens = applyReplacementsAndStoreExpansions(replacements, tokens, element);
		} else if (preprocessor instanceof SwiftPreprocessor swiftPreprocessor) {
			replacements = swiftPreprocessor.computeReplacements(element.getUniformPath(), tokens);
			preprocessedTokens = applyReplacementsAndStoreExpansions(replacements, tokens, element);
		} else if (preprocessor instanceof IndexAwareRustPreprocessor rustPreprocessor) {
			replacements = rustPreprocessor.computeReplacementsForFile(element.getUniformPath(), tokens);
			preprocessedTokens = applyReplacementsAndStoreExpansions(replacements, tokens, element);
		} else {
			preprocessedTokens = preprocessor.preprocess(element.getUniformPath(), tokens);
			// The result is cleared in place when it exceeds the token limit, so an oversized file
			// ends up with no tokens instead of a partial list.
			PreprocessorUtils.clearIfTokenNumberLimitExceeded(preprocessedTokens, element.getUniformPath());
		}
		return preprocessedTokens;
	}

	/**
	 * Applies the given replacements to the given tokens and stores the replacements in the
	 * {@link #preprocessorExpansionsIndex}. Returns the list of tokens after applying the replacements.
	 */
	private @NonNull List<IToken> applyReplacementsAndStoreExpansions(List<PreprocessorTokenReplacement> replacements,
			List<IToken> tokens, BasicTokenElementInfo element) throws StorageException {
		// Replacements are applied to the scanned tokens, and the resulting list may be cleared in
		// place by the limit check.
		List<IToken> preprocessedTokens = CPreprocessingUtils.applyReplacements(replacements, tokens);
		boolean limitExceeded = PreprocessorUtils.clearIfTokenNumberLimitExceeded(preprocessedTokens,
				element.getUniformPath());
		// Expansions are only stored if the token limit was not exceeded.
		if (!limitExceeded) {
			// When the limit is exceeded nothing is written for this path; otherwise a fresh copy
			// of the replacement list is stored under the element's uniform path.
			preprocessorExpansionsIndex.setExpansionsForUniformPath(element.getUniformPath(),
					new ArrayList<>(replacements));
		}
		return preprocessedTokens;
	}

	private SwiftCompilerControlConfig loadSwiftPreprocessorConfig(BasicTokenElementInfo basicElement)
			throws StorageException {
		CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(basicElement);

		// The first element of each code scope loads the configuration; later elements of that
		// scope reuse the cached value or marker, and StorageException from the loader is
		// propagated.
		return CollectionUtils.computeIfAbsentWithException(globalSwiftConfiguration, codeScopeName,
				this::loadSwiftPreprocessorConfigForScope);
	}

	private SwiftCompilerControlConfig loadSwiftPreprocessorConfigForScope(CodeScopeName codeScopeName)
			throws StorageException {
		ProjectConfiguration configuration = metaIndex.getValue(ProjectConfiguration.class);
		// Missing project configuration or embedded profile yields an empty config rather than the
		// marker, so Swift preprocessing still runs for such scopes.
		if (configuration == null) {
			return SwiftCompilerControlConfig.emptyConfig();
		}
		AnalysisProfile embeddedProfile = configuration.getEmbeddedProfile(codeScopeName);
		if (embeddedProfile == null) {
			return SwiftCompilerControlConfig.emptyConfig();
		}
		// Boolean.parseBoolean gives false for null or any text other than "true" ignoring case,
		// so an unset option disables processing.
		boolean swiftProcessingEnabled = Boolean
				.parseBoolean(embeddedProfile.getOptionValue("Swift: Enable Conditional Compilation Block Interpretation"));
		if (!swiftProcessingEnabled) {
			return SWIFT_PROCESSING_DISABLED_MARKER;
		}
		String customFlags = embeddedProfile.getOptionValue("Swift: Enabled Custom Compilation Flags");
		String platformConditions = embeddedProfile.getOptionValue("Swift: Platform Conditions Definitions");
		return SwiftCompilerControlConfig.fromStringOptions(platformConditions, customFlags);
	}

	// Combines the target triple that the C/C++ helper resolves for the scope with the user cfg
	// flags to build the Rust configuration.
	private RustPreprocessorConfig loadRustPreprocessorConfig(CodeScopeName codeScopeName) throws StorageException {
		// Reuse the CPP target triple loading
		String targetTriple = cppHelper.getTargetTriple(codeScopeName);

		// Lazily load cfg flags per scope
		if (!rustCfgFlagsPerScope.containsKey(codeScopeName)) {
			// Stores a value for the scope in every case, so after the first call containsKey is
			// true and the lookup below never misses.
			loadRustCfgFlags(codeScopeName);
		}
		String userCfgFlags = rustCfgFlagsPerScope.get(codeScopeName);

		return RustTargetCfgLoader.buildConfig(targetTriple, userCfgFlags);
	}

	// Missing configuration, profile or option all store an empty string; null is replaced because
	// ConcurrentHashMap does not accept null values.
	private void loadRustCfgFlags(CodeScopeName codeScopeName) throws StorageException {
		ProjectConfiguration configuration = metaIndex.getValue(ProjectConfiguration.class);
		if (configuration == null) {
			rustCfgFlagsPerScope.put(codeScopeName, "");
			return;
		}
		AnalysisProfile embeddedProfile = configuration.getEmbeddedProfile(codeScopeName);
		if (embeddedProfile == null) {
			rustCfgFlagsPerScope.put(codeScopeName, "");
			return;
		}
		String cfgFlags = embeddedProfile.getOptionValue("Rust: Custom Cfg Flags");
		rustCfgFlagsPerScope.put(codeScopeName, Objects.requireNonNullElse(cfgFlags, ""));
	}

}
