/*
 * Analysis step that collects findings from the external analysis service for the sessions
 * recorded in the sessions index. execute builds the REST client from the server options and
 * stored credentials. It then checks the status of each changed session. Only when every session
 * is done or has failed does it fetch the results per session, turn them into index findings with
 * the matching token elements, and pass them per code scope to synchronizeFindings. A session that
 * is still scheduled or running aborts the whole run with a reschedule request, so no findings are
 * written until all sessions have finished.
 */
package com.melnevo.index.findings.sonarlint.independent_analysis;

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
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Retrieves analysis findings from external analysis service.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class SonarLintIndependentAnalysisPull extends SonarLintFindingsSynchronizerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Minimum retry interval before asking for the analysis status again. */
	private static final Duration RETRY_INTERVAL = Duration.ofMinutes(10);

	/**
	 * Keys of sessions added or changed in the sessions index, which the push step fills; when
	 * empty the step returns at once.
	 */
	@DeltaSource(SonarLintIndependentAnalysisSessionsIndex.class)
	private KeyDelta changedAnalysisSessions;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalCredentialsIndex credentialsProvider;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptions;

	/**
	 * Source of the token elements for the paths that appear in the returned findings.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex tokenElementsIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private SonarLintIndependentAnalysisSessionsIndex sessionsIndex;

	/**
	 * Assigned at the start of execute; the helper methods below use it and must not run before
	 * that.
	 */
	private ISonarLintIndependentAnalysisServiceApi service;

	@Override
	public void execute() throws Exception {
		if (changedAnalysisSessions.isEmpty()) {
			LOGGER.debug("Received no session. Maybe the push job failed, hence no analysis session was created.");
			return;
		}

		ExternalCredentials credentials = SonarLintIndependentAnalysisUtils
				.getSonarLintAnalysisServiceCredentials(serverOptions, credentialsProvider);
		// The client authenticates with the configured service credentials and logs its
		// interactions through this class's logger.
		service = Retrofit.builder(credentials.uri)
				.withBasicNTLMAuthentication(credentials.username, credentials.password)
				.withInteractionLogger(LOGGER)
				.create(ISonarLintIndependentAnalysisServiceApi.class);

		List<String> sessionKeys = changedAnalysisSessions.getAddedOrChangedKeysAsStrings();
		// The loops below iterate this map's keys, so only sessions for which the index returns a
		// code scope are checked and fetched.
		Map<String, CodeScopeName> codeScopesBySession = sessionsIndex.getCodeScopesBySession(sessionKeys);

		// Check the status of each analysis request.
		// Will request rescheduling if a session is not finished yet.
		for (String sessionKey : codeScopesBySession.keySet()) {
			checkStatusesAndRequestRescheduleIfRequired(sessionKey);
		}
		// Reached only if no status check threw, i.e. every session reported DONE or ERROR.
		fetchAndPersistAnalysisResults(codeScopesBySession);
	}

	private void fetchAndPersistAnalysisResults(Map<String, CodeScopeName> codeScopesBySession)
			throws ServiceCallException, StorageException {
		CodeScopeAware<ListMap<String, IndexFinding>> findingsByPathPerCodeScope = CodeScopeAware.empty();
		for (Map.Entry<String, CodeScopeName> codeScopeBySession : codeScopesBySession.entrySet()) {
			String sessionKey = codeScopeBySession.getKey();
			CodeScopeName codeScopeName = codeScopeBySession.getValue();
			ListMap<String, SonarLintFinding> findingsByPath = new ListMap<>();
			// The service returns findings grouped by file path; each transport object is
			// converted with asFinding while keeping that grouping.
			ListMap<String, SonarLintFindingTransport> findingsTransports =
					service.getAnalysisResultsByPath(sessionKey);
			for (Map.Entry<String, List<SonarLintFindingTransport>> transportFindings : findingsTransports
					.entrySet()) {
				findingsByPath
						.addAll(
								transportFindings.getKey(),
								CollectionUtils.map(transportFindings.getValue(), SonarLintFindingTransport::asFinding)
						);
			}
			// The findings for this session's scope are paired with the token elements read for
			// exactly the paths that have findings.
			findingsByPathPerCodeScope.setValue(
					codeScopeName,
					toIndexFindings(findingsByPath, readElementsByPathFromIndex(findingsByPath.getKeys()))
			);
		}
		// All code scopes collected in this run are synchronized in a single call.
		synchronizeFindings(findingsByPathPerCodeScope);
	}

	/**
	 * Checks if the session finished its analysis. If it is not finished, a job is scheduled again (by throwing
	 * {@link RescheduleRequestedException}).
	 */
	private void checkStatusesAndRequestRescheduleIfRequired(String sessionKey)
			throws ServiceCallException, RescheduleRequestedException {
		LOGGER.debug("Fetching analysis status for session {}.", sessionKey);
		// Throwing ends the loop in execute, so later sessions are not checked in this run; for
		// example, a session still RUNNING asks to run again ten minutes from now.
		if (!isAnalysisDone(sessionKey)) {
			throw new RescheduleRequestedException(Instant.now().plus(RETRY_INTERVAL));
		}
		LOGGER.debug("Session {} finished analysis. Fetching results.", sessionKey);
	}

	private boolean isAnalysisDone(String sessionKey) throws ServiceCallException {
		// DONE and ERROR both count as finished, so results are fetched even for a failed session,
		// while UNKNOWN fails the step with a ServiceCallException.
		return switch (service.getAnalysisStatus(sessionKey)) {
			case SCHEDULED, RUNNING -> {
				LOGGER.debug("Session {} is still in progress.", sessionKey);
				yield false;
			}
			case DONE -> {
				LOGGER.debug("Session {} successfully finished analysis.", sessionKey);
				yield true;
			}
			case ERROR -> {
				LOGGER.debug("Session {} finished with an error.", sessionKey);
				yield true;
			}
			case UNKNOWN -> throw new ServiceCallException(
					"Scheduled with session key " + sessionKey + " not known to the service. Findings are probably incomplete.");
		};
	}

	private Map<String, BasicTokenElementInfo> readElementsByPathFromIndex(Set<String> paths) throws StorageException {
		// Both iterators come from the same set, so each path is matched with the element read for
		// it; a lookup failure propagates as StorageException.
		return CollectionUtils.zipToMap(
				paths.iterator(),
				CollectionUtils.mapWithException(paths, tokenElementsIndex::getTokenElement).iterator()
		);
	}
}
