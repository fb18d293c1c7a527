/*
 * Runs a manual test session on an SAP system for one SAP user. The session is kept as
 * ManualSapTestInfo entries in the global TemporarySapTestInfoIndex, and
 * SapTestwiseCoverageCommunicator talks to the SAP side. The start endpoint stores the info and
 * asks the SAP side to begin coverage recording. The update and pause endpoints only rewrite the
 * stored info. The stop endpoint rewrites it, stops recording on the SAP side and schedules a
 * LoadAndIntegrateSapTestwiseCoverageTrigger job to pick up the coverage. The reset endpoint
 * clears a user's stored entries and asks the SAP side to stop, while the log and dump endpoints
 * read back stored logs and reports.
 */
package com.melnevo.service.testimpact;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.index.external.input.LoadAndIntegrateSapTestwiseCoverageTrigger;
import com.melnevo.index.repository.sap.abapsystem.SapTestwiseCoverageCommunicator;
import com.melnevo.index.testimpact.ManualSapTestInfo;
import com.melnevo.index.testimpact.TemporarySapTestInfoIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.ResponseUtils;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.ZipFileUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The web service to start/stop SAP user coverage recording in a SAP ABAP system.
 */
@Path("api/projects/{project}/sap-test-event")
public class SapTestEventListenerService extends ApiBase {

	/**
	 * startTest appends the executing user to the end of this text, and the text points callers to
	 * the reset endpoint as the way out of a stuck state.
	 */
	private static final String TEST_ALREADY_RUNNING_ERROR_MESSAGE = "One SAP user can not run more than one SAP test per project at once. If this is not expected, use api/projects/{project}/sap-test-event/reset/{sap-user} to reset the state stored in Melnevo. There is already a test running for user ";

	/**
	 * Put in front of any text the SAP server returned, so callers can tell the server's words
	 * apart from messages built here.
	 */
	private static final String PREFIX_FORWARDED_ANSWER_OF_SAP_SERVER = "SAP server returned: ";

	/**
	 * stopTest treats any SAP reply that begins with this text (case-sensitive) as a failed stop.
	 */
	private static final String PREFIX_OF_SAP_SERVER_IN_CASE_OF_ERROR = "Error";

	/**
	 * Builds the timestamp segment of the zip entry paths in the dump: year-month-day, an
	 * underscore, then hours, minutes and seconds with no separators.
	 */
	private static final DateTimeFormatter FILE_NAME_DATE_TIME_FORMATTER = DateTimeUtils
			.createDateTimeFormatter("yyyy-MM-dd_HHmmss");

	@POST
	@Path("start")
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Operation(summary = "Start SAP coverage recording", description = "Starts the user specific coverage recording on a SAP system for the given SAP user.", tags = {
			"Test Coverage" }, responses = { @ApiResponse(responseCode = "409", description = "Can not start coverage recording for the given SAP user.") })
	@PublicApi(since = EMelnevoVersion.VERSION_6_4_0)
	public String startTest(@BeanParam SapTestEventListenerServiceQueryOptions parameters)
			throws BadRequestException, SolmeRioException {
		TemporarySapTestInfoIndex index = openGlobalIndex(TemporarySapTestInfoIndex.class);

		// The fallback name is used only when extended-name is null or empty, and it shows the
		// upper-cased SAP user plus the time of the request.
		String fallbackTestName = "Manual SAP Test by " + parameters.getSapUser() + " (started: "
				+ DateTimeUtils.getUiFormattedDateString(System.currentTimeMillis()) + ")";
		ManualSapTestInfo testInfo = parameters.toManualSapTestInfo(serviceInfo.getInternalId(), fallbackTestName);
		// Rejects a second start while an unfinished entry shares this test's key prefix, so two
		// recordings for the same user and project never overlap.
		if (!index.getUnfinishedTestsStartingWith(TemporarySapTestInfoIndex.makeKeyPrefix(testInfo)).isEmpty()) {
			throw new BadRequestException(TEST_ALREADY_RUNNING_ERROR_MESSAGE + testInfo.getExecutingUser());
		}

		// The info is stored before the SAP side is contacted, so if that call throws, the entry
		// stays and blocks later starts until the reset endpoint clears it.
		index.setTestInfo(testInfo);
		SapTestwiseCoverageCommunicator sapTiaCommunicator = getSapTiaCommunicator(parameters.getSapUser());
		// The reply lines are separated by CRLF: the prefix, the SAP answer, the namespace lists
		// and the stored info; the namespace block starts with its own CRLF, which leaves a blank
		// line.
		return String.join("\r\n", PREFIX_FORWARDED_ANSWER_OF_SAP_SERVER,
				sapTiaCommunicator.startCoverageRecordingForUser(), buildNamespaceInfo(sapTiaCommunicator),
				testInfo.toString());
	}

