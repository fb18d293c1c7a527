/*
 * Imports clang-tidy findings from a remote execution server for analysis sessions that were added
 * or changed since the last run. execute first resolves the server's external account from the
 * server options and builds a service client, stored in the service field that the status and
 * fetch helpers then use. It checks the status of every session before fetching any results, so a
 * session still scheduled or running ends the run with a reschedule request and stores nothing.
 * For finished sessions it writes the parse log messages, groups findings without errors by
 * uniform path, and records the analyzed paths per code scope. It passes these to storeFindings
 * together with the paths deleted from the token element index.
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
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.findings.clangtidy.ClangTidyRunner;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.ClangTidyOutsourcedAnalysisUtils;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.ClangTidyResultsTransport;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.EClangTidyOutsourcedAnalysisStatus;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.IClangTidyOutsourcedAnalysisExecutionServerAPI;
import com.melnevo.index.findings.cross_file_analysis.CrossFileFindingsAnalysisBase;
import com.melnevo.index.resource.BasicTokenElementIndex;

import eu.galriro.check.framework.shallowparser.util.ParseLogMessage;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.NonNull;

/**
 * Polls the configured outsourced clang-tidy analysis execution server for the
 * analysis of submitted changed files.
 */
@AnalysisStep(hints = {EAnalysisStepParameter.MERGE_INPUT_DELTAS})
public class ClangTidyOutsourcedAnalysisPull extends CrossFileFindingsAnalysisBase {

	private static final Logger LOGGER = LogManager.getLogger();
	// Added to the current time when a reschedule is requested, so a pending session is polled
	// again about ten minutes later.
	private static final Duration RETRY_INTERVAL = Duration.ofMinutes(10);

	// Keys of sessions added or changed in the sessions index; when this delta is empty, execute
	// returns before any server call.
	@DeltaSource(ClangTidyOutsourcedAnalysisSessionsIndex.class)
	private KeyDelta changedAnalysisSessions;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ClangTidyOutsourcedAnalysisSessionsIndex sessionsIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalAccountIndex credentialsProvider;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptions;

	// Assigned at the start of execute; fetchAnalysisResults and isAnalysisDone dereference it, so
	// they must only run after that assignment.
	private IClangTidyOutsourcedAnalysisExecutionServerAPI service;

	// Only the deleted keys of this delta are used; they go to storeFindings together with the new
	// findings.
	@DeltaSource(BasicTokenElementIndex.class)
	private KeyDelta basicTokenElementIndexDelta;

	@Override
	public void execute() throws Exception {
		if (changedAnalysisSessions.isEmpty()) {
			LOGGER.debug("Received no session. Maybe the push job failed, hence no analysis session was created.");
			return;
		}
		ExternalAccount executionServerCredentials = ClangTidyOutsourcedAnalysisUtils.getClangTidyAnalysisServiceCredentials(serverOptions, credentialsProvider);
		this.service = IClangTidyOutsourcedAnalysisExecutionServerAPI.generateServiceClient(
				executionServerCredentials, LOGGER);

		List<String> addedSessionKeys = changedAnalysisSessions.getAddedOrChangedKeysAsStrings();
		// Only sessions present in the returned map are checked and fetched, since both loops
		// iterate over this map.
		Map<String, CodeScopeName> codeScopesBySession = sessionsIndex.getCodeScopesBySession(addedSessionKeys);

		// An exception resulting from a session that is not done will propagate, so
		// no partial results are imported
		for (String sessionKey : codeScopesBySession.keySet()) {
			checkStatusesAndRequestRescheduleIfRequired(sessionKey);
		}

		// Shared across all sessions; putAll lets a later session's list for a path replace an
		// earlier one instead of merging. For example, if two sessions both report a.cpp, only the
		// findings of the session iterated last remain, and HashMap iteration order is
		// unspecified.
		Map<String, List<IndexFinding>> findingsByAnalysisPath = new HashMap<>();
		PairList<CodeScopeName, Set<String>> analyzedPaths = new PairList<>();

		for (Map.Entry<String, CodeScopeName> codeScopeBySession : codeScopesBySession.entrySet()) {
			String sessionKey = codeScopeBySession.getKey();
			CodeScopeName codeScopeName = codeScopeBySession.getValue();
			List<ClangTidyResultsTransport> analysisResults = fetchAnalysisResults(sessionKey);
			importParseLogEntries(analysisResults);
			// Paths of results that carry an error are included too, although
			// extractFindingsByAnalysisPath contributes no findings for them.
			Set<String> analyzedPathsInCodeScope = new HashSet<>();
			analysisResults.forEach(analysisResult -> analyzedPathsInCodeScope.add(analysisResult.uniformPath()));

			Map<String, List<IndexFinding>> findingsByAnalysisPathInCodeScope = extractFindingsByAnalysisPath(
					analysisResults);
			findingsByAnalysisPath.putAll(findingsByAnalysisPathInCodeScope);
			analyzedPaths.add(codeScopeName, analyzedPathsInCodeScope);
		}

		// Findings of all sessions are stored in a single call, reached only after every session
		// passed the status check.
		storeFindings(findingsByAnalysisPath, CodeScopeAware.fromPairList(analyzedPaths),
				basicTokenElementIndexDelta.getDeletedKeysAsStrings(), "clang-tidy");

	}

