/*
 * Runs a clang-tidy analysis that another server requested, identified by a session key taken from
 * the job parameter. execute loads the stored context for that session and marks it RUNNING. It
 * then drops subject files whose input hash is already in the findings cache, and gathers content
 * for the rest and their includes, from local project storage when a project id and commit are
 * given, otherwise from the calling server. Each remaining file is analyzed in a parallel
 * clang-tidy job, and the results are written to the cache keyed by input hash. The status ends as
 * DONE or ERROR, and the finally block always tries to send a completion confirmation to the
 * return address.
 */
package com.melnevo.index.findings.clangtidy.outsourced_analysis.execution_server;

import com.google.common.hash.HashCode;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.trigger.MaintenanceTriggerBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.findings.ClangTidyAndCppcheckRunnerBase;
import com.melnevo.index.findings.CppIncludeHandler;
import com.melnevo.index.findings.OutsourcedAnalysisUtils;
import com.melnevo.index.findings.clangtidy.ClangTidyOutputParser;
import com.melnevo.index.findings.clangtidy.ClangTidyRunner;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.ClangTidyOutsourcedAnalysisHashUtils;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.ClangTidyOutsourcedAnalysisRequestParameters;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.ClangTidyResultsTransport;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.EClangTidyOutsourcedAnalysisStatus;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.IClangTidyOutsourcedAnalysisMelnevoServerAPI;
import com.melnevo.index.resource.BasicTokenElementIndex;

import eu.galriro.check.framework.shallowparser.util.ParseLogMessage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.SchemaNotFoundException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Trigger that actually runs an outsourced clang-tidy analysis.
 * Reads an analysis request submitted by a calling Melnevo server, checks the cache and if necessary
 * reads shallow contents to do the actual analysis. Records the job's status and writes results to the cache.
 */