	@POST
	@Path("update")
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Operation(summary = "Update the information for a running manual SAP test", description = "Updates the information (result, test description, test output message) for a running manual SAP test.", tags = {
			"Test Coverage" }, responses = { @ApiResponse(responseCode = "409", description = "Can not update the SAP manual test info.") })
	@PublicApi(since = EMelnevoVersion.VERSION_6_4_0)
	public String updateTest(@BeanParam SapTestEventListenerServiceQueryOptions parameters) throws StorageException {
		TemporarySapTestInfoIndex index = openGlobalIndex(TemporarySapTestInfoIndex.class);
		// The one-argument conversion adds no fallback name, and update passes false,false to
		// index.update, while pause passes true,false and stop passes true,true; the SAP system is
		// not contacted here.
		ManualSapTestInfo testInfo = index.update(parameters.toManualSapTestInfo(serviceInfo.getInternalId()), false,
				false);
		return "Information of SAP Test were updated: " + testInfo;
	}

	@POST
	@Path("pause")
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Operation(summary = "Pause a manual SAP test", description = "Pauses a manual SAP test and updates the information (result, test description, test output message) for it.", tags = {
			"Test Coverage" }, responses = { @ApiResponse(responseCode = "409", description = "Can not pause the SAP manual test info.") })
	@PublicApi(since = EMelnevoVersion.VERSION_6_4_0)
	public String pauseTest(@BeanParam SapTestEventListenerServiceQueryOptions parameters) throws StorageException {
		TemporarySapTestInfoIndex index = openGlobalIndex(TemporarySapTestInfoIndex.class);
		ManualSapTestInfo testInfo = index.update(parameters.toManualSapTestInfo(serviceInfo.getInternalId()), true,
				false);
		// Only the stored info changes and no SAP call is made, which is why the reply says
		// coverage collection keeps running.
		return "Timer of SAP Test was paused (coverage collection is still running): " + testInfo;
	}

