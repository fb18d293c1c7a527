package com.melnevo.index.resource;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.log.parse.EParseLogOrigin;
import com.melnevo.index.resource.element_details.CodeScopeDetail;
import com.melnevo.index.resource.element_details.HiddenTokenElementDetail;
import com.melnevo.index.resource.element_details.IncludePathDetail;
import com.melnevo.index.resource.element_details.InitialMacroDefinitionsDetail;
import com.melnevo.index.resource.element_details.PrependDirectivesDetail;
import com.melnevo.index.resource.element_details.ProjectModuleTokenElementDetail;
import com.melnevo.index.resource.path_lookup.PathLookupIndex;
import com.melnevo.index.resource.reparsing_dependency.ReparseRequiredIndex;

import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.preprocessor.PreprocessorUtils;
import eu.galriro.check.framework.preprocessor.abap.AbapPreprocessor;
import eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils;
import eu.galriro.check.framework.preprocessor.c.IncludedTokens;
import eu.galriro.check.framework.preprocessor.c.MacroDefinition;
import eu.galriro.check.framework.preprocessor.c.ParsedMacroProvider;
import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.preprocessor.iec61131.Iec61131Preprocessor;
import eu.galriro.check.framework.preprocessor.swift.SwiftCompilerControlConfig;
import eu.galriro.check.framework.preprocessor.swift.SwiftPreprocessor;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.shallowparser.util.ParseLogMessage;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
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

