/*
 * Selects the changed C-family files that need clang-tidy and builds one request per code scope
 * for an external execution server. Each request holds compiler arguments, check selectors,
 * options, per-file subjects and content hashes. The server returns a session key for each
 * request, and the keys are stored in the sessions index. Control runs from execute through
 * determinePathsToAnalyze and buildAnalysisRequestParametersForAddedOrChangedFiles, which calls
 * buildAnalysisSubjects and then computeRelevantFileContentHashesPerCodeScope, before
 * requestToClangTidyService is called once per code scope. contentIndexCache is created lazily and
 * reused for the whole run.
 */
package com.melnevo.index.findings.clangtidy.outsourced_analysis.melnevo_server;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.findings.CppIncludeHandler;
import com.melnevo.index.findings.CppIntegratedToolUtils;
import com.melnevo.index.findings.CppTranslationUnitInputs;
import com.melnevo.index.findings.clangtidy.ClangTidyRunner;
import com.melnevo.index.findings.clangtidy.ClangTidySynchronizer;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.ClangTidyOutsourcedAnalysisHashUtils;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.ClangTidyOutsourcedAnalysisRequestParameters;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.ClangTidyOutsourcedAnalysisUtils;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.IClangTidyOutsourcedAnalysisExecutionServerAPI;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.CompileCommandIndex;
import com.melnevo.index.resource.FileIncludeLookup;
import com.melnevo.index.resource.SystemIncludeFileCacheIndex;
import com.melnevo.index.resource.SystemIncludeFileLookup;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.CodeScopeDetail;
import com.melnevo.index.resource.path_lookup.PathLookupIndex;
import com.melnevo.index.resource.preprocessor.CppCodeScopePreprocessorInputsIndex;
import com.melnevo.index.resource.preprocessor.CppPathDependentProfileDefinesIndex;
import com.melnevo.index.resource.reparsing_dependency.ReparseRequiredIndex;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.LanguageGroups;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.jspecify.annotations.NonNull;