	@POST
	@Path("stop")
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Operation(summary = "Stop SAP coverage recording", description = "Stops the user specific coverage recording on a SAP system for the given SAP user.", tags = {
			"Test Coverage" }, responses = { @ApiResponse(responseCode = "409", description = "Can not stop coverage recording for the given SAP user.") })
	@PublicApi(since = EMelnevoVersion.VERSION_6_4_0)
	public String stopTest(@BeanParam SapTestEventListenerServiceQueryOptions parameters)
			throws BadRequestException, SolmeRioException {
		TemporarySapTestInfoIndex index = openGlobalIndex(TemporarySapTestInfoIndex.class);

		// The index is updated before the SAP stop call, so the stored info is already changed
		// even if the check below then throws.
		ManualSapTestInfo testInfo = index.update(parameters.toManualSapTestInfo(serviceInfo.getInternalId()), true,
				true);
		SapTestwiseCoverageCommunicator sapTiaCommunicator = getSapTiaCommunicator(parameters.getSapUser());
		String returnMessage = sapTiaCommunicator.stopCoverageRecordingForUser(testInfo, false);
		// A failed stop throws before any job is scheduled, so coverage is picked up only after
		// the SAP side confirms the stop.
		if (returnMessage.startsWith(PREFIX_OF_SAP_SERVER_IN_CASE_OF_ERROR)) {
			throw new BadRequestException(
					"Stopping the SAP coverage recording failed. " + PREFIX_FORWARDED_ANSWER_OF_SAP_SERVER
							+ returnMessage);
		}

		// The test key in the reason text ties the scheduled pickup to this test run.
		String schedulingReason = "Scheduled coverage pickup from SAP system. '" + testInfo.makeKey() + "'.";
		// Schedules the job for this project's internal and primary public ids; the pickup itself
		// runs later in the trigger and not in this request.
		ISchedulerCommunicator.getInstance().scheduleExternalJob(getIndexLayer(),
				new JobDescriptor(serviceInfo.getInternalId(), serviceInfo.getPrimaryPublicId(),
						LoadAndIntegrateSapTestwiseCoverageTrigger.class, null, null, schedulingReason));
		// The key is returned so the caller can later fetch the log through the log endpoint.
		return PREFIX_FORWARDED_ANSWER_OF_SAP_SERVER + returnMessage + "\r\n" + "Test identifier: "
				+ testInfo.makeKey()
				+ " get log via api/projects/{project}/sap-test-event/log/{sap-test-key}." + "\r\n"
				+ testInfo;
	}

	/**
	 * Recovery endpoint for when Melnevo's stored state and the SAP system disagree, for example
	 * after a start that failed on the SAP side.
	 */
	@POST
	@Path("reset/{sapUser}")
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Operation(summary = "Reset SAP coverage recording state for a user", description = "Resets Melnevo's state of the user specific coverage recording on a SAP system for the given SAP user.", tags = {
			"Test Coverage" }, responses = { @ApiResponse(responseCode = "409", description = "Can not reset coverage recording for the given SAP user.") })
	@PublicApi(since = EMelnevoVersion.VERSION_6_4_0)
	public String resetRecordingState(
			@Parameter(description = "SAP user name for that the manual testing state should be reset.", required = true) @PathParam("sapUser") String sapUser)
			throws BadRequestException, SolmeRioException {
		TemporarySapTestInfoIndex index = openGlobalIndex(TemporarySapTestInfoIndex.class);

		// Test id 0 and the null fields are placeholders; this object exists to build the same key
		// prefix that startTest checks and to be passed to the stop call.
		ManualSapTestInfo fakeTestInfo = new ManualSapTestInfo(0, sapUser, serviceInfo.getInternalId(), null, null,
				null);
		String keyPrefix = TemporarySapTestInfoIndex.makeKeyPrefix(fakeTestInfo);
		// All entries with the user's prefix are removed, finished or not, and the count in the
		// reply is the size of this list.
		PairList<String, ManualSapTestInfo> entries = index.getTestInfosWithKeyPrefix(keyPrefix);
		index.removeValues(entries.extractFirstList());

		// The stop is sent whether or not any entries were found, and the SAP reply is ignored, so
		// reset succeeds even when nothing was recording.
		getSapTiaCommunicator(fakeTestInfo.getExecutingUser()).stopCoverageRecordingForUser(fakeTestInfo, true);

		return "Removed " + entries.size() + " running SAP test executions for SAP-user '"
				+ fakeTestInfo.getExecutingUser() + "' and triggered stop of coverage recording (if running) on SAP server.";
	}

