/*
 * Fetches testwise coverage reports from an SAP server for each queued manual test and hands them
 * to the regular external-upload integration. For each test in the temporary SAP test index,
 * execute asks the SAP communicator for the report. A not-yet-generated answer registers a
 * minutely cron trigger of this class so the check repeats. An RFC failure bumps a per-test
 * counter that drops the test once the limit is reached. A real report is stored on the test info,
 * written into a new upload session and followed by a scheduled integration job. Once the queue is
 * empty the periodic trigger is removed and old integrated entries are pruned.
 */
package com.melnevo.index.external.input;

import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.cron.CronExpression;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.ISchedulingCommit;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.scheduling.PeriodicMaintenanceJobRegistry;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoReport;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisImportSessionManager;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.index.report.EReportFormat;
import com.melnevo.index.repository.sap.abapsystem.importer.SapTestwiseCoverageCommunicator;
import com.melnevo.index.testimpact.ManualSapTestInfo;
import com.melnevo.index.testimpact.TemporarySapTestInfoIndex;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.testwise_coverage.TestwiseCoverageReport;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;

/**
 * Monitors the communication with the SAP server. Fetches the generated testwise coverage report and writes the report
 * into an upload session. The session will then be integrated into the local trace matrix.
 */
@SuppressWarnings("unused") // Instantiated via reflection
public class LoadAndIntegrateSapTestwiseCoverageTrigger extends PrivilegedTriggerBase {

	/**
	 * Cron expression used to retry fetching the coverage report every minute.
	 */
	private static final CronExpression MINUTELY_SCHEDULING_CRON_EXPRESSION = CronExpression.of("* * * * *");

	/**
	 * Partition where all coverage from SAP is located
	 */
	private static final String TARGET_PARTITION_FOR_COVERAGE_UPLOAD = "sap-coverage";
	/**
	 * The coverage report will be uploaded in the branch `master` with the time of the test start
	 */
	private static final String TARGET_BRANCH_FOR_COVERAGE_UPLOAD = "master";
	/**
	 * Counts how often the RFC has failed for each test. Once we pass this number of failures and retries (to fetch
	 * the coverage report) we will unschedule periodical checks to not block tester teams in their communication with
	 * SAP.
	 */
	private static final CounterSet<String> RETRIES_COUNTER = new CounterSet<>();
	/**
	 * Upper bound for RETRIES_COUNTER: a test is dropped from the queue on the failure that makes
	 * its count reach this value.
	 */
	private static final int MAX_NUMBER_OF_FAILED_RETRIES = 10;
	/**
	 * Commit message given to every upload session created for SAP coverage.
	 */
	private static final String MESSAGE_OF_COVERAGE_UPLOAD = "Upload of testwise SAP coverage";
	private static final Logger LOGGER = LogManager.getLogger();


	@Override
	public void execute() throws SolmeRioException {
		// The SAP test index holds the queue of tests whose coverage still has to be fetched,
		// shared across runs of this trigger.
		TemporarySapTestInfoIndex
				sapTestIndex = indexLayer.openGlobalIndex(TemporarySapTestInfoIndex.class);
		// A failure for one test that ends in a SolmeRioException outside the RFC call aborts the
		// whole run, leaving later tests for the next run.
		for (ManualSapTestInfo testInfo : sapTestIndex.getTestsToBeFetched()) {
			fetchReportAndTriggerCoverageIntegration(testInfo, sapTestIndex);
		}
		// Runs only after every queued test was tried, so tests that were removed or completed
		// during this run count when deciding whether the periodic retry is still needed.
		unschedulePeriodicalRetry(sapTestIndex);
		sapTestIndex.removeOldAndIntegratedReports();
	}

