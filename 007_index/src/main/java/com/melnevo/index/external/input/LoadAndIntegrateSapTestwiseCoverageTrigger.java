package com.melnevo.index.external.input;

import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.cron.CronExpression;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.scheduling.PeriodicMaintenanceJobRegistry;
import com.melnevo.index.external.ExternalStorageBackendResolvedCommitAndRevision;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoReport;
import com.melnevo.index.report.EReportFormat;
import com.melnevo.index.repository.sap.abapsystem.SapTestwiseCoverageCommunicator;
import com.melnevo.index.testimpact.ManualSapTestInfo;
import com.melnevo.index.testimpact.TemporarySapTestInfoIndex;

import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.testwise_coverage.TestwiseCoverageReport;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Trigger that polls the SAP server for testwise coverage of queued manual tests, uploads each
 * finished report into the sap-coverage partition on master and schedules its integration. While
 * any report is still pending, it keeps itself scheduled every minute.
 */
public class LoadAndIntegrateSapTestwiseCoverageTrigger extends PrivilegedTriggerBase {

	private static final CronExpression MINUTELY_SCHEDULING_CRON_EXPRESSION = CronExpression.of("* * * * *");
	private static final String TARGET_PARTITION_FOR_COVERAGE_UPLOAD = "sap-coverage";
	private static final String TARGET_BRANCH_FOR_COVERAGE_UPLOAD = "master";
	/**
	 * Failure counts per test key are static, so they survive between runs of this trigger but
	 * live only in memory and start again from zero after a restart.
	 */
	private static final CounterSet<String> RETRIES_COUNTER = new CounterSet<>();
	private static final int MAX_NUMBER_OF_FAILED_RETRIES = 10;
	private static final String MESSAGE_OF_COVERAGE_UPLOAD = "Upload of testwise SAP coverage";
	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() throws SolmeRioException {
		TemporarySapTestInfoIndex sapTestIndex = indexLayer.openGlobalIndex(TemporarySapTestInfoIndex.class);

		for (ManualSapTestInfo testInfo : sapTestIndex.getTestsToBeFetched()) {
			fetchReportAndTriggerCoverageIntegration(testInfo, sapTestIndex);
		}
		// Runs after the loop so the minute schedule is dropped only once no test is left to
		// fetch. Tests that are still pending keep it alive.
		unschedulePeriodicalRetry(sapTestIndex);
		sapTestIndex.removeOldAndIntegratedReports();
	}

	/**
	 * Attempts to fetch the report from the SAP server. If it is missing, a retry is scheduled. If the calling the
	 * report caused an error, we retry a few times and otherwise drop the report. If we could fetch the report, we
	 * cache the result locally and upload it via Melnevo's internal upload API.
	 */
	private void fetchReportAndTriggerCoverageIntegration(ManualSapTestInfo sapTestInfo,
			TemporarySapTestInfoIndex sapTestIndex) throws SolmeRioException {
		// A test info whose project no longer exists can never be uploaded, so it is dropped at
		// once rather than being retried forever.
		if (indexLayer.openGlobalIndex(ProjectIndex.class).tryResolveProject(sapTestInfo.getProjectId()).isEmpty()) {
			sapTestIndex.removeTestInfo(sapTestInfo.makeKey());
			LOGGER.warn("Ignoring Manual Sap Test Info because the project with the id " + sapTestInfo.getProjectId()
					+ " does not exist.");
			return;
		}
		SapTestwiseCoverageCommunicator sapTiaCommunicatior = new SapTestwiseCoverageCommunicator(
				sapTestInfo.getProjectId(), sapTestInfo.getExecutingUser(), indexLayer);

		Pair<String, String> reportAndLogFromSapServer;
		try {
			reportAndLogFromSapServer = sapTiaCommunicatior.getCoverageReportWithLog(sapTestInfo.makeKey());
		} catch (SolmeRioException e) {
			removeFromQueueIfRetriesExceeded(sapTestInfo.makeKey(), sapTestIndex, e);
			return;
		}
		String returnedReportOrStatusMessage = reportAndLogFromSapServer.getFirst();
		// The server returns this exact status text in place of the report while coverage is still
		// being generated. The test info stays queued and is fetched again on the next minute run.
		if (returnedReportOrStatusMessage.equals("Coverage report not yet generated.")) {
			schedulePeriodicalRetry();
		} else {
			String returnedLog = reportAndLogFromSapServer.getSecond();
			String report = returnedReportOrStatusMessage;
			LogManager.getLogger().info(returnedLog);
			try {
				// If the report is not valid JSON, the unmodified text is still stored and
				// uploaded, only without the partial flag.
				report = addPartialFlagToReport(returnedReportOrStatusMessage);
			} catch (JsonSerializationException e) {
				LogManager.getLogger().error("Invalid JSON in testwise coverage report.", e);
			}
			sapTestInfo.setReport(report);
			sapTestInfo.setLogMessagesAfterProcessing(returnedLog);
			// The report is stored in the index before the upload, so a failure while integrating
			// does not lose what was fetched.
			sapTestIndex.setTestInfo(sapTestInfo);
			integrateCoverageReport(sapTestInfo, report);
		}
	}

