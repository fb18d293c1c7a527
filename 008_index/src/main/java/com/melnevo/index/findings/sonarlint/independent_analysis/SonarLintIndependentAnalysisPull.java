/*
 * Analysis step that waits for the sessions opened by the push step to finish at the external
 * service, then downloads their findings and synchronizes them per code scope. It runs when the
 * sessions index changes. execute builds the service client from the configured credentials and
 * maps each changed session key to its code scope. It then checks every session's status before
 * fetching anything: one unfinished session throws a reschedule request, so no partial results are
 * synchronized. fetchAndPersistAnalysisResults then gathers findings from all sessions and
 * synchronizes them in a single call. The service field is assigned in execute, and every helper
 * that calls the service relies on that.
 */
package com.melnevo.index.findings.sonarlint.independent_analysis;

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
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.findings.sonarlint.SonarLintFinding;
import com.melnevo.index.findings.sonarlint.SonarLintFindingsSynchronizerBase;
import com.melnevo.index.resource.BasicTokenElementIndex;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Retrieves the results of the analysis requested in {@link SonarLintIndependentAnalysisPush} from the configured
 * {@link ISonarLintIndependentAnalysisServiceApi}, and synchronizes them into the findings.
 */
@AnalysisStep(hints = {
		EAnalysisStepParameter.MERGE_INPUT_DELTAS
})
public class SonarLintIndependentAnalysisPull extends SonarLintFindingsSynchronizerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	// Delay before the step is retried while a session is still scheduled or running: the retry is
	// requested at the current instant plus 10 minutes.
	private static final Duration RETRY_INTERVAL = Duration.ofMinutes(10);

	// Only added or changed session keys from this delta are processed; deleted keys are not read.
	@DeltaSource(SonarLintIndependentAnalysisSessionsIndex.class)
	private KeyDelta changedAnalysisSessions;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalAccountIndex credentialsProvider;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptions;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex tokenElementsIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private SonarLintIndependentAnalysisSessionsIndex sessionsIndex;

	// Assigned at the start of each execute after the empty-delta check; the private helpers use
	// it and must not run before that assignment.
	private ISonarLintIndependentAnalysisServiceApi service;

	@Override
	public void execute() throws Exception {
		// Without changed sessions the step returns before resolving credentials or contacting the
		// service, and synchronizes nothing.
		if (changedAnalysisSessions.isEmpty()) {
			LOGGER.debug("Received no session. Maybe the push job failed, hence no analysis session was created.");
			return;
		}

		ExternalAccount credentials = SonarLintIndependentAnalysisUtils.getSonarLintAnalysisServiceCredentials(
				serverOptions, credentialsProvider
		);

		// A new client is built on each run from the account's URI, user name and password, with
		// the service interactions written to this class's logger.
		service = Retrofit.builder(credentials.uri).withBasicNTLMAuthentication(credentials.username, credentials.password)
				.withInteractionLogger(LOGGER).create(ISonarLintIndependentAnalysisServiceApi.class);

		List<String> sessionKeys = changedAnalysisSessions.getAddedOrChangedKeysAsStrings();

		// The following loops iterate this map's keys rather than the raw delta keys.
		Map<String, CodeScopeName> codeScopesBySession = sessionsIndex.getCodeScopesBySession(sessionKeys);

		// All statuses are checked before any results are fetched, so a single unfinished session
		// postpones the whole step, including the sessions that are already done.
		for (String sessionKey : codeScopesBySession.keySet()) {
			checkStatusesAndRequestRescheduleIfRequired(sessionKey);
		}

		fetchAndPersistAnalysisResults(codeScopesBySession);
	}

	private void fetchAndPersistAnalysisResults(Map<String, CodeScopeName> codeScopesBySession)
			throws ServiceCallException, StorageException {
		// Collects one findings-by-path map per code scope across all sessions; it is passed to a
		// single synchronization at the end.
		CodeScopeAware<ListMap<String, IndexFinding>> findingsByPathPerCodeScope = CodeScopeAware.empty();
		for (Map.Entry<String, CodeScopeName> codeScopeBySession : codeScopesBySession.entrySet()) {
			String sessionKey = codeScopeBySession.getKey();
			CodeScopeName codeScopeName = codeScopeBySession.getValue();

			ListMap<String, SonarLintFinding> findingsByPath = new ListMap<>();
			// The service returns transport objects grouped by file path; they are converted to
			// findings below, keeping the same path keys.
			ListMap<String, SonarLintFindingTransport> findingsTransports = service.getAnalysisResultsByPath(sessionKey);
			for (Map.Entry<String, List<SonarLintFindingTransport>> transportFindings : findingsTransports.entrySet()) {
				// SonarLintFindingTransport is used to make the service return additional fields like file paths.
				// Those are now converted to SonarLintFindings
				findingsByPath.addAll(transportFindings.getKey(),
						CollectionUtils.map(transportFindings.getValue(), SonarLintFindingTransport::asFinding));
			}

			// Token elements are read only for paths that have findings, and the base class turns
			// findings and elements into index findings for this session's code scope.
			findingsByPathPerCodeScope.setValue(
					codeScopeName,
					toIndexFindings(findingsByPath, readElementsByPathFromIndex(findingsByPath.getKeys())));
		}
		synchronizeFindings(findingsByPathPerCodeScope);
	}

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
		boolean analysisDone;
		// ERROR is treated like DONE so that the step goes on to fetch and synchronize the
		// session's results instead of rescheduling again.
		switch (service.getAnalysisStatus(sessionKey)) {
		case SCHEDULED, RUNNING:
			LOGGER.debug("Session {} is still in progress.", sessionKey);
			analysisDone = false;
			break;
		case DONE:
			LOGGER.debug("Session {} successfully finished analysis.", sessionKey);
			analysisDone = true;
			break;
		case ERROR:
			LOGGER.debug("Session {} finished with an error.", sessionKey);
			analysisDone = true;
			break;
		case UNKNOWN:
			// A session the service does not know cannot finish, so the step fails with an
			// exception instead of waiting.
			throw new ServiceCallException("Scheduled with session key " + sessionKey + " not known to the service. " +
					"Findings are probably incomplete.");
		default:
			// Reached only for a status constant not handled above.
			throw new MatchException(null, null);
		}
		return analysisDone;
	}

	// Pairs each path with its looked-up element by walking the set twice in the same order, e.g.
	// paths {a, b} give {a: element of a, b: element of b}.
	private Map<String, BasicTokenElementInfo> readElementsByPathFromIndex(Set<String> paths) throws StorageException {
		return CollectionUtils.zipToMap(paths.iterator(),
				CollectionUtils.mapWithException(paths, tokenElementsIndex::getTokenElement).iterator());
	}

}