	/**
	 * Handles one queued test and leaves it queued only when the report is not ready yet or the
	 * RFC failure limit is not reached.
	 */
	private void fetchReportAndTriggerCoverageIntegration(ManualSapTestInfo sapTestInfo,
														  TemporarySapTestInfoIndex sapTestIndex) throws SolmeRioException {
		ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
		// A test whose project no longer exists can never be integrated, so it is removed from the
		// queue instead of being retried.
		if (projectIndex.tryResolveProject(sapTestInfo.getProjectId()).isEmpty()) {
			sapTestIndex.removeTestInfo(sapTestInfo.makeKey());
			LOGGER.warn("Ignoring Manual Sap Test Info because the project with the id {} does not exist.",
					sapTestInfo.getProjectId());
			return;
		}
		SapTestwiseCoverageCommunicator sapTiaCommunicator = new SapTestwiseCoverageCommunicator(
				sapTestInfo.getProjectId(), sapTestInfo.getExecutingUser(), indexLayer);
		Pair<String, String> reportAndLogFromSapServer;
		try {
			reportAndLogFromSapServer =
					sapTiaCommunicator.getCoverageReportWithLog(sapTestInfo.makeKey());
		} catch (SolmeRioException e) {
			// Only RFC failures are counted and tolerated here; the test stays queued until the
			// failure limit is reached.
			removeFromQueueIfRetriesExceeded(sapTestInfo.makeKey(), sapTestIndex, e);
			return;
		}

		String returnedReportOrStatusMessage = reportAndLogFromSapServer.getFirst();
		// SAP answers with this exact status text instead of a report while coverage is still
		// being generated; the test stays queued and a minutely retry is ensured.
		if (returnedReportOrStatusMessage.equals("Coverage report not yet generated.")) {
			schedulePeriodicalRetry();
			return;
		}
		String returnedLog = reportAndLogFromSapServer.getSecond();
		String report = returnedReportOrStatusMessage;
		// The SAP log is always logged at info level, even if the report later turns out to be
		// invalid JSON.
		LogManager.getLogger().info(returnedLog);

		try {
			// If the report cannot be parsed, the catch leaves report as the raw text from SAP, so
			// the unconverted report is still stored and integrated.
			report = asPartialReport(returnedReportOrStatusMessage);
		} catch (JsonSerializationException e) {
			LogManager.getLogger().error("Invalid JSON in testwise coverage report.", e);
		}

		// The report and log are written back into the SAP test index before integration starts.
		sapTestInfo.setReport(report);
		sapTestInfo.setLogMessagesAfterProcessing(returnedLog);
		sapTestIndex.setTestInfo(sapTestInfo);
		integrateCoverageReport(sapTestInfo, report);
	}

	/**
	 * Uses given {@code report} (a test coverage report) to generate and return a new one, containing the same
	 * coverage.
	 */
	@VisibleForTesting
	static String asPartialReport(@Language("JSON") String report) throws SolmeRioException {
		var testwiseCoverage = JsonUtils.deserializeFromJson(report, TestwiseCoverageReport.class);
		return JsonUtils.serializeToJSON(testwiseCoverage.asPartialReport());
	}

	/**
	 * Builds a committed upload session holding the report and schedules
	 * IntegrateImportedAnalysisResultsTrigger on the session's commit. The session is stored,
	 * committed and marked scheduled before the job is submitted.
	 */
	private void integrateCoverageReport(ManualSapTestInfo sapTestInfo, String report) throws StorageException {
		ExternalAnalysisImportSessionManager sessionManager =
				new ExternalAnalysisImportSessionManager(indexLayer, sapTestInfo.getProjectId(), descriptor -> false);
		ExternalAnalysisSessionInfo session = createExternalAnalysisUploadSession(sapTestInfo, sessionManager);
		sessionManager.storeImportInfosForSession(session,
				new ExternalAnalysisImportInfoReport.Builder(null, EReportFormat.TESTWISE_COVERAGE)
						.addReport("SAP-Testwise-Coverage", report).build());
		sessionManager.commitSession(session.getSessionId());
		// Asserts that the session could be marked as scheduled; the integration job is only
		// submitted after this succeeds.
		CCSMAssert.isTrue(sessionManager.markSessionAsScheduled(session.getSessionId()),
				"Could not mark session as scheduled.");

		JobDescriptor integrationJob = JobDescriptor.forProject(sapTestInfo.getProjectId())
				.withPrivilegedTrigger(IntegrateImportedAnalysisResultsTrigger.class)
				.withSchedulingReason("External testwise SAP coverage was downloaded.")
				.withCommit(ISchedulingCommit.plain(session.getCommit())).build();
		ISchedulerCommunicator.getInstance().scheduleExternalJob(indexLayer, integrationJob);
	}