public class ClangTidyOutsourcedAnalysisRunner extends MaintenanceTriggerBase {
	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.MAINTENANCE_PARALLEL;
	}

	@Override
	public void execute() throws StorageException, IOException, ProjectConfigurationException, ServiceCallException {
		// The session key is the only link between this job, the stored context and the status
		// entry; both global indexes are keyed by it.
		String sessionKey = jobDescriptor.getParameter();
		ClangTidyOutsourcedAnalysisStatusIndex outsourcedAnalysisStatusIndex =
				indexLayer.openGlobalIndex(ClangTidyOutsourcedAnalysisStatusIndex.class);
		// A missing context throws here, before the try, so no status is written and no
		// confirmation is sent for that session.
		ClangTidyOutsourcedAnalysisContext context =
				indexLayer.openGlobalIndex(ClangTidyOutsourcedAnalysisContextIndex.class).getContext(sessionKey)
						.orElseThrow(() -> new IllegalStateException(
								"No analysis context found for session '" + sessionKey
										+ "'. This is likely a programming error."));
		try {
			// RUNNING is set as the first step inside the try so that any later failure is turned
			// into ERROR by the catch block.
			outsourcedAnalysisStatusIndex.setStatus(sessionKey, EClangTidyOutsourcedAnalysisStatus.RUNNING);

			Map<String, HashCode> inputHashes =
					ClangTidyOutsourcedAnalysisHashUtils.computeInputHashCodesForSubjectFiles(context.parameters());
			// Example: with 5 subject files of which 3 have input hashes already in the cache, 2
			// entries remain and the log reads "Using cached findings for 3 of 5 file(s)".
			inputHashes = removeHashesThatWereAlreadyAnalyzedBefore(inputHashes);
			LOGGER.debug("Using cached findings for " + (context.parameters().analysisSubjectInfos().size()
					- inputHashes.size()) + " of " + context.parameters().analysisSubjectInfos().size()
					+ " file(s).");

			List<String> subjectFilesWithChangedInputHash = new ArrayList<>(inputHashes.keySet());

			// When every file is cached, the session is marked DONE without touching storage or
			// clang-tidy; the finally block still sends the confirmation.
			if (subjectFilesWithChangedInputHash.isEmpty()) {
				outsourcedAnalysisStatusIndex.setStatus(sessionKey, EClangTidyOutsourcedAnalysisStatus.DONE);
				return;
			}

			// Null when the request carried neither project id nor commit; loadFileContents then
			// has only the calling server as a content source.
			BasicTokenElementIndex basicTokenElementIndex = openBasicTokenElementIndex(context).orElse(null);
			Map<String, ClangTidyRunner.ShallowCodeFileRepresentation> fileContentMap =
					loadFileContents(basicTokenElementIndex, subjectFilesWithChangedInputHash, context);
			// Mismatches are only logged; the analysis still runs on whatever content was loaded
			// here.
			logErrorIfContentHashDoesNotMatch(context, fileContentMap);

			// The filtered subject list keeps the order of the request, and that order decides
			// which numbered check directory each file gets.
			Map<String, ClangTidyResultsTransport> clangTidyResultsByPath =
					executeAnalysis(filterFileInfosByUniformPaths(subjectFilesWithChangedInputHash,
							context.parameters().analysisSubjectInfos()), context.parameters(), fileContentMap);
			// Results are cached before DONE is set, so a storage failure while writing leaves the
			// session in ERROR.
			writeResultsToCache(inputHashes, clangTidyResultsByPath);
			outsourcedAnalysisStatusIndex.setStatus(sessionKey, EClangTidyOutsourcedAnalysisStatus.DONE);
		} catch (Throwable t) {
			outsourcedAnalysisStatusIndex.setStatus(sessionKey, EClangTidyOutsourcedAnalysisStatus.ERROR);
			throw t;
		} finally {
			// Credentials are chosen among all stored external credentials by matching the return
			// address of the calling server.
			ExternalCredentials melnevoServerCredentials =
					OutsourcedAnalysisUtils.findFirstCredentialsForMelnevoServerAt(context.returnAddress(),
							indexLayer.openGlobalIndex(ExternalCredentialsIndex.class).getAllExternalCredentials());
			sendAnalysisCompletionConfirmation(context.returnAddress(), melnevoServerCredentials, sessionKey,
					context.projectId(), context.commit());
		}
	}

	/**
	 * Keeps only the infos whose uniform path is in the given list; the list is copied into a set
	 * for lookups, and the result follows the order of analysisSubjectInformations.
	 */
	private static List<ClangTidyOutsourcedAnalysisRequestParameters.AnalysisSubjectInformation> filterFileInfosByUniformPaths(
			List<String> subjectFilesUniformPaths,
			List<ClangTidyOutsourcedAnalysisRequestParameters.AnalysisSubjectInformation> analysisSubjectInformations) {
		Set<String> subjectFilesUniformPathsSet = new HashSet<>(subjectFilesUniformPaths);
		return CollectionUtils.filter(analysisSubjectInformations,
				info -> subjectFilesUniformPathsSet.contains(info.uniformPath()));
	}

	private Optional<BasicTokenElementIndex> openBasicTokenElementIndex(
			ClangTidyOutsourcedAnalysisContext context) throws StorageException {
		// Three cases: both values null means analyzing without local content; exactly one null
		// throws a StorageException; both present opens the project index as of the commit.
		if (context.projectId() == null && context.commit() == null) {
			LOGGER.debug("External ClangTidy analysis request without project id and commit descriptor. "
					+ "Continuing without local file contents.");
			return Optional.empty();
		}

		if (context.projectId() == null || context.commit() == null) {
			throw new StorageException(
					"Provided project id '" + context.projectId()
							+ "' and commit descriptor '" + context.commit()
							+ "'. Please provide both to enable reading content from server storage or none to disable reading content.");
		}

		LOGGER.debug("Continuing outsourced ClangTidy analysis with local file content from project id '{}'.",
				context.projectId());

		// The project storage is opened without resolving the commit, and history is then read at
		// the commit's branch and timestamp.
		ProjectStorageSystem projectStorage = tryOpenProjectStorage(indexLayer, context.projectId());
		BasicTokenElementIndex basicTokenElementIndex =
				projectStorage.openProjectIndex(BasicTokenElementIndex.class, HistoryAccessOption
						.readTimestamp(context.commit().getBranchName(), context.commit().getTimestamp()));
		return Optional.ofNullable(basicTokenElementIndex);
	}

	/**
	 * Local token elements are used first, and only the required paths still lacking content are
	 * requested from the calling server. Required paths are the subject files plus every path they
	 * include.
	 */
	private static Map<String, ClangTidyRunner.ShallowCodeFileRepresentation> loadFileContents(
			BasicTokenElementIndex basicTokenElementIndex, List<String> filesWithChangedInputHash,
			ClangTidyOutsourcedAnalysisContext context) throws StorageException {
		Set<String> subjectPathsPathsRequiringAnalysis = new HashSet<>(filesWithChangedInputHash);
		Map<String, String> hashesForRequiredUniformPaths =
				collectHashesForRequiredUniformPaths(context, subjectPathsPathsRequiringAnalysis);

		Map<String, ClangTidyRunner.ShallowCodeFileRepresentation> contents = new HashMap<>();

		if (basicTokenElementIndex != null) {
			Map<String, BasicTokenElementInfo> localTokenElements =
					ClangTidyOutsourcedAnalysisLocalContentReader.loadLocalBasicTokenElements(context.commit(),
							hashesForRequiredUniformPaths, basicTokenElementIndex);
			for (Map.Entry<String, BasicTokenElementInfo> localTokenElement : localTokenElements.entrySet()) {
				contents.put(localTokenElement.getKey(),
						ClangTidyRunner.ShallowCodeFileRepresentation.fromBasicTokenElementInfo(
								localTokenElement.getValue()));
			}
		}

		// Example: if the required paths are a.cpp, a.h and b.h and local storage supplies a.cpp
		// and a.h, only b.h with its hash is passed on for fetching.
		Map<String, String> hashesForMissingPaths = new HashMap<>();
		for (String uniformPath : hashesForRequiredUniformPaths.keySet()) {
			if (!contents.containsKey(uniformPath)) {
				hashesForMissingPaths.put(uniformPath, hashesForRequiredUniformPaths.get(uniformPath));
			}
		}

		contents.putAll(fetchMissingElementsFromMelnevoServer(hashesForMissingPaths, context.returnAddress()));

		return contents;
	}

	/**
	 * For each subject that needs analysis, records its content hash and the content hash of each
	 * included path from fileContentHashes. An include shared by several subjects is written again
	 * with the same lookup, so it appears once. A path absent from fileContentHashes maps to null.
	 */
	private static @NonNull Map<String, String> collectHashesForRequiredUniformPaths(
			ClangTidyOutsourcedAnalysisContext context, Set<String> subjectPathsPathsRequiringAnalysis) {
		Map<String, String> hashesForRequiredUniformPaths = new HashMap<>();
		for (ClangTidyOutsourcedAnalysisRequestParameters.AnalysisSubjectInformation subjectInfo :
				context.parameters().analysisSubjectInfos()) {
			if (!subjectPathsPathsRequiringAnalysis.contains(subjectInfo.uniformPath())) {
				continue;
			}
			hashesForRequiredUniformPaths.put(subjectInfo.uniformPath(),
					context.parameters().fileContentHashes().get(subjectInfo.uniformPath()));
			List<String> requiredPathsForSubject =
					CollectionUtils.map(subjectInfo.includedPaths(), CppIncludeHandler.IncludeFile::uniformPath);
			for (String requiredPathForSubject : requiredPathsForSubject) {
				hashesForRequiredUniformPaths.put(requiredPathForSubject,
						context.parameters().fileContentHashes().get(requiredPathForSubject));
			}
		}
		return hashesForRequiredUniformPaths;
	}

	/**
	 * Cache keys are the string forms of input hashes, checked in one batch call; the collected
	 * map keeps the original keys, so toMap never sees duplicates.
	 */
	private @NonNull Map<String, HashCode> removeHashesThatWereAlreadyAnalyzedBefore(
			Map<String, HashCode> inputHashes) throws StorageException {
		Set<String> alreadyComputedHashes = openClangTidyFindingsCacheIndex().getContainedKeys(
				CollectionUtils.map(inputHashes.values(), HashCode::toString));
		return inputHashes.entrySet().stream().filter(entry -> !alreadyComputedHashes.contains(entry.getValue().toString()))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	/**
	 * Recomputes the content hash from each path and its loaded text and compares it with the hash
	 * the calling server sent; paths with no loaded content are skipped.
	 */
	private static void logErrorIfContentHashDoesNotMatch(ClangTidyOutsourcedAnalysisContext context,
			Map<String, ClangTidyRunner.ShallowCodeFileRepresentation> filesOnExecutionServer) {
		for (Map.Entry<String, String> fileHashes : context.parameters().fileContentHashes().entrySet()) {
			String uniformPath = fileHashes.getKey();
			if (filesOnExecutionServer.get(uniformPath) == null) {
				continue;
			}
			String hashOnMelnevoServer = fileHashes.getValue();
			String textContentOnExecutionServer = filesOnExecutionServer.get(uniformPath).textContent();
			if (!hashOnMelnevoServer.equals(
					ClangTidyOutsourcedAnalysisHashUtils.generateClangTidyFileContentHash(uniformPath,
							textContentOnExecutionServer))) {
				LOGGER.error(
						"Content in file is different on execution server than on Melnevo server. "
								+ "Uniform Path " + uniformPath
								+ " commit " + context.commit()
								+ " project " + context.projectId()
								+ " Melnevo Server " + context.returnAddress());
			}
		}
	}

	/**
	 * A project without a schema yields null instead of an exception; any other StorageException
	 * propagates.
	 */
	private static @Nullable ProjectStorageSystem tryOpenProjectStorage(IndexLayer indexLayer, IProjectId projectId)
			throws StorageException {
		try {
			return indexLayer.openNonCommitResolvingProjectStorageSystem(projectId);
		} catch (SchemaNotFoundException e) {
			return null;
		}
	}

	/**
	 * Builds a client for the return address with the given credentials and executes the
	 * confirmation call; a failed call surfaces as ServiceCallException.
	 */
	private static void sendAnalysisCompletionConfirmation(String returnAddress,
			ExternalCredentials melnevoServerCredentials, String sessionKey, @Nullable IProjectId projectId,
			UnresolvedCommitDescriptor commit) throws ServiceCallException {
		// Requests without a project id never get a confirmation, including those analyzed without
		// local storage.
		if (projectId == null) {
			LOGGER.debug("Skipped sending analysis completion confirmation because project id was null.");
			return;
		}

		IClangTidyOutsourcedAnalysisMelnevoServerAPI melnevoServerInterface =
				IClangTidyOutsourcedAnalysisMelnevoServerAPI.generateMelnevoServerInterface(returnAddress,
						melnevoServerCredentials, LOGGER);

		Retrofit.executeServiceCall(
				melnevoServerInterface.receiveAnalysisCompletedConfirmation(sessionKey, projectId, commit));
	}

	/**
	 * Every loaded file, subjects and includes alike, is written once into a shared code
	 * directory, while each subject gets its own check directory. An IOException or engine
	 * exception is logged, and an empty map is returned in place of partial results.
	 */
	private static Map<String, ClangTidyResultsTransport> executeAnalysis(
			List<ClangTidyOutsourcedAnalysisRequestParameters.AnalysisSubjectInformation> subjectFilesWithChangedInputHash,
			ClangTidyOutsourcedAnalysisRequestParameters parameters,
			Map<String, ClangTidyRunner.ShallowCodeFileRepresentation> fileContentMap) {
		// The size is passed as a supplier, so it is only evaluated when info logging is enabled.
		LOGGER.info("Analyzing {} file(s) with ClangTidy.", subjectFilesWithChangedInputHash::size);
		// The try-with-resources closes the temporary directory at the end of the block; the
		// returned results are held in memory only.
		try (TemporaryDirectory tempDirectory = FileSystemUtils.getTemporaryDirectory("MelnevoClangTidy");) {
			ClangTidyRunner runner =
					new ClangTidyRunner(CodeScopeAware.defaultCodeScopeWithValue(parameters.clangTidyOptions()));
			File codeDirectory = tempDirectory.getPath().resolve("code").toFile();
			FileSystemUtils.ensureDirectoryExists(codeDirectory);
			runner.writeFiles(fileContentMap.values(), codeDirectory);

			List<Callable<Void>> clangTidyJobs = new ArrayList<>();
			Map<String, ClangTidyResultsTransport> results = new HashMap<>();
			for (int i = 0; i < subjectFilesWithChangedInputHash.size(); i++) {
				ClangTidyOutsourcedAnalysisRequestParameters.AnalysisSubjectInformation subjectInfo =
						subjectFilesWithChangedInputHash.get(i);
				// The index i keeps the check directories of jobs running in parallel apart, for
				// example check_0 and check_1 for two subjects.
				File checkDirectory = tempDirectory.getPath().resolve("check_" + i).toFile();

				clangTidyJobs.add(
						buildClangTidyJob(subjectInfo, parameters, fileContentMap, runner, checkDirectory, codeDirectory,
								results));
			}

			// Jobs run on the shared clang-tidy executor, and results is read only after this call
			// returns.
			ClangTidyAndCppcheckRunnerBase.executeJobsInParallel(clangTidyJobs,
					ClangTidyRunner.CLANG_TIDY_JOB_EXECUTOR, "clang-tidy");

			return results;
		} catch (IOException | SolmeRioException e) {
			LOGGER.error("Error running ClangTidy: " + e, e);
			return Collections.emptyMap();
		}
	}

	/**
	 * Resolves the per-subject inputs eagerly: the include set, the file content, the checks for
	 * the file's language and the merged compiler arguments. The returned job runs clang-tidy,
	 * converts its output into finding transports plus parse log messages, and stores them under
	 * the subject's uniform path.
	 */
	private static Callable<Void> buildClangTidyJob(
			ClangTidyOutsourcedAnalysisRequestParameters.AnalysisSubjectInformation subjectInfo,
			ClangTidyOutsourcedAnalysisRequestParameters parameters,
			Map<String, ClangTidyRunner.ShallowCodeFileRepresentation> fileContentMap, ClangTidyRunner runner,
			File checkDirectory, File codeDirectory, Map<String, ClangTidyResultsTransport> results) {
		Set<CppIncludeHandler.IncludeFile> relevantIncludeFiles = subjectInfo.includedPaths();
		ClangTidyRunner.ShallowCodeFileRepresentation currentFile = fileContentMap.get(subjectInfo.uniformPath());
		// The checks are selected by the language of the loaded content of the subject file, not
		// by anything in the subject info.
		String selectedChecks = parameters.selectedChecksPerLanguage().get(currentFile.language());
		List<String> globalCompilerArguments = parameters.globalCompilerArguments();
		List<String> compilerCommandAndArguments =
				ClangTidyRunner.concatenateCompilerArguments(subjectInfo.localCompilerArguments(),
						globalCompilerArguments);
		Map<String, String> clangTidyOptions = parameters.clangTidyOptions();

		return () -> {
			List<ClangTidyOutputParser.ClangTidyResultItem> resultItems =
					runner.runClangTidyOnElement(
							checkDirectory, selectedChecks, false, codeDirectory,
							relevantIncludeFiles, compilerCommandAndArguments,
							subjectInfo.uniformPath(), clangTidyOptions);
			List<ParseLogMessage> parseLogMessages = new ArrayList<>();
			List<ClangTidyResultsTransport.ClangTidyFindingTransport> findingsTransport =
					ClangTidyRunner.convertClangTidyResultsToFindings(codeDirectory, resultItems, parseLogMessages,
							currentFile);
			ClangTidyResultsTransport resultsTransport =
					new ClangTidyResultsTransport(subjectInfo.uniformPath(), findingsTransport, parseLogMessages);
			// Jobs run in parallel and results is a plain HashMap, so each put holds the map's
			// monitor.
			synchronized (results) {
				results.put(subjectInfo.uniformPath(), resultsTransport);
			}
			return null;
		};
	}

	private ClangTidyOutsourcedAnalysisFindingsCacheIndex openClangTidyFindingsCacheIndex() throws StorageException {
		return indexLayer.openGlobalIndex(ClangTidyOutsourcedAnalysisFindingsCacheIndex.class);
	}

	/**
	 * Fetches the elements for the paths in {@code hashesForMissingPaths}
	 * from the calling Melnevo server specified by {@code melnevoServerAddress}.
	 */
	private static Map<String, ClangTidyRunner.ShallowCodeFileRepresentation> fetchMissingElementsFromMelnevoServer(
			Map<String, String> hashesForMissingPaths, @Nullable String melnevoServerAddress) {
		// Returns at once when nothing is missing. Without a return address, the missing paths are
		// logged and ignored. Otherwise the missing count is the number of requested paths minus
		// the number fetched; for example, 4 requested and 1 fetched logs the names of the other
		// 3.
		if (hashesForMissingPaths.isEmpty()) {
			return Collections.emptyMap();
		}
		if (melnevoServerAddress == null) {
			LOGGER.error(
					"Calling server did not pass a return address. These missing files will be ignored: {}",
					hashesForMissingPaths.keySet().stream().map(StringUtils::surroundWithSingleQuotes)
							.collect(Collectors.joining(", ")));
			return Collections.emptyMap();
		}
		Map<String, ClangTidyRunner.ShallowCodeFileRepresentation> fetchedContentsByPath =
				fetchElementsByPath(melnevoServerAddress, hashesForMissingPaths.keySet());
		// Suppliers delay computing the size and the address until debug logging is actually
		// enabled.
		LOGGER.debug("Fetched {} element(s) from calling server '{}'.", fetchedContentsByPath::size,
				() -> melnevoServerAddress);
		int numberOfMissingElements = hashesForMissingPaths.keySet().size() - fetchedContentsByPath.size();
		if (numberOfMissingElements > 0) {
			LOGGER.error("Missing content for {} element(s). Analysis will ignore these files: {}",
					numberOfMissingElements,
					hashesForMissingPaths.keySet().stream().filter(Predicate.not(fetchedContentsByPath::containsKey))
							.map(StringUtils::surroundWithSingleQuotes)
							.collect(Collectors.joining(", ")));
		}
		return fetchedContentsByPath;
	}

	private static Map<String, ClangTidyRunner.ShallowCodeFileRepresentation> fetchElementsByPath(String serverAddress,
			Set<String> filesToFetchElementsFor) {
		LOGGER.debug("Fetching {} element(s) from '{}'", filesToFetchElementsFor::size, () -> serverAddress);
		LOGGER.error("Fetching from calling server is not yet supported.");
		return Collections.emptyMap();
	}

	private void writeResultsToCache(Map<String, HashCode> inputHashes,
			Map<String, ClangTidyResultsTransport> resultItemsByPath)
			throws StorageException {
		// Sized by the number of results, while the loop below adds one pair for each input hash.
		PairList<String, ClangTidyResultsTransport> resultsByInputHash = new PairList<>(resultItemsByPath.size());
		// Map to input hashes so the cache is independent of the subject path
		for (Map.Entry<String, HashCode> inputHashEntry : inputHashes.entrySet()) {
			String uniformPath = inputHashEntry.getKey();
			HashCode inputHash = inputHashEntry.getValue();
			// Each pair joins an input hash string with the result for its path; iteration follows
			// the order of inputHashes.
			resultsByInputHash.add(inputHash.toString(), resultItemsByPath.get(uniformPath));
		}
		LOGGER.debug("Writing results for {} files to cache.", resultsByInputHash::size);
		// All pairs are written to the findings cache in a single call.
		openClangTidyFindingsCacheIndex().writeCache(resultsByInputHash);
	}
}