/**
 * Analysis step that synchronizes the {@link TokenElementIndex} with the {@link BasicTokenElementIndex}
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
@SuppressWarnings("unused")
public class ContentIndexSynchronizer extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Keys of the {@link BasicTokenElementIndex} that changed.
	 */
	@DeltaSource(BasicTokenElementIndex.class)
	private KeyDelta basicTokenElementDelta;

	/**
	 * Keys of the {@link CompileCommandIndex} that changed. The corresponding elements are reprocessed.
	 */
	@DeltaSource(CompileCommandIndex.class)
	private KeyDelta compileCommandDelta;

	/**
	 * Used to fetch or store parsing results of system include files.
	 */
	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private SystemIncludeFileCacheIndex systemIncludeFileCacheIndex;

	/**
	 * The index of token elements that is written by this analysis step.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "content")
	private TokenElementIndex contentIndex;

	/**
	 * The line from where the element starts. Derived from {@link #contentIndex}.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TokenElementLineInfoIndex tokenElementLineInfoIndex;

	/**
	 * Stores all tokens replacements performed for this element.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private PreprocessorExpansionsIndex preprocessorExpansionsIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private PathLookupIndex pathLookupIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex metaIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex basicTokenElementIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CompileCommandIndex compileCommandIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ReparseRequiredIndex reparseRequiredIndex;

	private FileIncludeLookup includeLookup = null;

	private SystemIncludeFileLookup systemIncludeFileLookup = null;

	/**
	 * The macro definitions for each pair of language and code scope. We use a concurrent map because we compute the
	 * map in parallel.
	 */
	private final ConcurrentMap<Pair<ELanguage, CodeScopeName>, List<IToken>> globalMacroDefinitions = new ConcurrentHashMap<>();

	/**
	 * Paths to non-existent files.
	 */
	private final Set<String> nonExistingPaths = ConcurrentHashMap.newKeySet();

	/**
	 * Cache of tokens for included files for which we lookup, preprocess and scan only once.
	 */
	private final ConcurrentMap<String, IncludedTokens> cachedTokens = new ConcurrentHashMap<>();

	/**
	 * The Swift compiler control configuration for each code scope. Cached to avoid repeated lookups.
	 */
	private final ConcurrentMap<CodeScopeName, SwiftCompilerControlConfig> globalSwiftConfiguration = new ConcurrentHashMap<>();

	/**
	 * Marker for disabled Swift preprocessing.
	 */
	private static final SwiftCompilerControlConfig SWIFT_PROCESSING_DISABLED_MARKER = SwiftCompilerControlConfig.emptyConfig();

	@Override
	public void execute() throws StorageException, ExecutionException {
		// Deleted keys are first narrowed to paths that the content index actually holds, so the
		// removal calls receive only existing entries.
		if (!basicTokenElementDelta.getDeletedKeys().isEmpty()) {
			Set<String> containedKeys = contentIndex
					.getContainedUniformPaths(basicTokenElementDelta.getDeletedKeysAsStrings());
			ArrayList<String> deletedUniformPaths = new ArrayList<>(containedKeys);
			contentIndex.removeTokenElements(deletedUniformPaths);
			tokenElementLineInfoIndex.removeLineInfos(deletedUniformPaths);
		}

		executeInParallelBatches(determineChangedKeys(), this::processBatch);

		// Non-null only if some C-family element was processed in this run, because
		// loadCPreprocessingInputs creates it lazily.
		if (systemIncludeFileLookup != null) {
			// write changed content back to the index
			systemIncludeFileLookup.syncIndexWithLocalCache();
		}
	}

	/**
	 * Processes a batch of keys that are changed in this analysis step and adds the resulting
	 * {@link TokenElementInfo} to the {@link TokenElementIndex}.
	 */
	private void processBatch(List<String> changedKeys) throws StorageException {
		List<BasicTokenElementInfo> elements = basicTokenElementIndex.getTokenElements(changedKeys);
		List<CompilationCommand> compilationCommands = compileCommandIndex.getCommands(changedKeys);

		PairList<String, TokenElementInfo> values = new PairList<>();
		for (int i = 0; i < changedKeys.size(); i++) {
			BasicTokenElementInfo element = elements.get(i);
			LOGGER.debug(() -> "Starting to process " + element.getUniformPath());
			// As we may have to create huge objects in this class, let's be kind to the GC
			elements.set(i, null);
			if (shouldSkipElement(element)) {
				LOGGER.debug(() -> "Skipping " + element.getUniformPath());
				continue;
			}
			// The key is taken from changedKeys, not from the element, and stored with the result.
			// This relies on getTokenElements and getCommands returning lists in the same order
			// and of the same size as changedKeys.
			String uniformPath = changedKeys.get(i);
			createTokenElementInfo(element, compilationCommands.get(i))
					.ifPresent(tokenElement -> values.add(uniformPath, tokenElement));
			LOGGER.debug(() -> "Finished processing " + element.getUniformPath());
		}
		contentIndex.setTokenElements(values);
		tokenElementLineInfoIndex.setFromTokenElements(values);
	}

	/** Returns a list containing added or changed keys and keys requiring manual reparsing. */
	private List<String> determineChangedKeys() throws StorageException {
		// A set, so a path that is changed and also needs reparsing is processed only once.
		Set<String> changedKeys = new HashSet<>(basicTokenElementDelta.getAddedOrChangedKeysAsStrings());

		List<String> otherPathsRequiringReanalysis = new ArrayList<>(
				this.reparseRequiredIndex.getAdditionalReparsingRequiredPaths(getSchedulingCommit()));
		if (!compileCommandDelta.isEmpty()) {
			otherPathsRequiringReanalysis.addAll(compileCommandDelta.getAllKeysAsStrings());
		}
		if (!otherPathsRequiringReanalysis.isEmpty()) {
			// only include keys present in the BasicTokenElementIndex, the other keys can be ignored
			changedKeys.addAll(basicTokenElementIndex
					.getContainedUniformPaths(otherPathsRequiringReanalysis));
		}

		return new ArrayList<>(changedKeys);
	}

	/** Returns true if a file is a project module (build system rules). */
	private static boolean isProjectModule(BasicTokenElementInfo element) {
		return element.getFirstDetailOfType(ProjectModuleTokenElementDetail.class).isPresent();
	}

	private static boolean shouldSkipElement(BasicTokenElementInfo element) {
		return element.getFirstDetailOfType(HiddenTokenElementDetail.class).isPresent();
	}

	/**
	 * Creates an {@link TokenElementInfo} from BasicTokenElementInfo. Returns an empty {@link Optional} if the filter
	 * deletions cannot be applied or the text cannot be scanned.
	 */
	private Optional<TokenElementInfo> createTokenElementInfo(
			BasicTokenElementInfo element, CompilationCommand compilationCommand) throws StorageException {

		List<Deletion> filterDeletions = element.getFilterDeletions();
		if (isProjectModule(element)) {
			// A project module keeps its full text in the stored element but has all of it deleted
			// for scanning, so its filtered text is empty and it yields no tokens. For a
			// 120-character file this is one Deletion(0, 120).
			filterDeletions = Collections.singletonList(new Deletion(0, element.getText().length(), false));
		}
		String filteredText = "";
		try {
			StringOffsetTransformer transformer = new StringOffsetTransformer(filterDeletions);
			filteredText = transformer.filterString(element.getText());
		} catch (StringIndexOutOfBoundsException e) {
			LOGGER.error("Exception while applying deletions to " + element.getUniformPath(), e);
			return Optional.empty();
		}
		List<IToken> tokens;
		try {
			// Scanner failures drop the element entirely. Nothing is written for it in this batch,
			// and it is not removed from the content index either.
			tokens = ScannerUtils.getTokens(filteredText, element.getLanguage(), element.getUniformPath());
			findAndLogScannerErrors(element, tokens);
		} catch (RuntimeException e) {
			LOGGER.error("Severe unexpected error parsing file '{}', returning empty content.",
					element.getUniformPath(), e);
			return Optional.empty();
		}

		List<TokenElementDetailBase> elementDetails = preExtendElementDetails(element, compilationCommand);

		List<IToken> preprocessedTokens = preprocess(tokens, element, elementDetails);

		Optional<List<ShallowEntity>> entities = parseTokensIfParserAvailable(element, preprocessedTokens);

		elementDetails = postExtendElementDetails(element, elementDetails, entities.orElse(null));

		return Optional
				.of(new TokenElementInfo(element.getUniformPath(), element.getLanguage(),
						element.getIsFileLanguageSetByUser(), element.getText(), filterDeletions, elementDetails,
						preprocessedTokens, entities.orElse(null)));
	}

	private static void findAndLogScannerErrors(BasicTokenElementInfo element, List<IToken> tokens) {
		for (IToken token : tokens) {
			// Null tokens are skipped rather than treated as errors.
			if (token == null || !token.getType().isError()) {
				continue;
			}
			String message = token.getType().name().toLowerCase().replace('_', ' ') + " at line "
					+ token.getLineNumber() + " [" + token.getText() + "]";
			LOGGER.info(ShallowParsingUtils.PARSE_LOG_ENTRY_MARKER,
					new ParseLogMessage(EParseLogOrigin.SCANNER.name(), message, element.getUniformPath(),
							token.getLineNumber() + 1));

			// Only the first scanner error of an element is logged. The reported line is shifted
			// by one from the token's line number to match how the parse log counts lines.
			break;
		}
	}

	private static Optional<List<ShallowEntity>> parseTokensIfParserAvailable(BasicTokenElementInfo element,
			List<IToken> preprocessedTokens) {
		if (!ShallowParserFactory.supportsLanguage(element.getLanguage())) {
			return Optional.empty();
		}

		List<ShallowEntity> ast;
		try {
			ELanguage language = element.getLanguage();
			ast = ShallowParserFactory.createParser(language).parseTopLevel(preprocessedTokens);

			ShallowEntity incomplete = ShallowEntityTraversalUtils.findIncompleteEntity(ast);
			if (incomplete != null) {
				LineOffsetConverter lineOffsetConverter = new LineOffsetConverter(element.getText());
				StringOffsetTransformer offsetTransformer = new StringOffsetTransformer(element.getFilterDeletions());
				String message = "Incompletely parsed node: " + incomplete.toLocalString();
				// Parser offsets refer to the filtered text, so they are mapped back through the
				// filter deletions before the line is computed against the raw text. Building the
				// transformer from element.getFilterDeletions() would not match the text that was
				// parsed for project modules, whose deletions were replaced in
				// createTokenElementInfo.
				int rawStartOffset = offsetTransformer.getUnfilteredOffset(incomplete.getStartOffset());
				int startLine = lineOffsetConverter.getLine(rawStartOffset);
				LOGGER.info(ShallowParsingUtils.PARSE_LOG_ENTRY_MARKER,
						new ParseLogMessage(EParseLogOrigin.PARSER.name(), message, element.getUniformPath(),
								startLine));
			}
		} catch (ShallowParserException e) {
			// supportsLanguage was checked above, so a ShallowParserException is treated as
			// impossible. The return only satisfies the compiler.
			CCSMAssert.fail("Can not happen, as we checked for language before!");
			return Optional.empty();
		} catch (RuntimeException e) {
			LOGGER.error("Runtime Exception while parsing " + element.getUniformPath(), e);
			// A runtime failure gives an empty entity list rather than an empty Optional. The
			// element is then stored as parsed with no entities, whereas an empty Optional means
			// the language has no parser and entities stay null.
			return Optional.of(List.of());
		} catch (Error e) {
			LOGGER.error("Error while parsing " + element.getUniformPath(), e);
			// Errors such as OutOfMemoryError are logged with the path and then rethrown, so the
			// batch fails instead of storing partial content.
			throw e;
		}
		return Optional.of(ast);
	}

	/**
	 * Extend element details by preprocessor included headers, uniform paths referenced from build system rules, etc.
	 */
	private List<TokenElementDetailBase> preExtendElementDetails(
			BasicTokenElementInfo basicElement, CompilationCommand compilationCommand)
			throws StorageException {
		List<TokenElementDetailBase> elementDetails = new ArrayList<>(basicElement.getDetails());

		if (EnumSet.of(ELanguage.CPP, ELanguage.C, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP)
				.contains(basicElement.getLanguage())) {
			CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(basicElement);
			// Must run before the globalMacroDefinitions lookup below. It both initializes
			// includeLookup lazily and fills the entry for this language and scope, without which
			// get would return null and ArrayList construction would fail.
			loadCPreprocessingInputs(basicElement.getLanguage(), codeScopeName);

			IncludePathDetail includePathDetail = buildIncludePathDetail(basicElement, compilationCommand,
					metaIndex.getValue(CppSystemIncludeDirectories.class));

			// Remove existing IncludePathDetail which may be part of basicElement to avoid duplicates
			elementDetails.removeIf(IncludePathDetail.class::isInstance);
			elementDetails.add(includePathDetail);

			PrependDirectivesDetail definitionsDetail = buildPrependDirectivesDetail(
					basicElement, compilationCommand,
					globalMacroDefinitions.get(Pair.createPair(basicElement.getLanguage(), codeScopeName)));

			InitialMacroDefinitionsDetail initialMacroDefinitions = buildInitialMacroDefinitionsDetail(basicElement,
					definitionsDetail, includePathDetail.getResolvedIncludeSearchPaths(), includeLookup,
					nonExistingPaths, cachedTokens, basicTokenElementIndex);

			// we cannot have multiple definitions
			elementDetails.removeIf(detail -> detail instanceof InitialMacroDefinitionsDetail
					|| detail instanceof PrependDirectivesDetail);

			elementDetails.add(initialMacroDefinitions);
			elementDetails.add(definitionsDetail);
		}
		return elementDetails;
	}

	/** Builds an {@link IncludePathDetail} from the three existing sources of include paths. */
	public static IncludePathDetail buildIncludePathDetail(BasicTokenElementInfo basicElement,
			CompilationCommand compilationCommand, CppSystemIncludeDirectories systemIncludeDirectories) {
		IncludePathDetail includePathDetail = basicElement.getFirstDetailOfType(IncludePathDetail.class)
				.orElse(null);
		if (includePathDetail == null) {
			includePathDetail = new IncludePathDetail();
		} else {
			// this should never happen!
			LOGGER.warn("BasicTokenElement already contains IncludePathDetail. That is unexpected. "
					+ basicElement.getUniformPath());
		}

		if (compilationCommand != null) {
			// order is important for the precedence of the paths considered during include resolution
			includePathDetail.addToPath(compilationCommand.getIncludePathDetail());
		}

		// Only the default code scope's system directories are used, whatever scope the element
		// belongs to.
		if (systemIncludeDirectories != null) {
			includePathDetail.addToPath(systemIncludeDirectories.getDirectoriesForAllCodeScopes()
					.getValue(CodeScopeAware.DEFAULT_CODE_SCOPE));
		}

		return includePathDetail;
	}

	/**
	 * Builds the detail for the initial definitions that are available even when preprocessing the source code. This
	 * includes all initial definitions specified by the user and the result of preprocessing the prepended directives.
	 */
	@NonNull
	public static InitialMacroDefinitionsDetail buildInitialMacroDefinitionsDetail(BasicTokenElementInfo basicElement,
			PrependDirectivesDetail definitionsDetail, List<String> includePath, FileIncludeLookup includeLookup,
			Set<String> nonExistingPaths, ConcurrentMap<String, IncludedTokens> cachedTokens,
			BasicTokenElementIndex basicTokenElementIndex) {
		IndexAwareCPreprocessor preprocessor = new IndexAwareCPreprocessor(new ParsedMacroProvider(), includePath,
				includeLookup, nonExistingPaths, cachedTokens, basicTokenElementIndex, true, true);

		preprocessor.preprocess(basicElement.getUniformPath(), definitionsDetail.getPrependDirectiveTokens());
		List<MacroDefinition> defaultMacros = preprocessor.getCurrentDefines().getAllDefines();

		return new InitialMacroDefinitionsDetail(defaultMacros);
	}

	/** Builds the detail for (global) definitions that are needed for any C/C++ preprocessing. */
	public static PrependDirectivesDetail buildPrependDirectivesDetail(BasicTokenElementInfo basicElement,
			CompilationCommand compilationCommand, List<IToken> globalMacroDefinitionsForCodeScopeAndLanguage) {
		Optional<PrependDirectivesDetail> definitionsDetailOptional = basicElement
				.getFirstDetailOfType(PrependDirectivesDetail.class);
		if (definitionsDetailOptional.isPresent()) {
			// this shall never happen!
			LOGGER.warn(
					"BasicTokenElement already contains PrependDirectivesDetail. That is unexpected and the existing directives will be ignored/replaced. {}",
					basicElement.getUniformPath());
		}

		// NOTE: We construct a list of additional directives that are prepended to the content.
		// Later entries override earlier entries, thus directives should be sorted from less to more important.
		// We add the directives from the analysis profile before attaching potential directives from the
		// compilation commands.

		List<IToken> definitionTokens = new ArrayList<>(globalMacroDefinitionsForCodeScopeAndLanguage);

		// Add the macros from compilation commands at the end to enable them to override the global definitions.
		if (compilationCommand != null) {
			for (String definition : compilationCommand.getDefinitions()) {
				// Both GCC-style "-D" and MSVC-style "/D" flags are accepted. Any other argument
				// is ignored.
				if (definition.startsWith("-D") || definition.startsWith("/D")) {
					String value = definition.substring(2);
					// Only the first "=" becomes a space, so "-DX=a=b" gives "#define X a=b" and
					// "-DFOO=1" gives "#define FOO 1". A bare "-DFOO" gives "#define FOO" with no
					// value.
					if (value.contains("=")) {
						definitionTokens.addAll(
								ScannerUtils.getTokens("#define " + value.replaceFirst("=", " ") + "\n",
										basicElement.getLanguage(),
										"##compilation database compile command argument##"));
					} else {
						definitionTokens.addAll(ScannerUtils.getTokens("#define " + value + "\n",
								basicElement.getLanguage(), "##compilation database compile command argument##"));
					}
				}
			}
		}

		return new PrependDirectivesDetail(definitionTokens);
	}

	/** Extend element details by code scope name. */
	private List<TokenElementDetailBase> postExtendElementDetails(
			BasicTokenElementInfo basicElement, List<TokenElementDetailBase> elementDetails,
			List<ShallowEntity> entities) {
		// IEC 61131 elements return early, so the default CodeScopeDetail fallback below does not
		// apply to them.
		if (basicElement.getLanguage() == ELanguage.IEC61131) {
			return IEC61131ContentUtils.getAndExtendIecDetails(basicElement.getUniformPath(), elementDetails, entities,
					this.basicTokenElementIndex);
		}
		if (basicElement.getFirstDetailOfType(CodeScopeDetail.class).isEmpty()) {
			// This should never happinen, but in rare cases we encounter elment without our default code scope detail
			// This error is not even the end of the world, so we only log this
			String logMessage = "Found element without CodeScopeDetail: " + basicElement.getUniformPath()
					+ " This indicates that we missed adding the detail when introducing this element. "
					+ "Assuming it is in the default code scope.";
			// Code paths are logged as errors and other paths only as warnings. In both cases the
			// default scope is assumed.
			if (UniformPathCompatibilityUtil.convert(basicElement.getUniformPath()).isCodePath()) {
				LOGGER.error(logMessage);
			} else {
				LOGGER.warn(logMessage);
			}
			elementDetails.add(new CodeScopeDetail(CodeScopeAware.DEFAULT_CODE_SCOPE));
		}
		return elementDetails;
	}

	/** Applies the preprocessor for the given language to the {@link TokenElementInfo}. */
	private List<IToken> preprocess(List<IToken> tokens, BasicTokenElementInfo element,
			List<TokenElementDetailBase> elementDetails) throws StorageException {
		try {

			IPreprocessor preprocessor;
			switch (element.getLanguage()) {
			case C:
			case CPP:
			case OBJECTIVE_C:
			case OBJECTIVE_CPP:
				InitialMacroDefinitionsDetail initialMacros = (InitialMacroDefinitionsDetail) elementDetails.stream()
						.filter(InitialMacroDefinitionsDetail.class::isInstance).findAny().orElseThrow();
				IncludePathDetail includePathDetail = (IncludePathDetail) elementDetails.stream()
						.filter(IncludePathDetail.class::isInstance).findAny().orElseThrow();
				preprocessor = new IndexAwareCPreprocessor(initialMacros.definitions,
						includePathDetail.getResolvedIncludeSearchPaths(), this.includeLookup,
						nonExistingPaths, cachedTokens, basicTokenElementIndex, true, true);
				break;
			case ABAP:
				preprocessor = new AbapPreprocessor();
				break;
			case IEC61131:
				preprocessor = new Iec61131Preprocessor();
				break;
			case SWIFT:
				SwiftCompilerControlConfig swiftConfig = loadSwiftPreprocessorConfig(element);
				// Identity comparison, not equals: only the shared marker instance means
				// "disabled". An empty config returned for a missing configuration or profile
				// still runs the Swift preprocessor with no flags set.
				if (swiftConfig == SWIFT_PROCESSING_DISABLED_MARKER) {
					return tokens;
				}
				preprocessor = new SwiftPreprocessor(swiftConfig);
				break;
			default:
				// no preprocessing
				return tokens;
			}

			return applyPreprocessor(tokens, element, preprocessor);
		} catch (Error | RuntimeException e) {
			LOGGER.error("Error while preprocessing '{}'", element.getUniformPath());
			throw e;
		}
	}

	private List<IToken> applyPreprocessor(List<IToken> tokens, BasicTokenElementInfo element,
			IPreprocessor preprocessor) throws StorageException {
		List<IToken> preprocessedTokens;
		if (preprocessor instanceof IndexAwareCPreprocessor) {
			IndexAwareCPreprocessor cPreprocessor = (IndexAwareCPreprocessor) preprocessor;
			List<PreprocessorTokenReplacement> replacements = cPreprocessor
					.computeReplacementsForCompilationUnit(element.getUniformPath(), tokens);

			preprocessedTokens = applyReplacementsAndStoreExpansions(replacements, tokens, element);
		} else if (preprocessor instanceof SwiftPreprocessor) {
			SwiftPreprocessor swiftPreprocessor = (SwiftPreprocessor) preprocessor;
			List<PreprocessorTokenReplacement> replacements = swiftPreprocessor
					.computeReplacements(element.getUniformPath(), tokens);
			preprocessedTokens = applyReplacementsAndStoreExpansions(replacements, tokens, element);
		} else {
			preprocessedTokens = preprocessor.preprocess(element.getUniformPath(), tokens);
			PreprocessorUtils.clearIfTokenNumberLimitExceeded(preprocessedTokens, element.getUniformPath());
		}
		return preprocessedTokens;
	}

	@NonNull
	private List<IToken> applyReplacementsAndStoreExpansions(List<PreprocessorTokenReplacement> replacements,
			List<IToken> tokens, BasicTokenElementInfo element) throws StorageException {
		List<IToken> preprocessedTokens = CPreprocessingUtils.applyReplacements(replacements, tokens);
		// If the token limit is exceeded, the tokens are cleared and no expansions are stored for
		// the path. Any expansions stored for it earlier are left untouched.
		boolean limitExceeded = PreprocessorUtils.clearIfTokenNumberLimitExceeded(preprocessedTokens,
				element.getUniformPath());

		if (!limitExceeded) {
			preprocessorExpansionsIndex.setExpansionsForUniformPath(element.getUniformPath(),
					new ArrayList<>(replacements));
		}
		return preprocessedTokens;
	}

	private void loadCPreprocessingInputs(ELanguage language, CodeScopeName codeScopeName) throws StorageException {
		// Lazy initialization shared across parallel batches. Concurrent first calls may each
		// create a lookup, and one assignment overwrites the other.
		if (this.systemIncludeFileLookup == null) {
			this.systemIncludeFileLookup = SystemIncludeFileLookup.create(
					this.metaIndex, this.systemIncludeFileCacheIndex);
		}
		if (this.includeLookup == null) {
			this.includeLookup = new FileIncludeLookup(pathLookupIndex.createPreloadedLookup(),
					this.systemIncludeFileLookup);
		}

		Pair<ELanguage, CodeScopeName> key = Pair.createPair(language, codeScopeName);
		// The check and the puts are not atomic, so parallel batches may compute the same entry
		// twice. Both results are derived from the same configuration, and the last write wins.
		if (!globalMacroDefinitions.containsKey(key)) {
			ProjectConfiguration configuration = metaIndex.getValue(ProjectConfiguration.class);
			if (configuration == null) {
				globalMacroDefinitions.put(key, Collections.emptyList());
				return;
			}

			AnalysisProfile embeddedProfile = configuration.getEmbeddedProfile(codeScopeName);
			if (embeddedProfile == null) {
				globalMacroDefinitions.put(key, Collections.emptyList());
				return;
			}

			String predefinedDirectives = embeddedProfile.getOptionValue("Predefined Preprocessor Macros");
			if (predefinedDirectives == null) {
				globalMacroDefinitions.put(key, Collections.emptyList());
			} else {
				String valueName = "default defines (analysis profile)";
				globalMacroDefinitions.put(key, ScannerUtils.getTokens(predefinedDirectives, language, valueName));
			}
		}
	}

	/**
	 * Loads Swift compiler control configuration from the analysis profile for the given code scope. The configuration
	 * is cached per code scope.
	 */
	private SwiftCompilerControlConfig loadSwiftPreprocessorConfig(BasicTokenElementInfo basicElement)
			throws StorageException {
		CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(basicElement);
		return CollectionUtils.computeIfAbsentWithException(
				globalSwiftConfiguration,
				codeScopeName,
				this::loadSwiftPreprocessorConfigForScope);
	}

	/** Loads Swift compiler control configuration from the analysis profile for a specific code scope. */
	private SwiftCompilerControlConfig loadSwiftPreprocessorConfigForScope(CodeScopeName codeScopeName)
			throws StorageException {
		ProjectConfiguration configuration = this.metaIndex.getValue(ProjectConfiguration.class);
		if (configuration == null) {
			return SwiftCompilerControlConfig.emptyConfig();
		}

		AnalysisProfile embeddedProfile = configuration.getEmbeddedProfile(codeScopeName);
		if (embeddedProfile == null) {
			return SwiftCompilerControlConfig.emptyConfig();
		}

		// Only enable Swift preprocessing if the toggle is on
		boolean swiftProcessingEnabled = Boolean.parseBoolean(
				embeddedProfile.getOptionValue("Swift: Enable Conditional Compilation Block Interpretation"));

		if (!swiftProcessingEnabled) {
			// Returned instead of a fresh empty config so that preprocess can tell a disabled
			// toggle apart from an absent profile by reference. Boolean.parseBoolean treats a null
			// or unset option as false, so preprocessing stays off unless the option reads "true"
			// in any case.
			return SWIFT_PROCESSING_DISABLED_MARKER;
		}

		String customFlags = embeddedProfile.getOptionValue("Swift: Enabled Custom Compilation Flags");
		String platformConditions = embeddedProfile.getOptionValue("Swift: Platform Conditions Definitions");

		return SwiftCompilerControlConfig.fromStringOptions(platformConditions, customFlags);
	}
}
