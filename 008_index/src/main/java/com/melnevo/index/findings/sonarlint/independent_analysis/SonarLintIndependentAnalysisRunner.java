/*
 * Runs one SonarLint analysis for a session and stores its findings in a cache keyed by file hash.
 * execute first loads the session's context and marks the status RUNNING. It then drops files
 * whose hash already has cached findings and reads the remaining content from local storage,
 * trying the calling server for anything not found there. It runs SonarLint on a pooled engine,
 * writes the findings, and ends with DONE or ERROR. Whatever the outcome, the server at the
 * context's return address is then notified, so the context must be in the context index before
 * the job starts.
 */
package com.melnevo.index.findings.sonarlint.independent_analysis;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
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
import org.jspecify.annotations.Nullable;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneSonarLintEngine;
import org.sonarsource.sonarlint.core.commons.RuleKey;

/**
 * Runner that executes an independent SonarLint analysis and writes the findings to the cache.
 */
public class SonarLintIndependentAnalysisRunner extends MaintenanceTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.MAINTENANCE_PARALLEL;
	}

	@Override
	public void execute() throws StorageException, IOException, ProjectConfigurationException, ServiceCallException {
		// The job parameter is the session key that ties together the stored context, the status
		// entry and the completion notice.
		String sessionKey = jobDescriptor.getParameter();

		SonarLintIndependentAnalysisStatusIndex statusIndex = indexLayer
				.openGlobalIndex(SonarLintIndependentAnalysisStatusIndex.class);
		SonarLintIndependentAnalysisContextIndex contextIndex = indexLayer
				.openGlobalIndex(SonarLintIndependentAnalysisContextIndex.class);
		// This lookup sits outside the try block, so a missing context throws before any status is
		// set and before the finally block, and no completion notice is sent.
		SonarLintIndependentAnalysisContext context = contextIndex.getContext(sessionKey).orElseThrow(
				() -> new IllegalStateException(
						"No analysis context found for session '" + sessionKey + "'. This is likely a programming "+
								"error."));
		try {
			statusIndex.setStatus(sessionKey, ESonarLintIndependentAnalysisStatus.RUNNING);

			Map<String, TokenElementInfo> elementsByPath =
					getElementsToAnalyzeByPath(context.fileInfos(), context.returnAddress(), context.projectId(),
							context.commit());

			// Only files still lacking cached findings reach the analysis, so a fully cached
			// request analyzes nothing and writes nothing.
			ListMap<String, SonarLintFinding> findingsByPath =
					executeAnalysis(elementsByPath, context.selectedChecks(), context.selectedOptions(),
							context.checkOptionValues(), context.javaSourceLevel());

			// Findings are written before DONE is set, so a caller that sees DONE can read them
			// from the cache.
			writeFindingsToCache(elementsByPath, findingsByPath);

			statusIndex.setStatus(sessionKey, ESonarLintIndependentAnalysisStatus.DONE);
		} catch (Throwable t) {
			// rethrow after setting the error status
			statusIndex.setStatus(sessionKey, ESonarLintIndependentAnalysisStatus.ERROR);
			// Catching Throwable also covers Errors, and because t is never reassigned the rethrow
			// keeps the declared checked exception types valid.
			throw t;
		} finally {
			// The notice is sent after both DONE and ERROR; if sending throws, that exception
			// replaces any exception thrown in the try block.
			sendAnalysisCompletionConfirmation(context.returnAddress(), sessionKey, context.projectId(),
					context.commit());
		}
	}

	/**
	 * After the analysis has finished, we send a confirmation to the calling Melnevo server that the analysis has
	 * completed, so the server knows it can now query for the SonarLint findings.
	 */
	private void sendAnalysisCompletionConfirmation(String returnAddress, String sessionKey,
													@Nullable IProjectId projectId,
													UnresolvedCommitDescriptor commit) throws ServiceCallException,
			StorageException {
		if (projectId == null) {
			// Without a project ID there is no target to send the completion notification to.
			LOGGER.debug("Skipped sending analysis completion confirmation because project id was null.");
			return;
		}

		ExternalAccountIndex externalAccountIndex = indexLayer.openGlobalIndex(ExternalAccountIndex.class);
		// The first external account matching the return address supplies the user name and
		// password for NTLM authentication on the REST client.
		ExternalAccount melnevoServerCredentials = OutsourcedAnalysisUtils.findFirstCredentialsForMelnevoServerAt(
				returnAddress, externalAccountIndex.getAllExternalAccounts());
		ISonarLintIndependentAnalysisCallingServerApi callingServer =
				Retrofit.builder(returnAddress)
						.withBasicNTLMAuthentication(melnevoServerCredentials.username,
								melnevoServerCredentials.password).withInteractionLogger(LOGGER)
						.create(ISonarLintIndependentAnalysisCallingServerApi.class);
		callingServer.notifyAnalysisCompletion(sessionKey, projectId, commit);
	}

	/**
	 * Parses each selected check into a RuleKey and runs SonarLintProcess with a pooled engine and
	 * a temporary working directory that is removed when the try block closes. IOException,
	 * SolmeRioException and ProjectConfigurationException are logged and give an empty map, so
	 * execute still finishes with DONE and caches nothing; other runtime exceptions propagate and
	 * lead to ERROR.
	 */
	private static ListMap<String, SonarLintFinding> executeAnalysis(
			Map<String, TokenElementInfo> elementsByPath, List<String> selectedChecks, List<String> selectedOptions,
			List<String> checkOptionValues, @Nullable String javaSourceLevel) {
		LOGGER.info("Analyzing {} file(s) with SonarLint.", elementsByPath::size);
		// Declared before the try so the finally block can hand it back to the pool; it is still
		// null there if creating the temporary directory or the engine fails.
		StandaloneSonarLintEngine engine = null;
		try (TemporaryDirectory tempDirectory = FileSystemUtils.getTemporaryDirectory("sonarlint")) {
			engine = SonarLintEnginePool.createEngine();
			return new SonarLintProcess(selectedOptions, checkOptionValues, javaSourceLevel).execute(engine,
					tempDirectory.getPath().toFile(),
					selectedChecks.stream().map(RuleKey::parse).toList(), elementsByPath);
		} catch (IOException | SolmeRioException | ProjectConfigurationException e) {
			LOGGER.error("Error running SonarLint: {}", e, e);
			return ListMap.emptyMap();
		} finally {
			SonarLintEnginePool.returnEngine(engine);
		}
	}

	private Map<String, TokenElementInfo> getElementsToAnalyzeByPath(List<SonarLintFileInfo> requestedFiles,
																	 @Nullable String returnAddress,
																	 @Nullable IProjectId projectId,
																	 @Nullable UnresolvedCommitDescriptor commit)
			throws StorageException {
		// Cache filtering comes first so that content is read or fetched only for files that still
		// need analysis.
		List<SonarLintFileInfo> fileInfosWithoutCachedFindings = getFileInfosWithoutCachedFindings(requestedFiles);
		LOGGER.debug("Using cached findings for {} of {} file(s).",
				() -> requestedFiles.size() - fileInfosWithoutCachedFindings.size(), requestedFiles::size);

		// The returned map is keyed by the same hash carried in each SonarLintFileInfo, which is
		// how fetchElementsByPath matches requests to local content.
		Map<String, TokenElementInfo> localFilesByHash = SonarLintIndependentAnalysisLocalContentReader
				.readLocalContentByHash(indexLayer, projectId, commit, fileInfosWithoutCachedFindings);

		return fetchElementsByPath(fileInfosWithoutCachedFindings, localFilesByHash, returnAddress);
	}

	/**
	 * One getContainedKeys call checks the whole batch instead of one lookup per file; files whose
	 * hash is among the returned keys are removed and the request order is kept.
	 */
	private List<SonarLintFileInfo> getFileInfosWithoutCachedFindings(List<SonarLintFileInfo> requestedFiles)
			throws StorageException {
		SonarLintIndependentAnalysisFindingsCache findingsCache = indexLayer
				.openGlobalIndex(SonarLintIndependentAnalysisFindingsCache.class);
		Set<String> keysWithCachedFindings = findingsCache
				.getContainedKeys(CollectionUtils.map(requestedFiles, SonarLintFileInfo::hash));
		return requestedFiles.stream().filter(
				fileInfo -> !keysWithCachedFindings.contains(fileInfo.hash())
		).toList();
	}

	/**
	 * Attempts to load the {@link TokenElementInfo}s from the local store and then fetches all remaining files from
	 * the requesting server.
	 */
	private static Map<String, TokenElementInfo> fetchElementsByPath(List<SonarLintFileInfo> filesToAnalyze,
																	 Map<String, TokenElementInfo> localFilesByHash,
																	 @Nullable String returnAddress) {
		// The map is keyed by the element's own uniform path, not the requested path, and
		// writeFindingsToCache relies on this key when it matches findings back to elements.
		Map<String, TokenElementInfo> elementsByPath = HashMap.newHashMap(filesToAnalyze.size());
		List<SonarLintFileInfo> missingFiles = new ArrayList<>();
		for (SonarLintFileInfo fileInfo : filesToAnalyze) {
			if (localFilesByHash.containsKey(fileInfo.hash())) {
				TokenElementInfo localElement = localFilesByHash.get(fileInfo.hash());
				// Two requested files with the same hash resolve to the same element and therefore
				// to a single map entry.
				elementsByPath.put(localElement.getUniformPath(), localElement);
			} else {
				missingFiles.add(fileInfo);
			}
		}
		LOGGER.debug("Found {} element(s) in local storage.", elementsByPath::size);

		// Files not found locally are passed on, and whatever comes back is added to the same map.
		addMissingElementsFromCallingServer(elementsByPath, missingFiles, returnAddress);

		return elementsByPath;
	}

	private static void addMissingElementsFromCallingServer(Map<String, TokenElementInfo> elementsByPath,
															List<SonarLintFileInfo> missingFiles,
															@Nullable String callerAddress) {
		// Returns early so that nothing is logged or fetched when every file was found locally.
		if (missingFiles.isEmpty()) {
			return;
		}

		// Without a return address there is no server to ask, so the missing files are only logged
		// and left out of the analysis.
		if (callerAddress == null) {
			LOGGER.error("Calling server did not pass a return address. These missing files will be ignored: {}",
					missingFiles.stream().map(SonarLintFileInfo::uniformPath)
							.map(StringUtils::surroundWithSingleQuotes).collect(Collectors.joining(", ")));
			return;
		}


		Map<String, TokenElementInfo> fetchedElementsByPath = fetchElementsByPath(callerAddress, missingFiles);
		LOGGER.debug("Fetched {} element(s) from calling server '{}'.", fetchedElementsByPath::size,
				() -> callerAddress);

		// Example: 5 missing files and 3 fetched elements give 2; the log then lists every missing
		// path that is not a key of the fetched map.
		int numberOfMissingElements = missingFiles.size() - fetchedElementsByPath.size();
		if (numberOfMissingElements > 0) {
			LOGGER.error("Missing content for {} element(s). Analysis will ignore these files: {}",
					numberOfMissingElements,
					missingFiles.stream().map(SonarLintFileInfo::uniformPath)
							.filter(Predicate.not(fetchedElementsByPath::containsKey))
							.map(StringUtils::surroundWithSingleQuotes).collect(Collectors.joining(", ")));
		}
		// Fetched elements are merged after local ones, so an entry with the same path replaces
		// the local element.
		elementsByPath.putAll(fetchedElementsByPath);
	}

	private static Map<String, TokenElementInfo> fetchElementsByPath(String serverAddress,
																	 List<SonarLintFileInfo>
																			 filesToFetchElementsFor) {
		LOGGER.debug("Fetching {} element(s) from '{}'", filesToFetchElementsFor::size, () -> serverAddress);

		LOGGER.error("Fetching from calling server is not yet supported.");
		return Collections.emptyMap();
	}

	/**
	 * Re-keys findings from uniform path to file hash, wrapping each finding with its path, and
	 * writes them to the cache in one batch. Only paths that are keys of findingsByPath are
	 * written.
	 */
	private void writeFindingsToCache(Map<String, TokenElementInfo> elementsByPath,
									  ListMap<String, SonarLintFinding> findingsByPath) throws StorageException {
		PairList<String, ArrayList<SonarLintFindingWithUniformPath>> findingsByHash =
				new PairList<>(findingsByPath.size());
		for (String uniformPath : findingsByPath.getKeys()) {
			TokenElementInfo tokenElement = elementsByPath.get(uniformPath);
			// A finding path with no analyzed element has no content to hash, so its findings
			// cannot be keyed and are dropped.
			if (tokenElement == null) {
				LOGGER.error("Missing token elements for path '{}'. Findings in this file will be discarded.",
						uniformPath);
				continue;
			}

			// The key is computed from the element's path and text with the same function used for
			// file hashes, so a later request skips analysis only when its hash was made the same
			// way.
			findingsByHash.add(SonarLintIndependentAnalysisUtils.generateSonarLintFileHash(tokenElement),
					new ArrayList<>(
					findingsByPath.getCollectionOrEmpty(uniformPath).stream().map(
							finding -> new SonarLintFindingWithUniformPath(uniformPath, finding)
					).toList()));
		}

		// The cache index is opened only when there is something to write.
		if (!findingsByHash.isEmpty()) {
			LOGGER.debug("Writing findings for {} files to cache.", findingsByHash::size);
			SonarLintIndependentAnalysisFindingsCache findingsCache = indexLayer
					.openGlobalIndex(SonarLintIndependentAnalysisFindingsCache.class);
			findingsCache.writeCache(findingsByHash);
		}
	}
}
