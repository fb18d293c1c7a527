/*
 * Runs a queued ClangTidy analysis session for a requesting server and caches its findings
 * globally, keyed by an input hash per subject file. execute loads the session context, hashes
 * each subject's inputs and drops hashes the findings cache already holds, so only changed files
 * are analyzed. Contents of those subjects and their included files come first from the project's
 * token element index at the given commit, then from the requesting server for the rest. Each
 * subject runs as its own prioritized job over a shared temporary code directory. Results are
 * cached, the session status moves from RUNNING to DONE or ERROR, and a finally block sends a
 * completion confirmation to the return address.
 */
package com.melnevo.index.findings.clangtidy.outsourced_analysis.execution_server;

import com.google.common.hash.HashCode;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.trigger.MaintenanceTriggerBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.precommit.PreCommitUtils;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.findings.ClangTidyAndCppcheckRunnerBase;
import com.melnevo.index.findings.CppIncludeHandler;
import com.melnevo.index.findings.OutsourcedAnalysisUtils;
import com.melnevo.index.findings.clangtidy.ClangTidyOutputParser;
import com.melnevo.index.findings.clangtidy.ClangTidyRunner;
import com.melnevo.index.findings.clangtidy.ShallowCodeFileRepresentation;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.ClangTidyOutsourcedAnalysisHashUtils;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.ClangTidyOutsourcedAnalysisRequestParameters;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.ClangTidyResultsTransport;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.EClangTidyOutsourcedAnalysisStatus;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.IClangTidyOutsourcedAnalysisMelnevoServerAPI;
import com.melnevo.index.findings.cppcheck.LineOffsetConverterCache;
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
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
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
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Executes outsourced ClangTidy analyses and caches their results. */
public class ClangTidyOutsourcedAnalysisRunner extends MaintenanceTriggerBase {
	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.MAINTENANCE_PARALLEL;
	}

	@Override
	public void execute() throws StorageException, IOException, ProjectConfigurationException, ServiceCallException {
		// The job parameter is the session key; it ties together the status index, the context
		// index and the confirmation sent at the end.
		String sessionKey = jobDescriptor.getParameter();
		ClangTidyOutsourcedAnalysisStatusIndex statusIndex = indexLayer
				.openGlobalIndex(ClangTidyOutsourcedAnalysisStatusIndex.class);
		// The context is loaded before the try block, so a missing context throws without setting
		// any status and without sending a confirmation.
		ClangTidyOutsourcedAnalysisContext context = indexLayer
				.openGlobalIndex(ClangTidyOutsourcedAnalysisContextIndex.class).getContext(sessionKey)
				.orElseThrow(() -> new IllegalStateException(
						"No analysis context found for session '" + sessionKey + "'. This is likely a programming error."));
		try {
			// RUNNING is set first; every later path overwrites it, with DONE on the early return
			// or after caching and ERROR on any throwable.
			statusIndex.setStatus(sessionKey, EClangTidyOutsourcedAnalysisStatus.RUNNING);

			// Compute input hashes and drop those with cached results
			Map<String, HashCode> inputHashes =
					ClangTidyOutsourcedAnalysisHashUtils.computeInputHashCodesForSubjectFiles(context.parameters());
			// Only entries whose hash is not yet a cache key survive. For example, with three
			// subjects of which two are already cached, one entry remains and the debug line
			// reports 2 of 3 files from cache.
			inputHashes = removeHashesThatWereAlreadyAnalyzedBefore(inputHashes);
			LOGGER.debug("Using cached findings for " + (context.parameters().analysisSubjectInfos().size()
					- inputHashes.size()) + " of " + context.parameters().analysisSubjectInfos().size() + " file(s).");

			List<String> subjectFilesWithChangedInputHash = new ArrayList<>(inputHashes.keySet());
			// The early return still runs the finally block, so the requesting server gets its
			// confirmation even when nothing had to be analyzed.
			if (subjectFilesWithChangedInputHash.isEmpty()) {
				// Skip if the cache already has everything
				statusIndex.setStatus(sessionKey, EClangTidyOutsourcedAnalysisStatus.DONE);
				return;
			}

			// A null index means no local contents are read; loadFileContents then asks the
			// requesting server for every required path.
			BasicTokenElementIndex basicTokenElementIndex = openBasicTokenElementIndex(context).orElse(null);

			Map<String, ShallowCodeFileRepresentation> fileContentMap = loadFileContents(
					basicTokenElementIndex, subjectFilesWithChangedInputHash, context);
			// Mismatches are only logged; analysis continues on whatever content was loaded.
			logErrorIfContentHashDoesNotMatch(context, fileContentMap);

			// Execute analysis
			boolean isPrecommitAnalysis = PreCommitUtils.isPrecommitJob(jobDescriptor);
			// Only subject infos whose uniform path still has an uncached input hash are passed
			// on, so cached files are never re-run.
			Map<String, ClangTidyResultsTransport> clangTidyResultsByPath = executeAnalysis(
					filterFileInfosByUniformPaths(subjectFilesWithChangedInputHash,
							context.parameters().analysisSubjectInfos()),
					context.parameters(), fileContentMap, isPrecommitAnalysis);

			// Cache results
			writeResultsToCache(inputHashes, clangTidyResultsByPath);

			statusIndex.setStatus(sessionKey, EClangTidyOutsourcedAnalysisStatus.DONE);
		} catch (Throwable t) {
			// Rethrowing the caught Throwable keeps the original exception type for the trigger
			// framework after the status is marked ERROR.
			statusIndex.setStatus(sessionKey, EClangTidyOutsourcedAnalysisStatus.ERROR);
			throw t;
		} finally {
			// Credentials are chosen as the first external account matching the return address. An
			// exception thrown in this finally block, including from the service call, replaces
			// any exception already propagating from the try block.
			ExternalAccount melnevoServerCredentials = OutsourcedAnalysisUtils
					.findFirstCredentialsForMelnevoServerAt(context.returnAddress(),
							indexLayer.openGlobalIndex(ExternalAccountIndex.class).getAllExternalAccounts());
			sendAnalysisCompletionConfirmation(context.returnAddress(), melnevoServerCredentials, sessionKey,
					context.projectId(), context.commit());
		}
	}

	private static List<ClangTidyOutsourcedAnalysisRequestParameters.AnalysisSubjectInformation> filterFileInfosByUniformPaths(
			List<String> subjectFilesUniformPaths,
			List<ClangTidyOutsourcedAnalysisRequestParameters.AnalysisSubjectInformation> analysisSubjectInformations) {
		// A set makes each membership test constant time instead of scanning the list once per
		// subject info.
		Set<String> subjectFilesUniformPathsSet = new HashSet<>(subjectFilesUniformPaths);
		return CollectionUtils.filter(analysisSubjectInformations,
				info -> subjectFilesUniformPathsSet.contains(info.uniformPath()));
	}

	/** Opens the {@link BasicTokenElementIndex} if present in the commit, *or* returns empty. */
	private Optional<BasicTokenElementIndex> openBasicTokenElementIndex(ClangTidyOutsourcedAnalysisContext context)
			throws StorageException {
		// Project id and commit must be given together or not at all; the two consistent cases
		// return an index or empty, and a mixed request is rejected below.
		if (context.projectId() == null && context.commit() == null) {
			LOGGER.debug(
					"External ClangTidy analysis request without project id and commit descriptor. Continuing without local file contents.");
			return Optional.empty();
		} else if (context.projectId() != null && context.commit() != null) {
			LOGGER.debug("Continuing outsourced ClangTidy analysis with local file content from project id '{}'.",
					context.projectId());

			// A project unknown to this server yields null here, and the analysis carries on
			// without local content rather than failing.
			ProjectStorageSystem projectStorage = tryOpenProjectStorage(indexLayer, context.projectId());
			if (projectStorage == null) {
				return Optional.empty();
			}
			// The index is read at the commit's branch and timestamp, so local contents match the
			// state the requesting server asked about.
			BasicTokenElementIndex basicTokenElementIndex = projectStorage.openProjectIndex(BasicTokenElementIndex.class,
					HistoryAccessOption.readTimestamp(context.commit().getBranchName(), context.commit().getTimestamp()));
			return Optional.ofNullable(basicTokenElementIndex);
		} else {
			// Thrown inside execute's try block, this marks the session ERROR before propagating.
			throw new StorageException(
					"Provided project id '" + context.projectId() + "' and commit descriptor '" + context.commit()
							+ "'. Please provide both to enable reading content from server storage or none to disable reading content.");
		}
	}

	/**
	 * Returns content for all required uniform paths by merging locally-found content
	 * (via the index, if available) with content fetched from the server.
	 */
	private static Map<String, ShallowCodeFileRepresentation> loadFileContents(
			BasicTokenElementIndex basicTokenElementIndex, List<String> filesWithChangedInputHash,
			ClangTidyOutsourcedAnalysisContext context) throws StorageException {
		// These are the subject paths still needing analysis; included files are added to the
		// required set by collectHashesForRequiredUniformPaths.
		Set<String> subjectPathsPathsRequiringAnalysis = new HashSet<>(filesWithChangedInputHash);
		Map<String, String> hashesForRequiredUniformPaths = collectHashesForRequiredUniformPaths(context,
				subjectPathsPathsRequiringAnalysis);

		Map<String, ShallowCodeFileRepresentation> contents = new HashMap<>();

		// Local content first
		if (basicTokenElementIndex != null) {
			// Local lookups are keyed by uniform path and guided by the expected content hashes
			// from the request.
			Map<String, BasicTokenElementInfo> localTokenElements = ClangTidyOutsourcedAnalysisLocalContentReader
					.loadLocalBasicTokenElements(context.commit(), hashesForRequiredUniformPaths, basicTokenElementIndex);
			for (Map.Entry<String, BasicTokenElementInfo> localTokenElement : localTokenElements.entrySet()) {
				contents.put(localTokenElement.getKey(),
						ShallowCodeFileRepresentation.fromBasicTokenElementInfo(localTokenElement.getValue()));
			}
		}

		// Then content fetched from the server for the remaining files
		Map<String, String> hashesForMissingPaths = new HashMap<>();
		// Any required path, subject or included file, without local content is collected with its
		// expected hash for the remote fetch.
		for (String uniformPath : hashesForRequiredUniformPaths.keySet()) {
			if (!contents.containsKey(uniformPath)) {
				hashesForMissingPaths.put(uniformPath, hashesForRequiredUniformPaths.get(uniformPath));
			}
		}
		// Only paths absent locally are requested, so remote results fill gaps rather than
		// replacing local contents.
		contents.putAll(fetchMissingElementsFromMelnevoServer(hashesForMissingPaths, context.returnAddress()));
		return contents;
	}

	/**
	 * We now have included files requiring content but we need to retrieve the file content hash of each included file
	 * uniform path. This can be done by looking at {@link ClangTidyOutsourcedAnalysisRequestParameters#fileContentHashes()}.
	 * Example: A.c is in analysis subject, B.h is included in A.c. We now have the uniform path of B.h. {@link ClangTidyOutsourcedAnalysisRequestParameters#fileContentHashes()}
	 * now provides a content hash for {@link com.melnevo.index.findings.CppIncludeHandler.IncludeFile#uniformPath()} of B.h.
	 */
	private static @NonNull Map<String, String> collectHashesForRequiredUniformPaths(
			ClangTidyOutsourcedAnalysisContext context, Set<String> subjectPathsPathsRequiringAnalysis) {
		// The map holds each subject path plus every path it includes; a path included by several
		// subjects is stored once. A path with no entry in fileContentHashes is still stored, with
		// a null hash.
		Map<String, String> hashesForRequiredUniformPaths = new HashMap<>();
		for (ClangTidyOutsourcedAnalysisRequestParameters.AnalysisSubjectInformation subjectInfo : context.parameters()
				.analysisSubjectInfos()) {
			// Subjects whose results are already cached are skipped, so their includes are not
			// loaded unless another changed subject needs them.
			if (!subjectPathsPathsRequiringAnalysis.contains(subjectInfo.uniformPath())) {
				continue;
			}
			hashesForRequiredUniformPaths.put(subjectInfo.uniformPath(),
					context.parameters().fileContentHashes().get(subjectInfo.uniformPath()));
			List<String> requiredPathsForSubject = CollectionUtils.map(subjectInfo.includedPaths(), CppIncludeHandler.IncludeFile::uniformPath);
			for (String requiredPathForSubject : requiredPathsForSubject) {
				hashesForRequiredUniformPaths.put(requiredPathForSubject,
						context.parameters().fileContentHashes().get(requiredPathForSubject));
			}
		}
		return hashesForRequiredUniformPaths;
	}

	/**
	 * Removes hashes with already cached results and keeps only hashes that were not already computed.
	 */
	private @NonNull Map<String, HashCode> removeHashesThatWereAlreadyAnalyzedBefore(Map<String, HashCode> inputHashes)
			throws StorageException {
		// First, we check which of the hashes were already computed before
		Set<String> alreadyComputedHashes = openClangTidyFindingsCacheIndex()
				.getContainedKeys(CollectionUtils.map(inputHashes.values(), HashCode::toString));
		// Returns a map of uniform path to hash where the hash was not computed yet
		return inputHashes.entrySet().stream()
				.filter(entry -> !alreadyComputedHashes.contains(entry.getValue().toString()))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	/** Compares the hashes of the fetched files to the hashes provided by the client and logs an error if they do not match */
	private static void logErrorIfContentHashDoesNotMatch(ClangTidyOutsourcedAnalysisContext context,
			Map<String, ShallowCodeFileRepresentation> filesOnExecutionServer) {
		// Only paths that have loaded content are compared; the hash is recomputed from the path
		// and the loaded text with the same generator the client used.
		for (Map.Entry<String, String> fileHashes : context.parameters().fileContentHashes().entrySet()) {
			String uniformPath = fileHashes.getKey();
			if (filesOnExecutionServer.get(uniformPath) == null) {
				// Files without content are logged elsewhere, so we can ignore them here.
				continue;
			}
			String hashOnMelnevoServer = fileHashes.getValue();
			String textContentOnExecutionServer = filesOnExecutionServer.get(uniformPath).textContent();
			// A mismatch means this server analyzes different text than the requesting server
			// hashed; findings may then not line up with that server's lines.
			if (!hashOnMelnevoServer.equals(
					ClangTidyOutsourcedAnalysisHashUtils.generateClangTidyFileContentHash(uniformPath, textContentOnExecutionServer))) {
				LOGGER.error(
						"Content in file is different on execution server than on Melnevo server. Uniform Path " + uniformPath
								+ " commit " + context.commit() + " project " + context.projectId() + " Melnevo Server "
								+ context.returnAddress());
			}
		}
	}

	private static @Nullable ProjectStorageSystem tryOpenProjectStorage(IndexLayer indexLayer, IProjectId projectId)
			throws StorageException {
		try {
			// Only a missing schema is swallowed; other storage failures propagate and end the
			// session as ERROR.
			return indexLayer.openNonCommitResolvingProjectStorageSystem(projectId);
		} catch (SchemaNotFoundException e) {
			// If the user provides a project id which is not in Melnevo, we just ignore it.
			return null;
		}
	}

	private static void sendAnalysisCompletionConfirmation(String returnAddress,
			ExternalAccount melnevoServerCredentials, String sessionKey, @Nullable IProjectId projectId,
			UnresolvedCommitDescriptor commit) throws ServiceCallException {
		// Without a project id the requesting server has no project to attribute the confirmation
		// to, so nothing is sent.
		if (projectId == null) {
			LOGGER.debug("Skipped sending analysis completion confirmation because project id was null.");
			return;
		}
		// A client is built per call from the return address and the matching credentials; the
		// call itself runs synchronously through Retrofit.executeServiceCall.
		IClangTidyOutsourcedAnalysisMelnevoServerAPI melnevoServerInterface = IClangTidyOutsourcedAnalysisMelnevoServerAPI
				.generateMelnevoServerInterface(returnAddress, melnevoServerCredentials, LOGGER);
		Retrofit.executeServiceCall(
				melnevoServerInterface.receiveAnalysisCompletedConfirmation(sessionKey, projectId, commit));
	}

	/**
	 * Executes the actual analysis on the content of {@code subjectFilesWithChangedInputHash} within a temporary directory.
	 */
	private static Map<String, ClangTidyResultsTransport> executeAnalysis(
			List<ClangTidyOutsourcedAnalysisRequestParameters.AnalysisSubjectInformation> subjectFilesWithChangedInputHash,
			ClangTidyOutsourcedAnalysisRequestParameters parameters,
			Map<String, ShallowCodeFileRepresentation> fileContentMap, boolean isPrecommitAnalysis) {
		// The supplier defers the size call until debug-independent info logging actually formats
		// the message.
		LOGGER.info("Analyzing {} file(s) with ClangTidy.", subjectFilesWithChangedInputHash::size);
		// The try-with-resources removes the temporary directory with all written files and
		// per-check directories once results are collected.
		try (TemporaryDirectory tempDirectory = FileSystemUtils.getTemporaryDirectory("MelnevoClangTidy")) {
			File codeDirectory = tempDirectory.getPath().resolve("code").toFile();
			FileSystemUtils.ensureDirectoryExists(codeDirectory);
			// Every loaded file, including headers, is written into one shared code directory so
			// each check can resolve its includes there.
			ClangTidyAndCppcheckRunnerBase.writeFiles(fileContentMap.values(), codeDirectory);

			List<Runnable> clangTidyJobs = new ArrayList<>();
			Map<String, ClangTidyResultsTransport> results = new HashMap<>();
			// One converter cache is shared by all jobs so line-offset tables for each file are
			// built from the same loaded contents.
			LineOffsetConverterCache lineOffsetConverterCache = new LineOffsetConverterCache(fileContentMap);
			for (int i = 0; i < subjectFilesWithChangedInputHash.size(); i++) {
				ClangTidyOutsourcedAnalysisRequestParameters.AnalysisSubjectInformation subjectInfo =
						subjectFilesWithChangedInputHash.get(i);
				// Each subject gets its own check directory, indexed by its position in the list,
				// so parallel jobs never share working files.
				File checkDirectory = tempDirectory.getPath().resolve("check_" + i).toFile();
				clangTidyJobs.add(buildClangTidyJob(subjectInfo, parameters, fileContentMap, checkDirectory,
						codeDirectory, results, lineOffsetConverterCache, isPrecommitAnalysis));
			}

			// All jobs go to the shared ClangTidy executor; results are read only after this call
			// returns.
			ClangTidyAndCppcheckRunnerBase.executeJobsInParallel(clangTidyJobs, ClangTidyRunner.CLANG_TIDY_JOB_EXECUTOR,
					"clang-tidy");
			return results;
		} catch (IOException e) {
			LOGGER.error("Error running ClangTidy: " + e, e);
			return Collections.emptyMap();
		}
	}

	private static Runnable buildClangTidyJob(
			ClangTidyOutsourcedAnalysisRequestParameters.AnalysisSubjectInformation subjectInfo,
			ClangTidyOutsourcedAnalysisRequestParameters parameters,
			Map<String, ShallowCodeFileRepresentation> fileContentMap, File checkDirectory, File codeDirectory,
			Map<String, ClangTidyResultsTransport> results,
			LineOffsetConverterCache lineOffsetConverterCache, boolean isPrecommitAnalysis) {
		// These values are read eagerly while building the job, so the runnable only captures
		// already resolved arguments.
		Set<CppIncludeHandler.IncludeFile> relevantIncludeFiles = subjectInfo.includedPaths();
		ShallowCodeFileRepresentation currentFile = fileContentMap.get(subjectInfo.uniformPath());
		// Checks are chosen by the language of the subject file's loaded content, allowing
		// different check sets for C and C++ files.
		String selectedChecks = parameters.selectedChecksPerLanguage().get(currentFile.language());
		List<String> globalCompilerArguments = parameters.globalCompilerArguments();
		// Per-file compiler arguments are combined with the global ones from the request into a
		// single command line.
		List<String> compilerCommandAndArguments = ClangTidyRunner
				.concatenateCompilerArguments(subjectInfo.localCompilerArguments(), globalCompilerArguments);
		Map<String, String> clangTidyOptions = parameters.clangTidyOptions();
		// The precommit flag is passed through to the priority wrapper, so precommit analyses can
		// be scheduled differently from regular ones.
		return ClangTidyAndCppcheckRunnerBase.priorityRunnable(() -> {
			try {
				List<ClangTidyOutputParser.ClangTidyResultItem> resultItems = ClangTidyRunner.runClangTidyOnElement(
						checkDirectory, selectedChecks, false, codeDirectory, relevantIncludeFiles,
						compilerCommandAndArguments, subjectInfo.uniformPath(), clangTidyOptions);

				List<ParseLogMessage> parseLogMessages = new ArrayList<>();
				// Raw ClangTidy output is mapped back to positions in the loaded file content;
				// parse problems are collected as log messages alongside the findings.
				List<ClangTidyResultsTransport.ClangTidyFindingTransport> findingsTransport = ClangTidyRunner
						.convertClangTidyResultsToFindings(codeDirectory, resultItems, parseLogMessages, currentFile,
								lineOffsetConverterCache);
				ClangTidyResultsTransport resultsTransport =
						new ClangTidyResultsTransport(subjectInfo.uniformPath(), findingsTransport, parseLogMessages, null);
				// The results map is a plain HashMap shared by all jobs, so each write locks on
				// it; the caller reads it only after the jobs have run.
				synchronized (results) {
					results.put(subjectInfo.uniformPath(), resultsTransport);
				}
			} catch (IOException e) {
				LOGGER.error("Error running clang-tidy for file {}", subjectInfo.uniformPath(), e);
				// An I/O failure for one file is stored as an error transport for that path, so
				// the other jobs and the cache write still proceed.
				synchronized (results) {
					results.put(subjectInfo.uniformPath(),
							ClangTidyResultsTransport.error(subjectInfo.uniformPath(), e.getMessage()));
				}
			}
		}, isPrecommitAnalysis);
	}

	private ClangTidyOutsourcedAnalysisFindingsCacheIndex openClangTidyFindingsCacheIndex() throws StorageException {
		return indexLayer.openGlobalIndex(ClangTidyOutsourcedAnalysisFindingsCacheIndex.class);
	}

	private static Map<String, ShallowCodeFileRepresentation> fetchMissingElementsFromMelnevoServer(
			Map<String, String> hashesForMissingPaths, @Nullable String melnevoServerAddress) {
		// No missing paths means no remote call and no logging.
		if (hashesForMissingPaths.isEmpty()) {
			return Collections.emptyMap();
		} else if (melnevoServerAddress == null) {
			LOGGER.error("Calling server did not pass a return address. These missing files will be ignored: {}",
					hashesForMissingPaths.keySet().stream().map(StringUtils::surroundWithSingleQuotes)
							.collect(Collectors.joining(", ")));
			return Collections.emptyMap();
		}
		Map<String, ShallowCodeFileRepresentation> fetchedContentsByPath = fetchElementsByPath(melnevoServerAddress,
				hashesForMissingPaths.keySet());
		LOGGER.debug("Fetched {} element(s) from calling server '{}'.", fetchedContentsByPath::size,
				() -> melnevoServerAddress);
		// The shortfall is requested minus fetched; for example, 5 requested and 3 returned gives
		// 2, and those 2 paths are listed in the error.
		int numberOfMissingElements = hashesForMissingPaths.size() - fetchedContentsByPath.size();
		if (numberOfMissingElements > 0) {
			LOGGER.error("Missing content for {} element(s). Analysis will ignore these files: {}",
					numberOfMissingElements, hashesForMissingPaths.keySet().stream()
							.filter(Predicate.not(fetchedContentsByPath::containsKey))
							.map(StringUtils::surroundWithSingleQuotes).collect(Collectors.joining(", ")));
		}

		return fetchedContentsByPath;
	}

	private static Map<String, ShallowCodeFileRepresentation> fetchElementsByPath(String serverAddress,
			Set<String> filesToFetchElementsFor) {
		LOGGER.debug("Fetching {} element(s) from '{}'", filesToFetchElementsFor::size, () -> serverAddress);
		// Fetching missing elements from the calling server is not implemented yet.
		LOGGER.error("Fetching from calling server is not yet supported.");
		return Collections.emptyMap();
	}

	private void writeResultsToCache(Map<String, HashCode> inputHashes,
			Map<String, ClangTidyResultsTransport> resultItemsByPath) throws StorageException {
		// The list is sized by the result count, but entries are added per input hash from the
		// filtered map.
		PairList<String, ClangTidyResultsTransport> resultsByInputHash = new PairList<>(resultItemsByPath.size());
		// Only hashes that were uncached at the start of execute are written, so existing cache
		// entries are not rewritten.
		for (Map.Entry<String, HashCode> inputHashEntry : inputHashes.entrySet()) {
			String uniformPath = inputHashEntry.getKey();
			HashCode inputHash = inputHashEntry.getValue();
			// Results are re-keyed from uniform path to the input hash string, matching the keys
			// checked by removeHashesThatWereAlreadyAnalyzedBefore on later runs.
			resultsByInputHash.add(inputHash.toString(), resultItemsByPath.get(uniformPath));
		}
		LOGGER.debug("Writing results for {} files to cache.", resultsByInputHash::size);

		openClangTidyFindingsCacheIndex().writeCache(resultsByInputHash);
	}

}