/**
 * Executes clang-tidy analysis in an outsourced environment via the Melnevo Server Endpoint
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class ClangTidyOutsourcedAnalysisPush extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Added or changed keys of this delta are the starting set of paths considered for analysis.
	 */
	@DeltaSource(BasicTokenElementIndex.class)
	private KeyDelta basicTokenElementIndexDelta;

	/**
	 * Only used to create the SystemIncludeFileLookup that include resolution depends on.
	 */
	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private SystemIncludeFileCacheIndex systemIncludeFileCacheIndex;

	/**
	 * Backs contentIndexCache and is also passed to CppTranslationUnitInputs when loading
	 * preprocessor inputs.
	 */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "content")
	private TokenElementIndex tokenElementIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex basicTokenElementIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private PathLookupIndex pathLookupIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CompileCommandIndex compileCommandIndex;

	/**
	 * Receives the session keys collected by execute in a single storeSessions call at its end.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ClangTidyOutsourcedAnalysisSessionsIndex requestedAnalysisIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptions;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalAccountIndex credentialsProvider;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex metaIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CppCodeScopePreprocessorInputsIndex cppCodeScopePreprocessorInputsIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CppPathDependentProfileDefinesIndex cppPathDependentProfileDefinesIndex;

	/**
	 * Defaults to an empty list for the default code scope, and is combined with
	 * enabledChecksForCRegex to build per-language check selectors.
	 */
	@StepParameter("checks")
	public final CodeScopeAware<List<String>> selectedChecks = CodeScopeAware.defaultCodeScopeWithValue(new ArrayList<>());

	@StepParameter(value = "check-options", optional = true)
	public final CodeScopeAware<PairList<String, String>> selectedOptions = CodeScopeAware.defaultCodeScopeWithValue(
			new PairList<>());

	@StepParameter("enabled-checks-for-c-regex")
	private CodeScopeAware<String> enabledChecksForCRegex;

	/**
	 * Stays null until getContentIndexCache first runs, then holds the same cache for later calls.
	 */
	private TokenElementIndexCache contentIndexCache = null;

	/**
	 * Read only when reanalysis on header change is not disabled, to add paths whose includes
	 * changed.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	/* package */ ReparseRequiredIndex reparseRequiredIndex;

	@Override
	public void execute() throws Exception {
		// Credentials are resolved before any work, so a failure here stops the step before any
		// path is examined.
		ExternalAccount executionServerCredentials = ClangTidyOutsourcedAnalysisUtils.getClangTidyAnalysisServiceCredentials(
				serverOptions, credentialsProvider);

		// Drops elements whose language clang-tidy does not handle, so later steps only see those
		// languages.
		List<TokenElementInfo> elementsToAnalyze = determinePathsToAnalyze().stream().filter(
						element -> ClangTidySynchronizer.CLANG_TIDY_LANGUAGES.contains(element.getLanguage()))
				.toList();

		CodeScopeAware<ClangTidyOutsourcedAnalysisRequestParameters> parametersPerCodeScope = buildAnalysisRequestParametersForAddedOrChangedFiles(
				elementsToAnalyze);
		CodeScopeAware<String> sessionKeysPerCodeScope = CodeScopeAware.empty();
		for (CodeScopeName codeScopeName : parametersPerCodeScope.getCodeScopeNames()) {
			ClangTidyOutsourcedAnalysisRequestParameters parameters = parametersPerCodeScope.getValue(codeScopeName);
			// A scope that fails the consistency check gets no session key and is left out of what
			// storeSessions receives.
			if (!parameters.verifyConsistency()) {
				LOGGER.error(
						"Could not assemble clang-tidy analysis parameters (see earlier error log). Skipping analysis for code scope "
								+ codeScopeName + " .");
				continue;
			}
			// One service call per code scope; an exception here leaves execute before
			// storeSessions, so keys already returned in this loop are not stored.
			String sessionKey = requestToClangTidyService(parameters, executionServerCredentials);
			sessionKeysPerCodeScope.setValue(codeScopeName, sessionKey);
		}
		requestedAnalysisIndex.storeSessions(sessionKeysPerCodeScope);
	}

	private List<TokenElementInfo> determinePathsToAnalyze() throws StorageException {
		// Copied into a mutable set because reparse paths are added and header paths removed
		// below.
		Set<String> changedKeys = new HashSet<>(basicTokenElementIndexDelta.getAddedOrChangedKeysAsStrings());

		// The negated flag means this block runs when header-change reanalysis is enabled.
		if (!CppIntegratedToolUtils.isReanalyzeOnHeaderChangeAnalysisDisabled()) {
			changedKeys.addAll(
					CppIntegratedToolUtils.determineReanalysisRequiredPaths(reparseRequiredIndex, getSchedulingCommit()));
			// Runs only inside this branch, so header paths are removed from both sources here,
			// while with the feature disabled header paths from the delta stay in the set.
			changedKeys.removeIf(path -> ClangTidySynchronizer.HEADER_FILE_EXTENSIONS.contains(
					FileSystemUtils.getFileExtension(path)));
		}

		// Paths without an entry in the content index come back as null and are filtered out
		// instead of failing.
		return getContentIndexCache().getValues(changedKeys).stream().filter(Objects::nonNull)
				.toList();
	}

	/**
	 * Builds the cache on first call with an empty list and returns the same instance afterwards.
	 */
	public TokenElementIndexCache getContentIndexCache() throws StorageException {
		if (contentIndexCache == null) {
			contentIndexCache = new TokenElementIndexCache(tokenElementIndex, CollectionUtils.emptyList());
		}
		return contentIndexCache;
	}

	private CodeScopeAware<ClangTidyOutsourcedAnalysisRequestParameters> buildAnalysisRequestParametersForAddedOrChangedFiles(
			List<TokenElementInfo> elementsToAnalyze) throws StorageException, ExecutionException {

		List<String> analysisSubjectPaths = elementsToAnalyze.stream().map(BasicTokenElementInfo::getUniformPath)
				.toList();
		// Collectors.toMap throws IllegalStateException if two elements share a uniform path, so
		// the input must have unique paths.
		Map<String, TokenElementInfo> analysisSubjectMap = elementsToAnalyze.stream()
				.collect(Collectors.toMap(BasicTokenElementInfo::getUniformPath, Function.identity()));
		// Only code scopes of the files being analyzed get request parameters below.
		Set<CodeScopeName> relevantCodeScopeNames = analysisSubjectMap.values().stream()
				.map(CodeScopeDetail::getCodeScopeNameFromTokenElement).collect(
						Collectors.toSet());

		SystemIncludeFileLookup systemIncludeFileLookup = SystemIncludeFileLookup.create(metaIndex,
				systemIncludeFileCacheIndex);
		FileIncludeLookup includeLookup = new FileIncludeLookup(pathLookupIndex.createPreloadedLookup(),
				systemIncludeFileLookup);
		CppIncludeHandler includeHandler = new CppIncludeHandler(basicTokenElementIndex, compileCommandIndex,
				includeLookup, getLockProvider());

		// The batch callback writes into this map, possibly from several threads, so writes go
		// through a synchronized wrapper.
		Map<String, Set<CppIncludeHandler.IncludeFile>> relevantIncludedFiles = Collections.synchronizedMap(
				new HashMap<>());

		Collection<BasicTokenElementInfo> changedValues = analysisSubjectMap.values().stream()
				.map(element -> (BasicTokenElementInfo) element).toList();
		// Translation unit inputs are loaded once for all subjects, and their include search paths
		// are resolved before the batches need them.
		Map<String, CppTranslationUnitInputs> cppInputsByUniformPath = CppTranslationUnitInputs.loadForBasicTokenElements(
				changedValues,
				cppCodeScopePreprocessorInputsIndex,
				cppPathDependentProfileDefinesIndex,
				tokenElementIndex,
				compileCommandIndex);
		Map<String, List<String>> resolvedIncludeSearchPaths = CppTranslationUnitInputs.resolveIncludeSearchPathsByUniformPath(
				cppInputsByUniformPath);

		// Include sets are computed per batch, with 500 as the batch size argument, and merged by
		// uniform path.
		executeInParallelBatches(analysisSubjectPaths, batch -> {
			List<BasicTokenElementInfo> batchElements = batch.stream().map(analysisSubjectMap::get)
					.map(element -> (BasicTokenElementInfo) element).toList();
			relevantIncludedFiles.putAll(
					ClangTidyRunner.computeRelevantIncludeFilesMap(batchElements, includeHandler,
							resolvedIncludeSearchPaths));
		}, 500);

		// Selectors are built only for the relevant scopes, so later lookups by a subject's scope
		// find an entry.
		CodeScopeAware<Map<ELanguage, String>> selectedChecksPerLanguage = ClangTidySynchronizer.buildCheckSelectorsForCodeScopes(
				selectedChecks, enabledChecksForCRegex, relevantCodeScopeNames);
		// Subjects come before hashes because the hashes cover each subject's included files.
		List<ClangTidyOutsourcedAnalysisRequestParameters.AnalysisSubjectInformation> analysisSubjects = buildAnalysisSubjects(
				analysisSubjectPaths, analysisSubjectMap, selectedChecksPerLanguage, relevantIncludedFiles,
				includeHandler, cppInputsByUniformPath);

		CodeScopeAware<Map<String, String>> fileContentHashes = computeRelevantFileContentHashesPerCodeScope(
				analysisSubjects, analysisSubjectMap);

		CodeScopeAware<List<String>> globalCompilerArgumentsPerCodeScope = CppIncludeHandler.determineGlobalCompilerIncludeDirArguments(
				metaIndex, relevantCodeScopeNames, true);

		CodeScopeAware<Map<String, String>> clangTidyOptions = selectedOptions.map(PairList::toMap);

		// A scope whose files were all skipped in buildAnalysisSubjects still gets parameters,
		// with an empty subject list, and fileContentHashes holds no entry for it.
		CodeScopeAware<ClangTidyOutsourcedAnalysisRequestParameters> parametersPerCodeScope = CodeScopeAware.empty();
		for (CodeScopeName codeScopeName : relevantCodeScopeNames) {
			// Subjects are matched to a scope by looking up the scope name of their token element
			// again.
			List<ClangTidyOutsourcedAnalysisRequestParameters.AnalysisSubjectInformation> subjectsForCodeScope = analysisSubjects
					.stream().filter(subject -> CodeScopeDetail.getCodeScopeNameFromTokenElement(
							analysisSubjectMap.get(subject.uniformPath())).equals(codeScopeName)).toList();
			ClangTidyOutsourcedAnalysisRequestParameters parameters = new ClangTidyOutsourcedAnalysisRequestParameters(
					globalCompilerArgumentsPerCodeScope.getValue(codeScopeName),
					selectedChecksPerLanguage.getValue(codeScopeName),
					clangTidyOptions.getValue(codeScopeName),
					subjectsForCodeScope,
					fileContentHashes.getValue(codeScopeName)
			);
			parametersPerCodeScope.setValue(codeScopeName, parameters);
		}
		return parametersPerCodeScope;
	}

	/**
	 * Computes, per code scope, a map of uniform paths to their content hashes for all paths relevant for the
	 * external analysis service.
	 */
	private CodeScopeAware<Map<String, String>> computeRelevantFileContentHashesPerCodeScope(
			List<ClangTidyOutsourcedAnalysisRequestParameters.AnalysisSubjectInformation> analysisSubjects,
			Map<String, TokenElementInfo> changedElements) throws StorageException {

		// First pass: each subject's own hash, taken from the changed element itself.
		Map<String, String> fileContentHashes = new HashMap<>();
		for (ClangTidyOutsourcedAnalysisRequestParameters.AnalysisSubjectInformation analysisSubject : analysisSubjects) {
			String uniformPath = analysisSubject.uniformPath();
			TokenElementInfo element = changedElements.get(uniformPath);
			fileContentHashes.put(uniformPath,
					ClangTidyOutsourcedAnalysisHashUtils.generateClangTidyFileContentHash(element));
		}

		// Second pass: hashes for included files, each computed once even when several subjects
		// include it.
		for (ClangTidyOutsourcedAnalysisRequestParameters.AnalysisSubjectInformation analysisSubject : analysisSubjects) {
			List<String> requiredIncludedPaths = CollectionUtils.map(analysisSubject.includedPaths(),
					CppIncludeHandler.IncludeFile::uniformPath);
			for (String includedFilePath : requiredIncludedPaths) {
				if (fileContentHashes.containsKey(includedFilePath)) {
					continue;
				}
				// An included path with no element in the basic token index gets no hash and is
				// left out of every scope's map.
				BasicTokenElementInfo basicElement = basicTokenElementIndex.getTokenElement(includedFilePath);
				if (basicElement != null) {
					fileContentHashes.put(includedFilePath,
							ClangTidyOutsourcedAnalysisHashUtils.generateClangTidyFileContentHash(basicElement));
				}
			}
		}

		// Third pass groups hashes by code scope; for example, a.cpp and b.cpp in one scope both
		// including x.h yield one scope map with the three paths a.cpp, b.cpp and x.h.
		CodeScopeAware<Map<String, String>> fileContentHashesPerCodeScope = CodeScopeAware.empty();
		for (ClangTidyOutsourcedAnalysisRequestParameters.AnalysisSubjectInformation analysisSubject : analysisSubjects) {
			String subjectUniformPath = analysisSubject.uniformPath();
			TokenElementInfo element = changedElements.get(subjectUniformPath);
			CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(element);

			Map<String, String> relevantFileHashes = new HashMap<>();
			// Always present, because the first pass hashed every subject.
			relevantFileHashes.put(subjectUniformPath, fileContentHashes.get(subjectUniformPath));

			List<String> requiredIncludedPaths = CollectionUtils.map(analysisSubject.includedPaths(),
					CppIncludeHandler.IncludeFile::uniformPath);
			for (String includedFilePath : requiredIncludedPaths) {
				if (fileContentHashes.containsKey(includedFilePath)) {
					relevantFileHashes.put(includedFilePath, fileContentHashes.get(includedFilePath));
				}
			}
			// Creates the scope's map on first use so that later subjects of the same scope add to
			// it.
			if (!fileContentHashesPerCodeScope.contains(codeScopeName)) {
				fileContentHashesPerCodeScope.setValue(codeScopeName, new HashMap<>());
			}
			fileContentHashesPerCodeScope.getValue(codeScopeName).putAll(relevantFileHashes);
		}
		return fileContentHashesPerCodeScope;
	}

	/**
	 * Builds one subject per path that passes all filters, keeping the order of the given paths.
	 */
	private static @NonNull List<ClangTidyOutsourcedAnalysisRequestParameters.AnalysisSubjectInformation> buildAnalysisSubjects(
			List<String> addedOrChangedUniformPaths, Map<String, TokenElementInfo> tokenElements,
			CodeScopeAware<Map<ELanguage, String>> selectedChecksPerLanguage,
			Map<String, Set<CppIncludeHandler.IncludeFile>> relevantIncludedFiles, CppIncludeHandler includeHandler,
			Map<String, CppTranslationUnitInputs> cppInputsByUniformPath) throws StorageException {

		List<ClangTidyOutsourcedAnalysisRequestParameters.AnalysisSubjectInformation> analysisSubjectInformation = new ArrayList<>();
		for (String uniformPath : addedOrChangedUniformPaths) {
			TokenElementInfo element = tokenElements.get(uniformPath);
			// Filtered by execute, so a missing element here is logged and skipped rather than
			// failing the run.
			if (element == null) {
				LOGGER.warn("Encountered unexpected null in token elements index for path '{}'.", uniformPath);
				continue;
			}
			ELanguage language = element.getLanguage();
			CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(element);

			// Suppliers delay building the language list until trace logging is actually enabled.
			if (!LanguageGroups.C_AND_DERIVATIVES.contains(language)) {
				LOGGER.trace(
						"Skipping ClangTidy analysis of path '{}', because {} is not in the analyzed languages {}.",
						() -> uniformPath, () -> language, () -> LanguageGroups.C_AND_DERIVATIVES.stream()
								.map(ELanguage::getReadableName).collect(Collectors.joining(", ")));
				continue;
			}
			// A null or empty selector means no checks apply to this file's language in its scope,
			// so the file is skipped.
			String enabledChecksForCurrentFile = selectedChecksPerLanguage.getValue(codeScopeName).get(language);
			if (enabledChecksForCurrentFile == null || enabledChecksForCurrentFile.isEmpty()) {
				LOGGER.trace(
						"Skipping ClangTidy analysis of path '{}', because no checks are enabled for language {}.",
						uniformPath, language);
				continue;
			}
			CppTranslationUnitInputs inputs = cppInputsByUniformPath.get(uniformPath);
			// Files without loaded translation unit inputs are skipped without a log message.
			if (inputs == null) {
				continue;
			}
			// Compiler commands combine the file's include set, its translation unit inputs and
			// the macros collected for clang-tidy.
			List<String> localCompilerCommands = includeHandler.determineCompilerCommands(
					element, relevantIncludedFiles.get(uniformPath),
					inputs,
					ClangTidyRunner.collectClangTidyMacros(inputs));

			analysisSubjectInformation.add(
					new ClangTidyOutsourcedAnalysisRequestParameters.AnalysisSubjectInformation(uniformPath, language,
							relevantIncludedFiles.get(uniformPath), localCompilerCommands));
		}
		return analysisSubjectInformation;
	}

	/**
	 * Send request to external ClangTidy analysis service and return the resulting session key
	 */
	private String requestToClangTidyService(
			ClangTidyOutsourcedAnalysisRequestParameters parameters,
			ExternalAccount executionServerCredentials) throws StorageException, ServiceCallException {
		// Logs how many subjects this scope's request carries.
		LOGGER.debug("Requesting analysis for '{}' infos from external ClangTidy analysis service.",
				parameters.analysisSubjectInfos().size());

		// A new service client is created for each request, that is, once per code scope.
		IClangTidyOutsourcedAnalysisExecutionServerAPI executionServerInterface = IClangTidyOutsourcedAnalysisExecutionServerAPI.generateServiceClient(
				executionServerCredentials, LOGGER);
		CommitDescriptor schedulingCommit = getSchedulingCommit();
		// The base URL is read while the arguments are evaluated, so a missing base URL throws
		// before the request is sent.
		return executionServerInterface.requestAnalysisAndOpenSession(getProjectId(),
				schedulingCommit.toUnresolvedCommitDescriptor(), readBaseUrlOption(), parameters);
	}

	/**
	 * Read again for each request and never cached.
	 */
	private String readBaseUrlOption() throws StorageException, ServiceCallException {
		String baseUrl = BaseUrlOption.getBaseUrl(serverOptions);
		// A null base URL ends the step with a ServiceCallException, because the service would
		// have no address to report results to.
		if (baseUrl == null) {
			throw new ServiceCallException(
					"Please set the base URL in admin settings. Without a base URL, the external service will not know "
							+ "how to contact Melnevo once the analysis results are available.");
		}
		return baseUrl;
	}

}
