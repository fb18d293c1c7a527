/*
 * Builds clang-tidy analysis requests for the added or changed C-family files of one analysis run,
 * sends one request per code scope to an external analysis service, and records the returned
 * session keys for a later pull step. The step loads the changed token elements, keeps only
 * clang-tidy languages, and computes each file's relevant includes. It then builds analysis
 * subjects with their compiler commands and collects content hashes for the subjects and their
 * includes. These are grouped per code scope with the selected checks, options and global
 * include-directory arguments. Session keys are written to the sessions index only after every
 * code scope has been requested.
 */
package com.melnevo.index.findings.clangtidy.outsourced_analysis.melnevo_server;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.StepParameter;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.log.parse.EParseLogOrigin;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.findings.CppIncludeHandler;
import com.melnevo.index.findings.CppIncludeHandler.IncludeFile;
import com.melnevo.index.findings.clangtidy.ClangTidyRunner;
import com.melnevo.index.findings.clangtidy.ClangTidySynchronizer;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.ClangTidyOutsourcedAnalysisHashUtils;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.ClangTidyOutsourcedAnalysisRequestParameters;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.ClangTidyOutsourcedAnalysisRequestParameters.AnalysisSubjectInformation;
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

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.LanguageGroups;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Requests the analysis of the provided analysis subjects via the outsourced
 * clang-tidy service (clang-tidy as a service, cats). Session keys of the
 * different scheduled cats-calls are stored for the analysis pull step.
 * <p>
 * The request parameters per code scope consider:
 * <ul>
 * <li>The selected checks
 * <li>The selected options
 * <li>The global compiler arguments/options
 * <li>Every existing subject for which a clang-tidy diagnostic could be
 * created, including:
 * <ul>
 * <li>The content hash of the subject
 * <li>The relevant compiler arguments for processing the subject (including the
 * main file)
 * <li>All relevant included files, i.e., included files that are parsed by
 * clang-tidy for this specific subject. It also includes content hashes for
 * these included files.
 * </ul>
 * </ul>
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class ClangTidyOutsourcedAnalysisPush extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Supplies the added or changed keys of the "content" token element index; only these paths
	 * are analysed in a run.
	 */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta tokenElementIndexDelta;

	/**
	 * Opened for writing because it is handed to SystemIncludeFileLookup.create, which builds the
	 * lookup for system headers.
	 */
	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private SystemIncludeFileCacheIndex systemIncludeFileCacheIndex;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex tokenElementIndex;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "basic-token-elements")
	private BasicTokenElementIndex basicTokenElementIndex;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "path-lookup")
	private PathLookupIndex pathLookupIndex;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "compile-commands")
	private CompileCommandIndex compileCommandIndex;

	/**
	 * Receives the session keys of one run in a single storeSessions call at the end of execute.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ClangTidyOutsourcedAnalysisSessionsIndex requestedAnalysisIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptions;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalCredentialsIndex credentialsProvider;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex metaIndex;

	/**
	 * Defaults to an empty list per code scope; it is combined with enabledChecksForCRegex to pick
	 * the check selector string for each language.
	 */
	@StepParameter("checks")
	public final CodeScopeAware<List<String>> selectedChecks = CodeScopeAware
			.defaultCodeScopeWithValue(new ArrayList<>());

	/**
	 * Optional; when absent every code scope gets an empty pair list, which is sent as an empty
	 * options map.
	 */
	@StepParameter(value = "check-options", optional = true)
	public final CodeScopeAware<PairList<String, String>> selectedOptions = CodeScopeAware
			.defaultCodeScopeWithValue(new PairList<>());

	@StepParameter("enabled-checks-for-c-regex")
	private CodeScopeAware<String> enabledChecksForCRegex;

	@Override
	public void execute() throws Exception {
		// Credentials are resolved before any index work, so a failure here ends the step before
		// anything is computed or requested.
		ExternalCredentials executionServerCredentials = ClangTidyOutsourcedAnalysisUtils
				.getClangTidyAnalysisServiceCredentials(serverOptions, credentialsProvider);

		// Only the added or changed files are processed for the clang-tidy analysis.
		List<String> changedUniformPaths = tokenElementIndexDelta.getAddedOrChangedKeysAsStrings();

		// Assemble the request parameters per code scope
		CodeScopeAware<ClangTidyOutsourcedAnalysisRequestParameters> parametersPerCodeScope = buildAnalysisRequestParametersForAddedOrChangedFiles(
				changedUniformPaths);

		// Request the analysis per code scope and store the session keys that are
		// returned from the cats analysis calls.
		CodeScopeAware<String> sessionKeysPerCodeScope = CodeScopeAware.empty();
		// Only code scopes that hold at least one changed clang-tidy-language file appear here,
		// because the parameters are built per scope of the changed elements.
		for (CodeScopeName codeScopeName : parametersPerCodeScope.getCodeScopeNames()) {
			ClangTidyOutsourcedAnalysisRequestParameters parameters = parametersPerCodeScope
					.getValue(codeScopeName);
			// A scope whose parameters fail the consistency check gets no request and no session
			// key; the other scopes still proceed.
			if (!parameters.verifyConsistency()) {
				LOGGER.error(
						"Could not assemble clang-tidy analysis parameters (see earlier error log). Skipping analysis for code scope " + codeScopeName
								+ " .");
				continue;
			}
			// Any exception from the request or from reading the base URL leaves execute before
			// storeSessions, so none of this run's session keys are stored.
			String sessionKey = requestToClangTidyService(parameters, executionServerCredentials);
			sessionKeysPerCodeScope.setValue(codeScopeName, sessionKey);
		}
		requestedAnalysisIndex.storeSessions(sessionKeysPerCodeScope);
	}

	/**
	 * Each helper below reads the results of the ones before it. The included files feed both the
	 * subjects and the hashes, and the subjects decide which scopes get which files.
	 */
	private CodeScopeAware<ClangTidyOutsourcedAnalysisRequestParameters> buildAnalysisRequestParametersForAddedOrChangedFiles(
			List<String> addedOrChangedUniformPaths) throws StorageException, ExecutionException {
		// Load the changed elements that are relevant for clang-tidy
		Map<String, TokenElementInfo> changedElements = loadChangedElementsFromIndex(addedOrChangedUniformPaths,
				tokenElementIndex);

		// Create lookup instances for the analysis.
		Set<CodeScopeName> relevantCodeScopeNames = changedElements.values().stream()
				.map(CodeScopeDetail::getCodeScopeNameFromTokenElement).collect(Collectors.toSet());
		// The system include lookup and the preloaded path lookup are combined so that include
		// directives resolve to both project and system files.
		SystemIncludeFileLookup systemIncludeFileLookup = SystemIncludeFileLookup.create(metaIndex,
				systemIncludeFileCacheIndex);
		FileIncludeLookup includeLookup = new FileIncludeLookup(pathLookupIndex.createPreloadedLookup(),
				systemIncludeFileLookup);

		// The cache wraps the content index with an empty preload list, so elements are fetched
		// from the index as they are needed.
		TokenElementIndexCache contentIndexCache = new TokenElementIndexCache(tokenElementIndex, CollectionUtils.emptyList());
		CppIncludeHandler includeHandler = new CppIncludeHandler(contentIndexCache,
				basicTokenElementIndex, compileCommandIndex, includeLookup, getLockProvider());
		// Synchronized because the batches below may run in parallel and all write into this one
		// map.
		Map<String, Set<IncludeFile>> relevantIncludedFiles = Collections.synchronizedMap(new HashMap<>());

		// Compute the relevant included files in parallel batches.
		Collection<TokenElementInfo> changedValues = changedElements.values();
		// Batches of 500 paths are processed by executeInParallelBatches; each batch merges its
		// include map into relevantIncludedFiles with putAll.
		executeInParallelBatches(addedOrChangedUniformPaths,
				batch -> relevantIncludedFiles.putAll(ClangTidyRunner.computeRelevantIncludeFilesMap(
						changedValues,
						includeHandler)),
				500);

		// Select the checks that need to be executed for each code scope and language.
		CodeScopeAware<Map<ELanguage, String>> selectedChecksPerLanguage = ClangTidySynchronizer
				.buildCheckSelectorsForCodeScopes(
						selectedChecks, enabledChecksForCRegex, relevantCodeScopeNames);

		// Build the analysis subjects for the changed files.
		List<AnalysisSubjectInformation> analysisSubjects = buildAnalysisSubjects(addedOrChangedUniformPaths,
				changedElements,
				selectedChecksPerLanguage, relevantIncludedFiles, includeHandler);

		// Collect all required content hashes for the changed subjects.
		CodeScopeAware<Map<String, String>> fileContentHashes = computeRelevantFileContentHashesPerCodeScope(
				analysisSubjects,
				changedElements);

		// Compute compiler arguments
		CodeScopeAware<List<String>> globalCompilerArgumentsPerCodeScope = CppIncludeHandler
				.determineGlobalCompilerIncludeDirArguments(metaIndex, relevantCodeScopeNames);

		// Prepare map of custom options for transmission
		CodeScopeAware<Map<String, String>> clangTidyOptions = selectedOptions
				.map(PairList::toMap);

		// Prepare requests for cats
		CodeScopeAware<ClangTidyOutsourcedAnalysisRequestParameters> parametersPerCodeScope = CodeScopeAware.empty();
		// Every scope of a changed element gets a parameters object, even if all of its files were
		// skipped as subjects and the subject list is empty.
		for (CodeScopeName codeScopeName : relevantCodeScopeNames) {
			// The lookup in changedElements cannot yield null here, because buildAnalysisSubjects
			// only creates subjects for paths present in that map.
			List<AnalysisSubjectInformation> subjectsForCodeScope = analysisSubjects
					.stream()
					.filter(subject -> CodeScopeDetail
							.getCodeScopeNameFromTokenElement(changedElements.get(subject.uniformPath()))
							.equals(codeScopeName))
					.toList();

			// The argument order must match the record-style constructor: global arguments, checks
			// per language, options, subjects, then file hashes.
			ClangTidyOutsourcedAnalysisRequestParameters parameters = new ClangTidyOutsourcedAnalysisRequestParameters(
					globalCompilerArgumentsPerCodeScope.getValue(codeScopeName),
					selectedChecksPerLanguage.getValue(codeScopeName),
					clangTidyOptions.getValue(codeScopeName),
					subjectsForCodeScope, fileContentHashes.getValue(codeScopeName));

			parametersPerCodeScope.setValue(codeScopeName, parameters);
		}
		return parametersPerCodeScope;
	}

	/**
	 * Works in three passes. First it hashes each subject's main file, then it hashes every
	 * included file once, and finally it groups the hashes per code scope of the including
	 * subject.
	 */
	private CodeScopeAware<Map<String, String>> computeRelevantFileContentHashesPerCodeScope(
			List<ClangTidyOutsourcedAnalysisRequestParameters.AnalysisSubjectInformation> analysisSubjects,
			Map<String, TokenElementInfo> changedElements)
			throws StorageException {
		// Extract main file hashes for analysis subjects.
		Map<String, String> fileContentHashes = new HashMap<>();
		// Subject files are hashed from their full TokenElementInfo, so these hashes are in place
		// before any include is looked at.
		for (AnalysisSubjectInformation analysisSubject : analysisSubjects) {
			String uniformPath = analysisSubject.uniformPath();
			TokenElementInfo element = changedElements.get(uniformPath);
			fileContentHashes.put(uniformPath,
					ClangTidyOutsourcedAnalysisHashUtils.generateClangTidyFileContentHash(element));
		}
		// Extract hashes of included files.
		for (AnalysisSubjectInformation analysisSubject : analysisSubjects) {
			// Only the uniform paths of the included files matter for hashing.
			List<String> requiredIncludedPaths = CollectionUtils.map(analysisSubject.includedPaths(),
					IncludeFile::uniformPath);
			for (String includedFilePath : requiredIncludedPaths) {
				// A skip here avoids hashing a file twice when several subjects include it. It
				// also keeps a changed subject's own hash when another subject includes it. For
				// example, if a.cpp and b.cpp both include h.h, h.h is hashed once.
				if (fileContentHashes.containsKey(includedFilePath)) {
					continue;
				}

				// Included files are hashed from the basic token element index, which can cover
				// files that are not among the changed elements.
				BasicTokenElementInfo basicElement = basicTokenElementIndex.getTokenElement(includedFilePath);
				// An include with no basic element gets no hash; the third pass then leaves it out
				// of the scope map, too.
				if (basicElement != null) {
					fileContentHashes.put(includedFilePath,
							ClangTidyOutsourcedAnalysisHashUtils.generateClangTidyFileContentHash(basicElement));
				}
			}
		}
		// Divide fileContentHashes per code scope.
		CodeScopeAware<Map<String, String>> fileContentHashesPerCodeScope = CodeScopeAware.empty();
		// Subjects of one scope share a single map, so the scope map is the union of all their
		// files. In the a.cpp/b.cpp example for scope S, it becomes {a.cpp, b.cpp, h.h}, each path
		// appearing once.
		for (AnalysisSubjectInformation analysisSubject : analysisSubjects) {
			String subjectUniformPath = analysisSubject.uniformPath();
			TokenElementInfo element = changedElements.get(subjectUniformPath);
			CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(element);
			Map<String, String> relevantFileHashes = new HashMap<>();
			// Every subject was hashed in the first pass, so the main file always has an entry.
			relevantFileHashes.put(subjectUniformPath, fileContentHashes.get(subjectUniformPath));

			List<String> requiredIncludedPaths = CollectionUtils.map(analysisSubject.includedPaths(),
					IncludeFile::uniformPath);
			for (String includedFilePath : requiredIncludedPaths) {
				if (fileContentHashes.containsKey(includedFilePath)) {
					relevantFileHashes.put(includedFilePath, fileContentHashes.get(includedFilePath));
				}
			}

			// The scope map is created lazily when the first subject of that scope is reached.
			if (!fileContentHashesPerCodeScope.contains(codeScopeName)) {
				fileContentHashesPerCodeScope.setValue(codeScopeName, new HashMap<>());
			}
			fileContentHashesPerCodeScope.getValue(codeScopeName).putAll(relevantFileHashes);
		}
		return fileContentHashesPerCodeScope;
	}

	/**
	 * Returns only the changed paths whose element exists and whose language is one clang-tidy
	 * handles, keyed by uniform path.
	 */
	private static @NonNull Map<String, TokenElementInfo> loadChangedElementsFromIndex(
			List<String> addedOrChangedUniformPaths,
			TokenElementIndex tokenElementIndex) throws StorageException {
		// The returned list is read by position, so its i-th entry must belong to the i-th
		// requested path.
		List<@Nullable TokenElementInfo> tokenElements = tokenElementIndex.getTokenElements(addedOrChangedUniformPaths);

		Map<String, TokenElementInfo> changedElements = new HashMap<>();
		// Walks the paths by index to pair each path with its element from the list above.
		for (int i = 0; i < addedOrChangedUniformPaths.size(); i++) {
			String uniformPath = addedOrChangedUniformPaths.get(i);
			TokenElementInfo element = tokenElements.get(i);
			// A missing element is logged as an error and dropped, so it reaches no later stage.
			if (element == null) {
				LOGGER.error("Encountered unexpected null in token elements index for path '{}'. Ignoring this file.",
						uniformPath);
				continue;
			}

			// Filter out elements which are not interesting for clang-tidy analysis.
			if (!ClangTidySynchronizer.CLANG_TIDY_LANGUAGES.contains(element.getLanguage())) {
				// Files in other languages are dropped without a log entry.
				continue;
			}

			changedElements.put(uniformPath, element);
		}
		return changedElements;
	}

	/**
	 * Creates one subject per changed path that passes three filters: the element is present in
	 * the map, its language is C or a derivative, and its scope has a non-empty check selector for
	 * that language.
	 */
	private static @NonNull List<AnalysisSubjectInformation> buildAnalysisSubjects(
			List<String> addedOrChangedUniformPaths,
			Map<String, TokenElementInfo> tokenElements, CodeScopeAware<Map<ELanguage, String>> selectedChecksPerLanguage,
			Map<String, Set<IncludeFile>> relevantIncludedFiles,
			CppIncludeHandler includeHandler) throws StorageException {

		List<AnalysisSubjectInformation> analysisSubjectInformation = new ArrayList<>();
		// Iterates the full list of changed paths, not the filtered map, so paths dropped while
		// loading are met here and skipped.
		for (String uniformPath : addedOrChangedUniformPaths) {
			TokenElementInfo element = tokenElements.get(uniformPath);
			// Paths dropped by loadChangedElementsFromIndex are absent from the map and end up
			// here.
			if (element == null) {
				LOGGER.warn("Encountered unexpected null in token elements index for path '{}'.", uniformPath);
				continue;
			}
			ELanguage language = element.getLanguage();
			CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(element);
			// A second language filter narrower than the clang-tidy language set; files outside C
			// and its derivatives are only traced.
			if (!LanguageGroups.C_AND_DERIVATIVES.contains(language)) {
				LOGGER.trace("Skipping ClangTidy analysis of path '{}', because {} is not in the analyzed languages {}.",
						() -> uniformPath, () -> language,
						() -> LanguageGroups.C_AND_DERIVATIVES.stream().map(ELanguage::getReadableName)
								.collect(Collectors.joining(", ")));
				continue;
			}

			// The selector is looked up first by the file's code scope and then by its language.
			String enabledChecksForCurrentFile = selectedChecksPerLanguage.getValue(codeScopeName).get(language);
			// A null or empty selector means no checks apply, so sending the file would produce no
			// findings.
			if (enabledChecksForCurrentFile == null || enabledChecksForCurrentFile.isEmpty()) {
				LOGGER.trace("Skipping ClangTidy analysis of path '{}', because no checks are enabled for language {}.",
						uniformPath,
						language);
				continue;
			}

			// Compiler commands are derived from the element and its relevant includes, starting
			// from an empty argument list, with parse problems attributed to the clang-tidy
			// origin.
			List<String> localCompilerCommands = includeHandler.determineCompilerCommands(element, new ArrayList<>(),
					relevantIncludedFiles.get(uniformPath), EParseLogOrigin.CLANG_TIDY);
			analysisSubjectInformation
					.add(new ClangTidyOutsourcedAnalysisRequestParameters.AnalysisSubjectInformation(
							uniformPath, language,
							relevantIncludedFiles.get(uniformPath),
							localCompilerCommands));
		}
		return analysisSubjectInformation;
	}

	/**
	 * Returns the session key that the service hands back when it accepts the request and opens a
	 * session.
	 */
	private String requestToClangTidyService(ClangTidyOutsourcedAnalysisRequestParameters parameters,
			ExternalCredentials executionServerCredentials) throws StorageException, ServiceCallException {

		LOGGER.debug("Requesting analysis for '{}' infos from external ClangTidy analysis service.",
				parameters.analysisSubjectInfos().size());
		// A new service client is created for every request from the run's credentials, and it
		// logs through this class's logger.
		IClangTidyOutsourcedAnalysisExecutionServerAPI executionServerInterface = IClangTidyOutsourcedAnalysisExecutionServerAPI
				.generateServiceClient(
						executionServerCredentials, LOGGER);
		// The scheduling commit is reduced to branch name and timestamp and sent in unresolved
		// form.
		CommitDescriptor schedulingCommit = getSchedulingCommit();
		// Besides the parameters, the service receives the project id, the commit and the base
		// URL. The base URL is what the service uses to contact the server once results are ready.
		return executionServerInterface.requestAnalysisAndOpenSession(
				getProjectId(),
				new UnresolvedCommitDescriptor(schedulingCommit.getBranchName(),
						schedulingCommit.getTimestamp()),
				readBaseUrlOption(),
				parameters);
	}

	/**
	 * Reads the base URL from the server options each time a request is made.
	 */
	private String readBaseUrlOption() throws StorageException, ServiceCallException {
		String baseUrl = BaseUrlOption.getBaseUrl(serverOptions);
		// A missing base URL fails the request with a ServiceCallException instead of sending a
		// request that could never report its results back.
		if (baseUrl == null) {
			throw new ServiceCallException(
					"Please set the base URL in admin settings. " +
							"Without a base URL, the external service will not know how to contact Melnevo " +
							"once the analysis results are available.");
		}

		return baseUrl;
	}

}
