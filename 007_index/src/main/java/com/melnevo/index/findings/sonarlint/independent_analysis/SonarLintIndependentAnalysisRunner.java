/*
 * Runs one independent SonarLint analysis session as a maintenance job, using the session key
 * passed as the job parameter to load its stored context. It keeps only the requested files whose
 * hash has no cached findings, takes their token elements from local storage (and, for those not
 * found there, from the calling server), and runs SonarLint over them. It then stores the findings
 * in the global findings cache, keyed by content hash. The session status moves to RUNNING and
 * then to DONE or ERROR, and the calling server is notified afterwards whenever the context
 * carries a project id.
 */
package com.melnevo.index.findings.sonarlint.independent_analysis;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.trigger.MaintenanceTriggerBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.findings.OutsourcedAnalysisUtils;
import com.melnevo.index.findings.sonarlint.SonarLintEnginePool;
import com.melnevo.index.findings.sonarlint.SonarLintFinding;
import com.melnevo.index.findings.sonarlint.SonarLintProcess;
import com.melnevo.index.resource.TokenElementInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.string.StringUtils;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneSonarLintEngine;
import org.sonarsource.sonarlint.core.commons.RuleKey;

/**
 * Runs as an asynchronous job and triggers the SonarLint analysis locally within the analysis server. Writes the
 * findings to the findings cache. Afterwards notifies the calling server, if a project is given.
 */