	// A result with an error is logged and skipped, and a result without findings creates no
	// entry. For example, a.cpp with two findings and b.cpp with an error yield {a.cpp: [f1, f2]}.
	private static Map<String, List<IndexFinding>> extractFindingsByAnalysisPath(
			List<ClangTidyResultsTransport> analysisResults) {
		Map<String, List<IndexFinding>> findingsByAnalysisPathInCodeScope = new HashMap<>();
		for (ClangTidyResultsTransport analysisResult : analysisResults) {
			if (analysisResult.hasError()) {
				LOGGER.error("Error when calling clang-tidy for file {}: {}", analysisResult.uniformPath(),
						analysisResult.errorMessage());
				continue;
			}
			for (ClangTidyResultsTransport.ClangTidyFindingTransport resultFinding : analysisResult.findings()) {
				findingsByAnalysisPathInCodeScope.computeIfAbsent(analysisResult.uniformPath(),
						k -> new ArrayList<>()).add(resultFinding.asIndexFinding());
			}
		}
		return findingsByAnalysisPathInCodeScope;
	}

	// Forwards the parse log messages of every result, including results with an error, to the
	// clang-tidy runner's parse log.
	private static void importParseLogEntries(List<ClangTidyResultsTransport> analysisResults) {
		for (ClangTidyResultsTransport analysisResult : analysisResults) {
			for (ParseLogMessage parseLogMessage : analysisResult.parseLogEntries()) {
				ClangTidyRunner.logParseLogMessageToParseLog(parseLogMessage);
			}
		}
	}

	private @NonNull List<ClangTidyResultsTransport> fetchAnalysisResults(String sessionKey)
			throws ServiceCallException {
		return service.getAnalysisResultsByPath(sessionKey);
	}

	// Returning normally means results for the session can be fetched; otherwise the thrown
	// exception carries a retry time ten minutes from now.
	private void checkStatusesAndRequestRescheduleIfRequired(String sessionKey)
			throws ServiceCallException, RescheduleRequestedException {
		LOGGER.debug("Fetching analysis status for session {}.", sessionKey);
		if (!isAnalysisDone(sessionKey)) {
			throw new RescheduleRequestedException("Waiting for outsourced analysis to finish.",
					Instant.now().plus(RETRY_INTERVAL));
		}
		LOGGER.debug("Session {} finished analysis. Fetching results.", sessionKey);
	}

	private boolean isAnalysisDone(String sessionKey) throws ServiceCallException {
		EClangTidyOutsourcedAnalysisStatus state = service.getAnalysisStatus(sessionKey);
		// SCHEDULED and RUNNING mean wait, while DONE and ERROR both count as finished, so a
		// failed session still has its results fetched and imported. Any other value fails an
		// assertion.
		switch (state) {
			case SCHEDULED, RUNNING -> {
				LOGGER.debug("Session {} is still in progress.", sessionKey);
				return false;
			}
			case DONE -> {
				LOGGER.debug("Session {} successfully finished analysis.", sessionKey);
				return true;
			}
			case ERROR -> {
				LOGGER.debug("Session {} finished with an error.", sessionKey);
				return true;
			}
			default -> {
				CCSMAssert.fail("unsupported state " + state);
				return false;
			}
		}
	}
}