	/**
	 * Creates the session in the sap-coverage partition on branch master, timestamped with the
	 * test's start time and attributed to the user who ran the test. A rejected upload is rethrown
	 * unchecked as IllegalStateException.
	 */
	static @NonNull ExternalAnalysisSessionInfo createExternalAnalysisUploadSession(ManualSapTestInfo sapTestInfo,
																		   ExternalAnalysisImportSessionManager uploadSessionManager) throws StorageException {
		try {
			return uploadSessionManager.createSession(new ExternalAnalysisImportSessionManager.SessionCreationParameters(
					null, TARGET_PARTITION_FOR_COVERAGE_UPLOAD, MESSAGE_OF_COVERAGE_UPLOAD,
					null,
					sapTestInfo.getExecutingUser(),
					new UnresolvedCommitDescriptor(TARGET_BRANCH_FOR_COVERAGE_UPLOAD, sapTestInfo.getStartTimestamp()),
					null, null));
		} catch (UploadRejectedException e) {
			throw new IllegalStateException(e);
		}
	}

	private void schedulePeriodicalRetry() {
		PeriodicMaintenanceJobRegistry jobRegistry = PeriodicMaintenanceJobRegistry.getInstance();
		// Looks one minute ahead (current time plus 60,000 ms) because a minutely cron trigger of
		// this class would fire within that window.
		long timestampNextMinute = System.currentTimeMillis() + 60 * 1_000;
		boolean periodicTrialAlreadyScheduled =
				jobRegistry.getScheduledJobs(timestampNextMinute).stream()
						.anyMatch(job -> job.getTriggerName().equals(this.getClass().getName()));
		// Registers the minutely trigger only when none with this class name is found, so repeated
		// not-ready answers do not stack duplicate periodic jobs.
		if (!periodicTrialAlreadyScheduled) {
			jobRegistry
					.addScheduledTrigger(MINUTELY_SCHEDULING_CRON_EXPRESSION, this.getClass());
		}
	}

	private void unschedulePeriodicalRetry(TemporarySapTestInfoIndex sapTestIndex) throws StorageException {
		if (sapTestIndex.getTestsToBeFetched().isEmpty()) {
			// Removes only one scheduled trigger of this class, and only once the fetch queue is
			// empty.
			PeriodicMaintenanceJobRegistry.getInstance().removeFirstScheduledTriggerByClass(this.getClass());
		}
	}

	private static void removeFromQueueIfRetriesExceeded(String testKey, TemporarySapTestInfoIndex sapTestIndex,
														 SolmeRioException e) throws StorageException {
		// The counter is a static in-memory map keyed by test key, so counts are shared by all
		// instances in the running JVM.
		RETRIES_COUNTER.inc(testKey);
		LogManager.getLogger().error("Failed executing remote function call (RFC) on SAP Server. This was retry #{}. Will unschedule integration of {} after unsuccessful 10 retries. Coverage data will be lost.",
				RETRIES_COUNTER.getValue(testKey), testKey, e);
		// Example: failures 1 to 9 return here and keep the test queued; the 10th failure reaches
		// 10, fails the check, clears the count and drops the test.
		if (RETRIES_COUNTER.getValue(testKey) < MAX_NUMBER_OF_FAILED_RETRIES) {
			return;
		}
		RETRIES_COUNTER.remove(testKey);
		sapTestIndex.removeTestInfo(testKey);
	}

}