	@GET
	@Path("log/{sapTestKey}")
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Operation(summary = "Return the log from the SAP server and general status information for a recorded (finished) test", tags = {
			"Test Coverage" }, responses = { @ApiResponse(responseCode = "409", description = "Can not get status and log info for recorded SAP test.") })
	@PublicApi(since = EMelnevoVersion.VERSION_6_4_0)
	public String getLogInformation(
			@Parameter(description = "Key for which recorded SAP test logging information should be retrieved.", required = true) @PathParam("sapTestKey") String sapTestKey)
			throws StorageException {
		TemporarySapTestInfoIndex index = openGlobalIndex(TemporarySapTestInfoIndex.class);
		ManualSapTestInfo testInfo = index.getTestInfo(sapTestKey);
		// An unknown key and an entry with empty logs both get the same placeholder text.
		if (testInfo != null && !StringUtils.isEmpty(testInfo.getLogMessages())) {
			return testInfo.getLogMessages();
		}
		return "No logging information, maybe report generation is still in progress on SAP system.";
	}

	@GET
	@Path("dump-logs-and-reports")
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Operation(summary = "Returns the log from the SAP server and general status information for a recorded (finished) test.", tags = {
			"Debugging" }, responses = { @ApiResponse(responseCode = "409", description = "Can not get status and log info for recorded SAP test.") })
	@PublicApi(since = EMelnevoVersion.VERSION_6_4_0)
	@Produces("application/zip")
	public Response dumpLogsAndReports() throws IOException, SolmeRioException {
		// The whole zip is built in memory before the response is sent.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ZipArchiveOutputStream zos = new ZipArchiveOutputStream(bos);

		TemporarySapTestInfoIndex index = openGlobalIndex(TemporarySapTestInfoIndex.class);
		// The index is global, so entries from other projects and entries without a report are
		// skipped.
		for (ManualSapTestInfo testInfo : index.getAllTestInfos()) {
			String report = testInfo.getReport();
			if (serviceInfo.getInternalId().equals(testInfo.getProjectId()) && report != null) {
				// Only valid JSON is pretty-printed; any other report is written unchanged.
				if (JsonUtils.isValidJson(report)) {
					report = JsonUtils.prettyPrintJSON(report);
				}
				// Joining the safe-filename parts with '/' nests each entry as
				// project/user/start-time/key in the zip, and the .json and .log files below share
				// this path.
				String fileNamePrefix = Stream
						.of(testInfo.getProjectId().toString(), testInfo.getExecutingUser(),
								DateTimeUtils.formatTimestamp(testInfo.getStartTimestamp(), FILE_NAME_DATE_TIME_FORMATTER),
								testInfo.makeKey())
						.map(FileSystemUtils::toSafeFilename).collect(Collectors.joining(String.valueOf('/')));
				ZipFileUtils.writeZipEntry(zos, fileNamePrefix + ".json", report);
				ZipFileUtils.writeZipEntry(zos, fileNamePrefix + ".log", testInfo.getLogMessages());
			}
		}

		// Closing the stream writes the zip's central directory, so the bytes are a complete
		// archive only after this call.
		zos.close();

		return ResponseUtils.getFileDownloadResponse(bos.toByteArray(), MoreMediaTypes.ZIP_TYPE,
				"temporary-sap-test-info-index-dump.zip");
	}

	/** Creates a {@link SapTestwiseCoverageCommunicator} for the given SAP user name. */
	private SapTestwiseCoverageCommunicator getSapTiaCommunicator(String sapUser)
			throws StorageException, BadRequestException {
		// A new communicator is built on each call and bound to this project and the given user.
		return new SapTestwiseCoverageCommunicator(serviceInfo.getInternalId(), sapUser, getIndexLayer());
	}

	/** Lists the included and excluded namespaces of the given communicator. */
	private static String buildNamespaceInfo(SapTestwiseCoverageCommunicator sapTiaCommunicator) {
		// The leading CRLF sets this block apart from the SAP answer that precedes it in
		// startTest.
		return "\r\n" + "Included Namespaces: [" + String.join(", ", sapTiaCommunicator.getIncludedNamespaces())
				+ "]" + "\r\n" + "Excluded Namespaces: [" + String.join(", ", sapTiaCommunicator.getExcludedNamespaces())
				+ "]";
	}
}