	/** Marks the report as a partial testwise coverage report. */
	private static String addPartialFlagToReport(String report) throws SolmeRioException {
		TestwiseCoverageReport testwiseCoverage = JsonUtils.deserializeFromJson(report, TestwiseCoverageReport.class);
		// The flag marks the report as covering only part of the tests, so on integration it is
		// presumably merged with existing coverage instead of replacing it.
		return JsonUtils.serializeToJSON(testwiseCoverage.asPartialReport());
	}

	/**
	 * Upload the report and schedule an integration job. The integration job then does the necessary integration of the
	 * coverage report.
	 */
	private void integrateCoverageReport(ManualSapTestInfo sapTestInfo, String report) throws StorageException {

		ExternalAnalysisImportSessionIndex sessionIndex = indexLayer.openProjectIndex(sapTestInfo.getProjectId(),
				ExternalAnalysisImportSessionIndex.class, null);
		// The session is keyed to the master branch at the test's start timestamp, with no
		// repository or revision. This forces timestamp-based storage.
		ExternalAnalysisSessionInfo session = sessionIndex.createSessionInfoForCommit(
				new ExternalStorageBackendResolvedCommitAndRevision(
						new CommitDescriptor(TARGET_BRANCH_FOR_COVERAGE_UPLOAD, sapTestInfo.getStartTimestamp()), null,
						null),
				null, sapTestInfo.getExecutingUser(), MESSAGE_OF_COVERAGE_UPLOAD,
				TARGET_PARTITION_FOR_COVERAGE_UPLOAD, false, null);

		ExternalAnalysisImportInfoReport.Builder builder = new ExternalAnalysisImportInfoReport.Builder(null,
				EReportFormat.TESTWISE_COVERAGE);
		builder.addReport("SAP-Testwise-Coverage", report);
		sessionIndex.insertImportInfos(session, Collections.singletonList(builder.build()));

		// The session must be committed and saved before it can be marked scheduled. If marking
		// fails, the assertion stops execution before any integration job is queued.
		session.setCommitted();
		sessionIndex.setSessionInfo(session.getSessionId(), session);

		CCSMAssert.isTrue(sessionIndex.markSessionAsScheduled(session), "Could not mark session as scheduled.");

		JobDescriptor integrationJob = new JobDescriptor(sapTestInfo.getProjectId(),
				indexLayer.resolveToPrimaryPublicProjectId(sapTestInfo.getProjectId()),
				IntegrateImportedAnalysisResultsTrigger.class, session.getCommit(),
				"External testwise SAP coverage was downloaded.");
		ISchedulerCommunicator.getInstance().scheduleExternalJob(indexLayer, integrationJob);
	}

	/**
	 * Schedules a periodical retry of this trigger. This is necessary when the report was not yet generated and hence
	 * the upload should be attempted again after a minute.
	 */
	private void schedulePeriodicalRetry() {
		PeriodicMaintenanceJobRegistry jobRegistry = PeriodicMaintenanceJobRegistry.getInstance();
		// Looks one minute ahead so that a minutely job already registered for this trigger is
		// found, which keeps at most one periodic entry.
		long timestampNextMinute = System.currentTimeMillis() + 60000;
		boolean periodicTrialAlreadyScheduled = jobRegistry.getScheduledJobs(timestampNextMinute).stream()
				.anyMatch(job -> job.getTriggerName().equals(getClass().getName()));
		if (!periodicTrialAlreadyScheduled) {
			jobRegistry.addScheduledTrigger(MINUTELY_SCHEDULING_CRON_EXPRESSION, getClass());
		}
	}

	/**
	 * Unschedules the periodical retry of this trigger. This is necessary when the report was successfully uploaded or
	 * could not be uploaded at all.
	 */
	private void unschedulePeriodicalRetry(TemporarySapTestInfoIndex sapTestIndex) throws StorageException {
		// Removes only the first registered entry for this class. This relies on
		// schedulePeriodicalRetry never adding a second one.
		if (sapTestIndex.getTestsToBeFetched().isEmpty()) {
			PeriodicMaintenanceJobRegistry.getInstance().removeFirstScheduledTriggerByClass(getClass());
		}
	}

	/**
	 * If the report could not be fetched from the SAP server, we will retry up to
	 * {@value MAX_NUMBER_OF_FAILED_RETRIES} times before deleting the report.
	 */
	private static void removeFromQueueIfRetriesExceeded(String testKey, TemporarySapTestInfoIndex sapTestIndex,
			SolmeRioException e) throws StorageException {
		RETRIES_COUNTER.inc(testKey);
		LogManager.getLogger()
				.error("Failed executing remote function call (RFC) on SAP Server." + " This was retry #"
						+ RETRIES_COUNTER.getValue(testKey) + ". Will unschedule integration of " + testKey
						+ " after unsuccessful " + MAX_NUMBER_OF_FAILED_RETRIES + " retries. Coverage data will be lost.",
						e);
		// The tenth failure for a key removes it and clears its counter, so coverage for that test
		// is discarded. A later success does not reset the count.
		if (!(RETRIES_COUNTER.getValue(testKey) >= MAX_NUMBER_OF_FAILED_RETRIES)) {
			return;
		}
		RETRIES_COUNTER.remove(testKey);
		sapTestIndex.removeTestInfo(testKey);
	}
}