public class SonarLintIndependentAnalysisRunner extends MaintenanceTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.MAINTENANCE_PARALLEL;
	}

	@Override
	public void execute() throws StorageException, IOException, ProjectConfigurationException, ServiceCallException {
		// The session key ties together the context, the status entry and the completion
		// notification sent to the caller.
		String sessionKey = jobDescriptor.getParameter();

		SonarLintIndependentAnalysisStatusIndex statusIndex = indexLayer
				.openGlobalIndex(SonarLintIndependentAnalysisStatusIndex.class);

		SonarLintIndependentAnalysisContextIndex contextIndex = indexLayer
				.openGlobalIndex(SonarLintIndependentAnalysisContextIndex.class);
		// A missing context throws before the try block, so no status is written and no completion
		// notification is sent.
		SonarLintIndependentAnalysisContext context = contextIndex.getContext(sessionKey)
				.orElseThrow(() -> new IllegalStateException("No analysis context found for session '" + sessionKey
						+ "'. This is likely a programming error."));

		try {
			// Setting RUNNING inside the try means any failure after this point is recorded as
			// ERROR.
			statusIndex.setStatus(sessionKey, ESonarLintIndependentAnalysisStatus.RUNNING);

			Map<String, TokenElementInfo> elementsByPath = getElementsToAnalyzeByPath(context.fileInfos(),
					context.returnAddress(), context.projectId(), context.commit());

			ListMap<String, SonarLintFinding> findingsByPath = executeAnalysis(elementsByPath,
					context.selectedChecks(), context.selectedOptions(), context.checkOptionValues(),
					context.javaSourceLevel());

			// Findings arrive keyed by uniform path and are converted back to content hashes using
			// the same elements that were analyzed.
			writeFindingsToCache(elementsByPath, findingsByPath);

			statusIndex.setStatus(sessionKey, ESonarLintIndependentAnalysisStatus.DONE);
		} catch (Throwable t) {
			statusIndex.setStatus(sessionKey, ESonarLintIndependentAnalysisStatus.ERROR);
			// Rethrowing a Throwable compiles because of Java's precise rethrow: the try body only
			// throws the checked exceptions declared on this method.
			throw t;
		} finally {
			// The finally block notifies the caller after both DONE and ERROR; if the notification
			// throws, that exception replaces any exception rethrown above.
			sendAnalysisCompletionConfirmation(context.returnAddress(), sessionKey, context.projectId(),
					context.commit());
		}
	}

	private void sendAnalysisCompletionConfirmation(String returnAddress, String sessionKey,
			@Nullable IProjectId projectId, UnresolvedCommitDescriptor commit)
			throws ServiceCallException, StorageException {
		// Sessions without a project id have nowhere to report back, so they finish silently.
		if (projectId == null) {
			LOGGER.debug("Skipped sending analysis completion confirmation because project id was null.");
			return;
		}

		ExternalCredentialsIndex externalCredentialsIndex = indexLayer.openGlobalIndex(ExternalCredentialsIndex.class);
		// Credentials are chosen by matching the return address against every stored external
		// credential.
		ExternalCredentials melnevoServerCredentials = OutsourcedAnalysisUtils
				.findFirstCredentialsForMelnevoServerAt(returnAddress,
						externalCredentialsIndex.getAllExternalCredentials());

		// Builds a REST client for the caller's address that authenticates with the matched
		// username and password and logs its interactions through this class's logger.
		ISonarLintIndependentAnalysisCallingServerApi callingServer = Retrofit.builder(returnAddress)
				.withBasicNTLMAuthentication(melnevoServerCredentials.username, melnevoServerCredentials.password)
				.withInteractionLogger(LOGGER).create(ISonarLintIndependentAnalysisCallingServerApi.class);
		callingServer.notifyAnalysisCompletion(sessionKey, projectId, commit);
	}

	private static ListMap<String, SonarLintFinding> executeAnalysis(Map<String, TokenElementInfo> elementsByPath,
			List<String> selectedChecks, List<String> selectedOptions, List<String> checkOptionValues,
			@Nullable String javaSourceLevel) {
		// Passing a supplier defers the size lookup to the logger.
		LOGGER.info("Analyzing {} file(s) with SonarLint.", elementsByPath::size);
		// Declared outside the try so the finally block can hand the engine back to the pool even
		// when the analysis fails.
		StandaloneSonarLintEngine engine = null;
		// The temporary directory lives only for this analysis and is closed by
		// try-with-resources.
		try (TemporaryDirectory tempDirectory = FileSystemUtils.getTemporaryDirectory("sonarlint")) {
			engine = SonarLintEnginePool.createEngine();
			return new SonarLintProcess(selectedOptions, checkOptionValues, javaSourceLevel).execute(engine,
					tempDirectory.getPath().toFile(),
					selectedChecks.stream().map(RuleKey::parse).toList(), elementsByPath);
		} catch (IOException | SolmeRioException | ProjectConfigurationException e) {
			// Failures are logged and turned into an empty result, so execute still reaches DONE
			// and writes nothing to the cache.
			LOGGER.error("Error running SonarLint: {}", e, e);
			return ListMap.emptyMap();
		} finally {
			SonarLintEnginePool.returnEngine(engine);
		}
	}

	private Map<String, TokenElementInfo> getElementsToAnalyzeByPath(List<SonarLintFileInfo> requestedFiles,
			@Nullable String returnAddress, @Nullable IProjectId projectId, @Nullable UnresolvedCommitDescriptor commit)
			throws StorageException {
		// Cache membership is decided by each requested file's hash, so a file whose findings are
		// already cached is never re-read or re-analyzed.
		List<SonarLintFileInfo> fileInfosWithoutCachedFindings = getFileInfosWithoutCachedFindings(requestedFiles);
		// For example, 10 requested files with 7 uncached log "Using cached findings for 3 of 10
		// file(s)."
		LOGGER.debug("Using cached findings for {} of {} file(s).",
				() -> requestedFiles.size() - fileInfosWithoutCachedFindings.size(), requestedFiles::size);

		// Read the contents that are available locally for the files without cached findings
		Map<String, TokenElementInfo> localElementsByHash = SonarLintIndependentAnalysisLocalContentReader
				.readLocalContentByHash(indexLayer, projectId, commit, fileInfosWithoutCachedFindings);

		return fetchElementsByPath(fileInfosWithoutCachedFindings, localElementsByHash, returnAddress);
	}

	private List<SonarLintFileInfo> getFileInfosWithoutCachedFindings(List<SonarLintFileInfo> requestedFiles)
			throws StorageException {
		SonarLintIndependentAnalysisFindingsCache cache = indexLayer
				.openGlobalIndex(SonarLintIndependentAnalysisFindingsCache.class);
		Set<String> keysWithCachedFindings = cache.getContainedKeys(CollectionUtils.map(requestedFiles,
				SonarLintFileInfo::hash));

		// Keeps the request order and drops every file whose hash the cache reported as contained.
		return requestedFiles.stream()
				.filter(fileInfo -> !keysWithCachedFindings.contains(fileInfo.hash()))
				.toList();
	}

	/**
	 * Returns token elements for files matching the given metadata (path and hash). Compares each file that should be
	 * analyzed with the given local files. Files not available locally are requested from the calling server.
	 */
	private static Map<String, TokenElementInfo> fetchElementsByPath(List<SonarLintFileInfo> filesToAnalyze,
			Map<String, TokenElementInfo> localFilesByHash, @Nullable String returnAddress) {
		Map<String, TokenElementInfo> elementsByPath = new HashMap<>(filesToAnalyze.size());
		List<SonarLintFileInfo> missingFiles = new ArrayList<>();
		for (SonarLintFileInfo fileInfo : filesToAnalyze) {
			// Matching is by hash only; the element is stored under its own uniform path, and
			// requests sharing a hash collapse into one entry.
			if (localFilesByHash.containsKey(fileInfo.hash())) {
				TokenElementInfo localElement = localFilesByHash.get(fileInfo.hash());
				elementsByPath.put(localElement.getUniformPath(), localElement);
			} else {
				missingFiles.add(fileInfo);
			}
		}
		LOGGER.debug("Found {} element(s) in local storage.", elementsByPath::size);

		addMissingElementsFromCallingServer(elementsByPath, missingFiles, returnAddress);

		return elementsByPath;
	}

	private static void addMissingElementsFromCallingServer(Map<String, TokenElementInfo> elementsByPath,
			List<SonarLintFileInfo> missingFiles, @Nullable String callerAddress) {
		if (missingFiles.isEmpty()) {
			// nothing to do
			return;
		}
		if (callerAddress == null) {
			LOGGER.error("Calling server did not pass a return address. These missing files will be ignored: {}",
					missingFiles.stream()
							.map(SonarLintFileInfo::uniformPath)
							.map(StringUtils::surroundWithSingleQuotes)
							.collect(Collectors.joining(", ")));
		}
		Map<String, TokenElementInfo> fetchedElementsByPath = fetchElementsByPath(callerAddress, missingFiles);
		LOGGER.debug("Fetched {} element(s) from calling server '{}'.", fetchedElementsByPath::size,
				() -> callerAddress);
		// For example, 5 missing files with 2 fetched elements report 3 files that the analysis
		// will skip.
		int numberOfMissingElements = missingFiles.size() - fetchedElementsByPath.size();
		if (numberOfMissingElements > 0) {
			LOGGER.error("Missing content for {} element(s). Analysis will ignore these files: {}",
					numberOfMissingElements,
					missingFiles.stream()
							.map(SonarLintFileInfo::uniformPath)
							.filter(Predicate.not(fetchedElementsByPath::containsKey))
							.map(StringUtils::surroundWithSingleQuotes)
							.collect(Collectors.joining(", ")));
		}
		// Added after the local elements, so a fetched element replaces a local one stored under
		// the same path.
		elementsByPath.putAll(fetchedElementsByPath);
	}

	/**
	 * Meant to request token elements for the given files from the calling server whose endpoint is given. Fetching is
	 * currently not supported, so this always returns an empty map.
	 */
	private static Map<String, TokenElementInfo> fetchElementsByPath(String serverAddress,
			List<SonarLintFileInfo> filesToFetchElementsFor) {
		LOGGER.debug("Fetching {} element(s) from '{}'", filesToFetchElementsFor::size, () -> serverAddress);
		LOGGER.error("Fetching from calling server is not yet supported.");
		return Collections.emptyMap();
	}

	/**
	 * Writes the given findings to the cache, but only for the given file paths. Discards the rest.
	 */
	private void writeFindingsToCache(Map<String, TokenElementInfo> elementsByPath,
			ListMap<String, SonarLintFinding> findingsByPath) throws StorageException {
		// Pairs each content hash with the findings of its file; the capacity equals the number of
		// paths that have findings.
		PairList<String, ArrayList<SonarLintFindingWithUniformPath>> findingsByHash = new PairList<>(
				findingsByPath.size());
		for (String uniformPath : findingsByPath.getKeys()) {
			// A path with findings but no element cannot be hashed, so its findings are dropped.
			TokenElementInfo tokenElement = elementsByPath.get(uniformPath);
			if (tokenElement == null) {
				LOGGER.error("Missing token elements for path '{}'. Findings in this file will be discarded.",
						uniformPath);
				continue;
			}
			// The cache key is recomputed from the analyzed element's path and text, so the
			// findings are stored against the exact content that was analyzed.
			findingsByHash.add(
					SonarLintIndependentAnalysisUtils.generateSonarLintFileHash(tokenElement),
					new ArrayList<>(findingsByPath.getCollectionOrEmpty(uniformPath).stream()
							.map(finding -> new SonarLintFindingWithUniformPath(uniformPath, finding)).toList()));
		}
		// When there is nothing to store, the cache index is not opened at all.
		if (!findingsByHash.isEmpty()) {
			LOGGER.debug("Writing findings for {} files to cache.", findingsByHash::size);
			SonarLintIndependentAnalysisFindingsCache cache = indexLayer
					.openGlobalIndex(SonarLintIndependentAnalysisFindingsCache.class);
			cache.writeCache(findingsByHash);
		}
	}

}
