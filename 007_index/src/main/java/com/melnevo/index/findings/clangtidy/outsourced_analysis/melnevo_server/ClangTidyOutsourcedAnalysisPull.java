/*
 * Imports finished ClangTidy results from the outsourced execution server for the analysis
 * sessions that were added or changed in the sessions index. execute builds a server client from
 * the credentials named in the server options and stores it in the service field, which every
 * server-calling helper relies on, so it must be set first. The status of every session is checked
 * before any results are fetched, so a single unfinished session reschedules the whole step and
 * nothing partial is synchronized. Results are then fetched per session, their parse log messages
 * are forwarded, and their findings are grouped by uniform path per code scope before one
 * synchronization over all code scopes.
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
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.findings.FindingsSynchronizingAnalyzingStepBase;
import com.melnevo.index.findings.clangtidy.ClangTidyRunner;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.ClangTidyOutsourcedAnalysisUtils;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.ClangTidyResultsTransport;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.EClangTidyOutsourcedAnalysisStatus;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.IClangTidyOutsourcedAnalysisExecutionServerAPI;

import eu.galriro.check.framework.shallowparser.util.ParseLogMessage;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Pulls and processes clang-tidy outsourced analysis results.
 */
@AnalysisStep(hints = { EAnalysisStepParameter.MERGE_INPUT_DELTAS })
public class ClangTidyOutsourcedAnalysisPull extends FindingsSynchronizingAnalyzingStepBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** We check every 10 minutes whether an existing analysis is done. */
	private static final Duration RETRY_INTERVAL = Duration.ofMinutes(10);

	/** The changes analyses sessions in this jobs code scopes. */
	@DeltaSource(ClangTidyOutsourcedAnalysisSessionsIndex.class)
	private KeyDelta changedAnalysisSessions;

	/** Used to look up the code scopes of triggered analysis sessions. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ClangTidyOutsourcedAnalysisSessionsIndex sessionsIndex;
	/** Used to access credentials */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalCredentialsIndex credentialsProvider;
	/** Used to access server option */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptions;

	/** The execution server client we use for communication. */
	private IClangTidyOutsourcedAnalysisExecutionServerAPI service;

	public void execute() throws Exception {
		// Returns before any credentials lookup or client creation, so an empty delta costs no
		// server call.
		if (changedAnalysisSessions.isEmpty()) {
			LOGGER.debug(
					"Received no session. Maybe the push job failed, hence no analysis session was created."
			);
			return;
		}

		ExternalCredentials executionServerCredentials = ClangTidyOutsourcedAnalysisUtils
				.getClangTidyAnalysisServiceCredentials(serverOptions, credentialsProvider);

		service = IClangTidyOutsourcedAnalysisExecutionServerAPI
				.generateServiceClient(executionServerCredentials, LOGGER);

		// Only added or changed keys are used; the merged input deltas may cover several sessions
		// in one run.
		List<String> addedSessionKeys = changedAnalysisSessions.getAddedOrChangedKeysAsStrings();
		Map<String, CodeScopeName> codeScopesBySession = sessionsIndex.getCodeScopesBySession(addedSessionKeys);

		// fetch and check status for all sessions first - if one is not ready yet, the step signals a reschedule
		for (String sessionKey : codeScopesBySession.keySet()) {
			// The first session that is not done throws a reschedule request, which ends the step
			// here before any results are fetched or findings touched.
			checkStatusesAndRequestRescheduleIfRequired(sessionKey);
		}

		CodeScopeAware<ListMap<String, IndexFinding>> findingsByPathPerCodeScope = CodeScopeAware.empty();
		for (Map.Entry<String, CodeScopeName> codeScopeBySession : codeScopesBySession.entrySet()) {
			String sessionKey = codeScopeBySession.getKey();
			CodeScopeName codeScopeName = codeScopeBySession.getValue();
			// Reached only after every session passed the status check, so each fetch targets a
			// finished or failed analysis.
			List<ClangTidyResultsTransport> analysisResults = fetchAnalysisResults(sessionKey);
			importParseLogEntries(analysisResults);

			ListMap<String, IndexFinding> findingsByPath = convertResultsToIndexFindings(analysisResults);
			findingsByPathPerCodeScope.setValue(codeScopeName, findingsByPath);
		}

		// All code scopes are synchronized together in one call after every session has been
		// processed.
		synchronizeFindings(findingsByPathPerCodeScope);
	}

	protected void synchronizeFindings(CodeScopeAware<ListMap<String, IndexFinding>> findingsByPathPerCodeScope)
			throws StorageException {
		// Returns, per code scope, counts of finding types that were dropped during
		// synchronization because they are not activated in the analysis profile.
		CodeScopeAware<CounterSet<String>> droppedFindingTypes = synchronizeFindingsForTokenElementIndexDelta(
				findingsByPathPerCodeScope, "clang-tidy"
		);
		// Keeps only code scopes whose counter set is non-empty, so the error below is logged only
		// when at least one finding type was actually dropped.
		List<CodeScopeName> codeScopeNamesWithDroppedFindings = droppedFindingTypes.getCodeScopeNames().stream()
				.filter(codeScopeName -> !droppedFindingTypes.getValue(codeScopeName).isEmpty()).toList();
		if (!codeScopeNamesWithDroppedFindings.isEmpty()) {
			LOGGER.error("Had findings for following finding types which are not activated in the analysis profile. "
					+ "This indicates inconsistencies between finding creation and the finding schema:\n" + codeScopeNamesWithDroppedFindings
					.stream()
					.map(codeScopeName -> "\tcode scope '" + codeScopeName + "':" + droppedFindingTypes
							.getValue(codeScopeName)).collect(Collectors.joining("\n")));
		}
	}

	/** Imports the {@link ParseLogMessage}s delivered by the execution server into the parse log. */
	private static void importParseLogEntries(List<ClangTidyResultsTransport> analysisResults) {
		for (ClangTidyResultsTransport analysisResult : analysisResults) {
			for (ParseLogMessage parseLogMessage : analysisResult.parseLogEntries()) {
				ClangTidyRunner.logParseLogMessageToParseLog(parseLogMessage);
			}
		}
	}

	// Groups findings by the uniform path of the result they came from; two results for "a.cpp"
	// with 2 and 1 findings plus one for "b.cpp" with 1 give "a.cpp" mapped to 3 findings and
	// "b.cpp" to 1.
	private static ListMap<String, IndexFinding> convertResultsToIndexFindings(List<ClangTidyResultsTransport> analysisResults) {
		ListMap<String, IndexFinding> findingsByPath = new ListMap<>();
		for (ClangTidyResultsTransport analysisResult : analysisResults) {
			String uniformPath = analysisResult.uniformPath();
			for (ClangTidyResultsTransport.ClangTidyFindingTransport resultFinding : analysisResult.findings()) {
				findingsByPath.add(uniformPath, resultFinding.asIndexFinding());
			}
		}
		return findingsByPath;
	}

	/** Fetches the results for the given session from the server. */
	private @NonNull List<ClangTidyResultsTransport> fetchAnalysisResults(String sessionKey)
			throws ServiceCallException {
		// Uses the client created in execute; calling this before execute has set service would
		// fail.
		return service.getAnalysisResultsByPath(sessionKey);
	}

	/**
	 * Checks whether the analysis of the given session has finished. If it has not, a reschedule is requested.
	 */
	private void checkStatusesAndRequestRescheduleIfRequired(String sessionKey)
			throws ServiceCallException, RescheduleRequestedException {
		LOGGER.debug("Fetching analysis status for session {}.", sessionKey);
		if (!isAnalysisDone(sessionKey)) {
			// The step is asked to run again ten minutes from now, when the statuses are polled
			// anew.
			throw new RescheduleRequestedException(Instant.now().plus(RETRY_INTERVAL));
		}
		LOGGER.debug("Session {} finished analysis. Fetching results.", sessionKey);
	}

	/** Polls status from server to determine whether server analysis is finished. */
	private boolean isAnalysisDone(String sessionKey) throws ServiceCallException {
		// One status request to the server is made per session on each run.
		EClangTidyOutsourcedAnalysisStatus state = service.getAnalysisStatus(sessionKey);
		switch (state) {
			case SCHEDULED, RUNNING -> {
				LOGGER.debug("Session {} is still in progress.", sessionKey);
				return false;
			}
			case DONE -> {
				LOGGER.debug("Session {} successfully finished analysis.", sessionKey);
				return true;
			}
			// An errored session counts as done, so its results are fetched and synchronized
			// instead of being rescheduled indefinitely.
			case ERROR -> {
				LOGGER.debug("Session {} finished with an error.", sessionKey);
				return true;
			}
			// Any state other than the four handled ones is treated as an assertion failure.
			default -> CCSMAssert.fail("unsupported state " + state);
		}
		// Reached only when the assertion above returns, in which case the session is treated as
		// not done.
		return false;
	}

}
