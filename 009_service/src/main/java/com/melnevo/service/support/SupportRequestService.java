/*
 * Collects a snapshot of the server's state into a zip archive for a support request, in two steps
 * that must come in order: a POST stores the caller's problem description under their username,
 * and a later GET builds the archive and then discards that stored request. The archive is built
 * entirely in memory; request.txt comes first, with the request text followed by license,
 * contributor, system, user agent, SAP, project, custom check, job queue, worker and thread
 * sections. Separate entries for the stored worker, service, profiler, interaction, event and
 * JavaScript error logs, the performance aggregates and the on-disk log4j log files follow it.
 * Size caps on entries and characters keep each log part bounded.
 */
package com.melnevo.service.support;

import com.melnevo.core.license.License;
import com.melnevo.core.license.LicenseManager;
import com.melnevo.core.log.DetailedLogEntryBase;
import com.melnevo.core.log.ShortLogEntryBase;
import com.melnevo.core.log.profiler.DetailedProfilerLog;
import com.melnevo.core.log.profiler.ShortProfilerLog;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.InstanceIdOption;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.worker.WorkerClusterStatus;
import com.melnevo.core.runtime.impl.worker.WorkerIndex;
import com.melnevo.core.support.SupportRequestIndex;
import com.melnevo.core.user.EUserActivityPeriods;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserLastActivityIndex;
import com.melnevo.index.admin.profiler.ProcessInformation;
import com.melnevo.index.admin.profiler.RunningProfilerInfo;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.sap.abapsystem.SapVersion;
import com.melnevo.index.repository.sap.abapsystem.SapVersionIndex;
import com.melnevo.index.repository.status.ProjectConnectorStatus;
import com.melnevo.index.repository.status.ProjectConnectorStatusIndex;
import com.melnevo.index.system_info.SystemInfoEntry;
import com.melnevo.index.system_info.SystemInfoFragmentBase;
import com.melnevo.index.system_info.SystemInfoIndex;
import com.melnevo.index.usage_data.UsageDataCollector;
import com.melnevo.index.usage_data.UserAgentsIndex;
import com.melnevo.service.admin.profiler.RunningProfilerInfoDTO;
import com.melnevo.service.admin.profiler.RunningProfilersService;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.dashboard.ParallelProjectInfoLoadingUtils;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.logging.LogFilteringParameters;
import com.melnevo.service.framework.logging.LogIndexesWrapper;
import com.melnevo.service.framework.logging.LogServiceUtils;
import com.melnevo.service.framework.util.ResponseUtils;
import com.melnevo.service.logs.CriticalEventsGlobalLogService;
import com.melnevo.service.logs.InteractionLogGlobalLogService;
import com.melnevo.service.logs.JavascriptErrorsGlobalLogService;
import com.melnevo.service.logs.ServiceLogGlobalLogService;
import com.melnevo.service.logs.WorkerLogGlobalLogService;
import com.melnevo.service.project.ProjectsState;
import com.melnevo.service.repository.RepositoryActivitySummary;
import com.melnevo.service.repository.RepositorySummaryService;
import com.melnevo.service.system.ExecutionStatusService;
import com.melnevo.service.system.performance.PerformanceAggregateDownloadService;
import com.melnevo.service.system.performance.PerformanceDataDownloadServiceBase;

import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.registry.CheckRegistry;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.ZipFileUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Used to create a zip file containing various information about the current system state.
 */
@Path("api/support-request")
public class SupportRequestService extends ApiBase {

	/**
	 * Only used to record I/O failures while copying on-disk log files, so one unreadable file
	 * does not abort the whole archive.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Byte cap for copying a single on-disk log file: 1024 * 1024 * 20 = 20,971,520 bytes (20
	 * MiB); anything beyond it is dropped.
	 */
	private static final int MAX_LOG_FILE_SIZE = 1024 * 1024 * 20;
	/**
	 * Upper bound on the number of entries taken from each log index, passed into every
	 * LogFilteringParameters built below.
	 */
	private static final int MAX_LOG_ENTRIES = 5000;
	private static final int LOG_CHAR_CHUNK_SIZE = ZipFileUtils.CHAR_CHUNK_SIZE;
	/**
	 * Character cap for each streamed log entry, set at ten chunks of the zip writer's chunk size
	 * so it scales with that size.
	 */
	private static final int MAX_LOG_CHARS = 10 * LOG_CHAR_CHUNK_SIZE;

	@GET
	@Operation(summary = "Download support request", description = "Downloads the support request previously created with POST.", tags = "Support Request", responses = @ApiResponse(responseCode = "404", description = "No support request found for the current user."))
	@RequiresGlobalPermission(EGlobalPermission.CREATE_SUPPORT_REQUEST)
	@Produces("application/zip")
	public Response downloadSupportRequest() throws StorageException, IOException, ExecutionException, InterruptedException {
		// Opened before the zip is written because the stored request is read while writing and
		// removed after it.
		SupportRequestIndex requestIndex = openRequestIndex();

		// The whole archive is buffered in memory, so nothing reaches the client until every entry
		// has been written.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		// Any exception thrown here skips the removal below, so the stored request survives for
		// another download attempt.
		writeRequestZip(bos, requestIndex);

		// Only remove support request if it was successfully generated
		requestIndex.removeSupportRequest(getUser().getUsername());

		// Read only after writeRequestZip returns, because the zip stream has written its central
		// directory by the time its try block closes it.
		Object entity = bos.toByteArray();

		return ResponseUtils.getFileDownloadResponse(entity, MoreMediaTypes.ZIP_TYPE,
				"melnevo-support-request.zip");
	}

	@POST
	@Operation(summary = "Create support request", description = "Creates the support request.", tags = "Support Request")
	@RequiresGlobalPermission(EGlobalPermission.CREATE_SUPPORT_REQUEST)
	public void createSupportRequest(
			@RequestBody SupportRequestIndex.SupportRequestData requestData)
			throws StorageException {
		// Stored under the caller's username; the GET endpoint reads and deletes it under the same
		// key, so each user has their own pending request.
		openRequestIndex().setSupportRequest(getUser().getUsername(), requestData);
	}

	private SupportRequestIndex openRequestIndex() throws StorageException {
		// The support request index is global, not per project, so one instance holds the pending
		// requests of all users.
		return openGlobalIndex(SupportRequestIndex.class);
	}

	private void writeRequestZip(OutputStream out, SupportRequestIndex requestIndex)
			throws IOException, StorageException, ExecutionException, InterruptedException {
		// Entries are written one after another into the same stream, and each writer must close
		// its entry before the next one starts; closing the zip stream finishes the archive.
		try (ZipArchiveOutputStream zos = new ZipArchiveOutputStream(out)) {
			// Runs first, and it throws when no request is stored, so a missing request fails
			// before any log is collected.
			writeRequestContent(requestIndex, zos);
			writeWorkerLog(zos);
			writeServiceLog(zos);
			writeProfilerLogs(zos);
			writeInteractionLog(zos);
			writeEventLog(zos);
			writeJavaScriptErrorLog(zos);
			writePerformanceAggregates(zos);
			writeMelnevoLogFiles(zos);
		}
	}

	/** Writes coverage profiler related information, like log entries and configuration files */
	private void writeProfilerLogs(ZipArchiveOutputStream zos) throws StorageException, IOException {
		// One archive entry is produced per profiler run returned here; with no runs, nothing is
		// written for profilers.
		List<RunningProfilerInfo> allProfilerRuns = RunningProfilersService.getAllProfilerRuns(getIndexLayer());
		for (RunningProfilerInfo run : allProfilerRuns) {
			writeProfilerRunInfos(zos, run);
		}
	}

	/** Copies all *.log files from the log4j configuration to the support report zipfile */
	private static void writeMelnevoLogFiles(ZipArchiveOutputStream zos) {
		for (File logFile : getLogFiles()) {
			try {
				// The entry is named after the file's simple name, so two log files with the same
				// name in different directories produce two entries with the same name.
				ZipFileUtils.writeZipEntry(zos, logFile.getName(), readLogFileContent(logFile));
			} catch (IOException e) {
				// Logged and skipped so the remaining files and the rest of the archive are still
				// written.
				LOGGER.error(e);
			}
		}
	}

	/** return the content of the file. If the file is bigger than 20mb, it loads only the first 20mb and adds a note to the file */
	private static String readLogFileContent(File logFile) throws IOException {
		// Files up to exactly 20,971,520 bytes are read whole; one byte more switches to the
		// truncating path.
		if (logFile.length() <= MAX_LOG_FILE_SIZE) {
			return FileSystemUtils.readFileUTF8(logFile);
		}

		try (RandomAccessFile randomAccessFile = new RandomAccessFile(logFile, "r")) {
			// Buffer sized to the cap, so at most the first 20 MiB is read in one call and the
			// note below is appended to mark the cut.
			byte[] buffer = new byte[(int) MAX_LOG_FILE_SIZE];
			int read = randomAccessFile.read(buffer);
			// Uses the count actually returned by read, since one call may fill less than the
			// whole buffer.
			return new String(buffer, 0, read, StandardCharsets.UTF_8)
					+ "\n\nWARNING: file is truncated due to its size";
		}
	}

	/**
	 * Collects log files from the live log4j configuration: plain file appenders contribute their
	 * own file, rolling appenders contribute every .log file in their directory.
	 */
	private static List<File> getLogFiles() {
		List<File> logFiles = new ArrayList<>();

		// Passing false returns the current context without creating a new one, so the appenders
		// reflected here are the ones in use.
		LoggerContext context = (LoggerContext) LogManager.getContext(false);

		for (Appender appender : context.getConfiguration().getAppenders().values()) {
			if (appender instanceof FileAppender) {
				logFiles.add(new File(((FileAppender) appender).getFileName()));
			}
			// Everything below applies only to rolling appenders, whose rolled-over files sit
			// beside the active file.
			if (!(appender instanceof RollingFileAppender)) {
				continue;
			}
			RollingFileAppender rollingFileAppender = (RollingFileAppender) appender;
			File logDir = new File(rollingFileAppender.getFileName()).getParentFile();
			// A file name without a parent directory ends the loop, so appenders after it are not
			// examined.
			if (logDir == null) {
				break;
			}
			// listFiles returns null when the path is not a readable directory, which is handled
			// next.
			File[] rolledLogFiles = logDir.listFiles((dir, name) -> name.endsWith(".log"));
			if (rolledLogFiles == null) {
				break;
			}
			logFiles.addAll(Arrays.asList(rolledLogFiles));
		}

		return logFiles;
	}

	private void writeWorkerLog(ZipArchiveOutputStream zos) throws StorageException, IOException {
		// Worker, service and interaction logs keep entries from WARN upward, so routine messages
		// do not inflate the archive.
		writeLogZipEntry(zos, "worker-log.txt", ELogLevel.WARN,
				WorkerLogGlobalLogService.openWorkerLogIndexes(getIndexLayer()));
	}

	private void writeServiceLog(ZipArchiveOutputStream zos) throws StorageException, IOException {
		writeLogZipEntry(zos, "service-log.txt", ELogLevel.WARN,
				ServiceLogGlobalLogService.openServiceLogIndexes(getIndexLayer()));
	}

	private void writeInteractionLog(ZipArchiveOutputStream zos) throws StorageException, IOException {
		writeLogZipEntry(zos, "interaction-log.txt", ELogLevel.WARN,
				InteractionLogGlobalLogService.openInteractionLogIndexes(getIndexLayer()));
	}

	private void writeEventLog(ZipArchiveOutputStream zos) throws StorageException, IOException {
		// The event log is taken from INFO upward, unlike the WARN used for the worker, service
		// and interaction logs.
		writeLogZipEntry(zos, "event-log.txt", ELogLevel.INFO,
				CriticalEventsGlobalLogService.openEventLogIndexes(getIndexLayer()));

	}

	private void writeJavaScriptErrorLog(ZipArchiveOutputStream zos) throws StorageException, IOException {
		// Only ERROR-level entries are taken from the JavaScript error log.
		writeLogZipEntry(zos, "javascript-error-log.txt", ELogLevel.ERROR,
				JavascriptErrorsGlobalLogService.openJavascriptErrorLogIndexes(getIndexLayer()));
	}

	/**
	 * Downloads all performance aggregates (precomputed roll ups).
	 */
	private void writePerformanceAggregates(ZipArchiveOutputStream zos) throws StorageException, IOException {

		// The CSV text is built completely in memory before it becomes a zip entry.
		String content = PerformanceAggregateDownloadService
				.createCsvContent(PerformanceDataDownloadServiceBase.openPerformanceIndexes(getIndexLayer()));

		ZipFileUtils.writeZipEntry(zos, "performance-aggregates.csv", content);
	}

	/**
	 * Shared by all log index entries: builds a filtered streaming view of the index, capped at
	 * MAX_LOG_ENTRIES entries and MAX_LOG_CHARS characters, and writes it into one new zip entry.
	 */
	private static void writeLogZipEntry(ZipArchiveOutputStream zos, String entryName, ELogLevel minLogLevel,
			LogIndexesWrapper<? extends ShortLogEntryBase, ? extends DetailedLogEntryBase> index)
			throws StorageException, IOException {
		StreamingOutput streamingLogOutput = LogServiceUtils.getStreamingLogOutputFromIndex(
				new LogFilteringParameters(minLogLevel, MAX_LOG_ENTRIES, Long.MAX_VALUE, 0L, 0L, null, true, false,
						false),
				MAX_LOG_CHARS, index);
		// The entry must be opened before streaming, because the StreamingOutput writes straight
		// into the zip stream as entry content.
		zos.putArchiveEntry(new ZipArchiveEntry(entryName));
		streamingLogOutput.write(zos);
		// Closing the entry here lets the next writer open its own entry on the same stream.
		zos.closeArchiveEntry();
	}

	/** Adds logs from a single profiler run with the configuration */
	private void writeProfilerRunInfos(ZipArchiveOutputStream zos, RunningProfilerInfo profilerInfo)
			throws StorageException, IOException {
		// Host and pid come from the profiler's process information and go into the entry name
		// together with the run id, which keeps names distinct per run.
		ProcessInformation process = profilerInfo.profilerInfo().processInformation();
		String entryName = String.format("coverage-profiler-%s-%s-%s.txt", process.hostname(), process.pid(),
				profilerInfo.id());
		zos.putArchiveEntry(new ZipArchiveEntry(entryName));
		// Two JSON documents are written back to back, first the run summary and then the profiler
		// configuration, without a separator between them.
		zos.write(JsonUtils.serializeToJSON(new RunningProfilerInfoDTO(profilerInfo))
				.getBytes(StandardCharsets.UTF_8));
		zos.write(JsonUtils.serializeToJSON(profilerInfo.profilerInfo().profilerConfiguration())
				.getBytes(StandardCharsets.UTF_8));
		// The blank lines separate the JSON header from the log lines that follow in the same
		// entry.
		zos.write("\n\n".getBytes(StandardCharsets.UTF_8));
		LogIndexesWrapper<ShortProfilerLog, DetailedProfilerLog> logWrapper = RunningProfilersService
				.createLogIndexesWrapper(getIndexLayer(), profilerInfo.id());
		// Profiler logs are taken from DEBUG upward, with the same entry and character caps as the
		// other logs.
		StreamingOutput streamingLogOutput = LogServiceUtils.getStreamingLogOutputFromIndex(
				new LogFilteringParameters(ELogLevel.DEBUG, MAX_LOG_ENTRIES, 0L, Long.MAX_VALUE, 0L, null, true,
						false, false),
				MAX_LOG_CHARS, logWrapper);
		streamingLogOutput.write(zos);

		zos.closeArchiveEntry();
	}

	private void writeRequestContent(SupportRequestIndex requestIndex, ZipArchiveOutputStream zos)
			throws StorageException, IOException, ExecutionException, InterruptedException {
		// The pending request is looked up under the caller's username, the same key the POST
		// endpoint stored it under.
		String user = getUser().getUsername();
		SupportRequestIndex.SupportRequestData requestData = requestIndex
				.getSupportRequest(user);

		if (requestData == null) {
			// This ends the download with a server error before request.txt or any later entry is
			// written.
			throw new InternalServerErrorException("No support request found for " + user);
		}

		// All sections go into an in-memory buffer, so request.txt is written as one entry after
		// every section is complete.
		StringWriter out = new StringWriter();
		PrintWriter writer = new PrintWriter(out);

		// The sections are appended in this order, which is the order they appear in request.txt.
		appendRequestData(requestData, writer);

		appendLicenseInfo(writer);
		appendContributorInfo(writer);
		appendSystemInfo(writer);
		appendUserAgentStatistics(writer);
		appendSapVersions(writer);
		appendProjectState(writer);
		appendCustomCheckInfo(writer);
		appendExecutionStatus(writer);

		ZipFileUtils.writeZipEntry(zos, "request.txt", out.toString());
	}

	private void appendContributorInfo(PrintWriter writer) throws StorageException {
		UserLastActivityIndex lastActivityIndex = openGlobalIndex(UserLastActivityIndex.class);
		List<Long> lastActivityTimestamps = lastActivityIndex.getLastActivityTimestamps();
		appendSection("Contributor Statistics", writer);
		writer.println();
		for (EUserActivityPeriods period : EUserActivityPeriods.values()) {
			// Pads the period name to 14 characters and right-aligns both counts to width 5; for a
			// period named "abc" with 7 users and 2 committers this prints "abc" followed by
			// eleven spaces and then ":     7 users,     2 committers".
			writer.println(("%-14s: %5d users, %5d committers").formatted(period.getName(),
					UsageDataCollector.calculateActiveUsers(period.getAmount(), lastActivityTimestamps),
					lastActivityIndex.getNumberOfCommitters(period)));
		}
		writer.println();
	}

	private void appendProjectState(PrintWriter writer)
			throws StorageException, ExecutionException, InterruptedException {
		appendSection("Project state", writer);
		// Only projects visible to the calling user are included, and their states are loaded in
		// parallel through the service's task executor.
		ProjectsState projectsState = ParallelProjectInfoLoadingUtils.getProjectsState(
				getPermissions().getVisibleProjects(), getParallelTaskExecutor(),
				serviceInfo.getIndexLayer());
		Map<PublicProjectId, EAnalysisState> projectStates = projectsState.getProjectStates();
		for (Map.Entry<PublicProjectId, EAnalysisState> entry : projectStates.entrySet()) {
			writer.print(entry.getKey() + ": " + entry.getValue());
			// The current time is the reference point for the 30-day, 7-day and 24-hour commit
			// counts.
			RepositoryActivitySummary repositoryActivitySummary = RepositorySummaryService.buildSummary(
					getIndexLayer().openProjectIndex(entry.getKey(), RepositoryLogIndex.class,
							null),
					System.currentTimeMillis(), false);
			writer.println(" (commits overall=" + repositoryActivitySummary.getCommitsOverall() + ", 30days=" +
					repositoryActivitySummary.getCommitsLast30Days() + ", 7days=" +
					repositoryActivitySummary.getCommitsLast7Days() + ", 24hours=" +
					repositoryActivitySummary.getCommitsLast24Hours() + ")");
			List<ProjectConnectorStatus> statuses = getIndexLayer()
					.openProjectIndex(entry.getKey(), ProjectConnectorStatusIndex.class, null).getAllStatuses();
			// Each connector status prints on its own line, indented three spaces under its
			// project's line.
			for (ProjectConnectorStatus status : statuses) {
				appendConnectorStatus(writer, status);
			}
		}
	}

	private static void appendConnectorStatus(PrintWriter writer, ProjectConnectorStatus connectorStatus) {
		String lastSuccess = getSafeFormattedTime(connectorStatus.getLastSuccess());
		String lastAttempt = getSafeFormattedTime(connectorStatus.getLastAttempt());
		writer.print("   " + connectorStatus.getConnectorIdentifier() + ": " + connectorStatus.getStatus()
				+ ", last attempt: " + lastAttempt + ", last success: " + lastSuccess);
		// The error text is appended only when present; otherwise the line is ended without it.
		if (!StringUtils.isEmpty(connectorStatus.getErrorMessage())) {
			writer.println(", last error: " + connectorStatus.getErrorMessage());
		} else {
			writer.println();
		}
	}

	private static @NonNull String getSafeFormattedTime(@Nullable Long timestampMilliseconds) {
		// Connectors that have not yet attempted or succeeded a run have no timestamp, and this
		// label stands in for it.
		if (timestampMilliseconds == null) {
			return "not available";
		}
		return DateTimeUtils.getUiFormattedDateString(timestampMilliseconds);
	}

	private static void appendCustomCheckInfo(PrintWriter writer) {
		appendSection("Custom Checks", writer);

		// Sorted by class name so the listing has a stable order.
		Collection<CheckInfo> checkInfos = CollectionUtils.sort(
				CheckRegistry.getInstance().getChecksInfos(), Comparator.comparing(CheckInfo::getCheckClassName));
		for (CheckInfo checkInfo : checkInfos) {
			// Checks whose class names start with either of these two package prefixes are left
			// out; only the remaining ones are listed as custom checks.
			if (!checkInfo.getCheckClassName().startsWith("eu.galriro.check") &&
					!checkInfo.getCheckClassName().startsWith("org.solmerio")) {
				writer.println(checkInfo.getCheckClassName() + " (" + checkInfo.getReadableName() + ")");
			}
		}
	}

	private void appendRequestData(SupportRequestIndex.SupportRequestData requestData, PrintWriter writer) {
		// Prints the User object as its string form together with the current time, heading the
		// file before any section.
		User user = serviceInfo.getUser();
		writer.println(
				"Melnevo Support Request, generated by " + user + " on " + DateTimeUtils.now());
		appendSection("Problem Description", writer);
		writer.println(requestData.problemDescription);
		writer.println();
		writer.println("User Agent: " + requestData.userAgent);
		writer.println();
	}

	private static void appendSection(String sectionName, PrintWriter writer) {
		writer.println();
		writer.println("### " + sectionName + " ###");
	}

	private void appendLicenseInfo(PrintWriter writer) throws StorageException {
		LicenseManager licenseManager = LicenseManager.getInstance();
		License license = licenseManager.getLicense();
		appendSection("License information", writer);
		// Without a license, the license manager's error messages are listed one per line.
		if (license != null) {
			writer.println(license.getInfoString());
		} else {
			writer.println("No valid license found");
			writer.println(StringUtils.concat(licenseManager.getErrors(), StringUtils.LINE_SEPARATOR));
		}
		writer.println();
		// The instance id is read from the server option index and printed whether or not a
		// license was found.
		writer.println(
				"Instance id: " + InstanceIdOption.getId(openGlobalIndex(ServerOptionIndex.class)));
		writer.println();
	}

	private void appendSystemInfo(PrintWriter writer) throws StorageException {
		SystemInfoIndex index = openGlobalIndex(SystemInfoIndex.class);
		// groupingBy gives one section per process id; the default map it builds does not keep any
		// particular order of processes.
		Map<String, List<SystemInfoFragmentBase>> fragmentsByProcessId = index.getAllValidFragments().stream()
				.collect(Collectors.groupingBy(SystemInfoFragmentBase::getProcessId));
		for (Map.Entry<String, List<SystemInfoFragmentBase>> entry : fragmentsByProcessId.entrySet()) {
			String processId = entry.getKey();
			appendSection("System Information for Process " + processId, writer);
			// Within a process, fragments are ordered by their fragment order, with the caption
			// breaking ties.
			for (SystemInfoFragmentBase fragment : CollectionUtils.sort(entry.getValue(),
					Comparator.comparing(SystemInfoFragmentBase::getFragmentOrder)
							.thenComparing(SystemInfoFragmentBase::getFragmentCaption))) {
				writer.println(fragment.getFragmentCaption() + ":");
				for (SystemInfoEntry systemInfoEntry : fragment.convertToKeyValuePairs()) {
					writer.println(systemInfoEntry.getName() + ": " + systemInfoEntry.getValue());
				}
			}
		}
	}

	private void appendUserAgentStatistics(PrintWriter printWriter) throws StorageException {
		UserAgentsIndex userAgentsIndex = openGlobalIndex(UserAgentsIndex.class);

		appendSection("User Agents", printWriter);
		CounterSet<String> userAgentFrequency = userAgentsIndex.getUserAgentFrequency();
		// Each user agent prints with its counter value, labelled as a number of users.
		for (String userAgent : userAgentFrequency.getKeys()) {
			printWriter.println(userAgent + " (" + userAgentFrequency.getValue(userAgent) + " users)");
		}
	}

	private void appendSapVersions(PrintWriter printWriter) throws StorageException {
		Map<String, SapVersion> versionsByConnection = openGlobalIndex(SapVersionIndex.class)
				.getVersionsByConnectionId();
		// With no SAP connections, the whole section, including its heading, is left out.
		if (!versionsByConnection.isEmpty()) {
			appendSection("SAP Versions", printWriter);
			versionsByConnection.forEach((connectionId, version) -> printWriter
					.println(connectionId + ": " + version.getAbapVersion() + " / " + version.getConnectorVersion()));
		}
	}

	private void appendExecutionStatus(PrintWriter writer) throws StorageException {
		WorkerIndex workerIndex = openGlobalIndex(WorkerIndex.class);

		appendSection("Job Queue", writer);
		List<ProjectInfo> visibleProjects = getPermissions().getVisibleProjects();
		// The job queue is restricted to projects visible to the caller, as in the project state
		// section.
		List<JobDescriptor> jobs = ExecutionStatusService.extractJobQueue(serviceInfo,
				visibleProjects);
		if (jobs.isEmpty()) {
			writer.println("<empty>");
		} else {
			writer.println(StringUtils.concat(jobs, StringUtils.LINE_SEPARATOR));
		}

		appendSection("Worker Cluster Status", writer);
		List<WorkerClusterStatus> clusterStatusList = workerIndex.getWorkerClusterStatusAccess().listAll();
		for (WorkerClusterStatus clusterStatus : clusterStatusList) {
			writer.println("Cluster " + clusterStatus.getProcessId());
			for (WorkerClusterStatus.WorkerThreadStatus threadStatus : clusterStatus.getThreadStatuses()) {
				writer.print(threadStatus.getWorkerId() + ": ");
				writer.print(threadStatus.getTaskName());
				// Tasks with a name also get a running time in whole seconds by integer division;
				// a start 12,345 ms ago prints "running for 12s".
				if (!StringUtils.isEmpty(threadStatus.getTaskName())) {
					writer.println(
							", running for " + ((System.currentTimeMillis() - threadStatus.getStartTimestamp()) / 1000)
									+ "s");
				} else {
					writer.println();
				}
			}
		}

		// Thread dumps end the request text and cover every thread in the JVM, not only worker
		// threads.
		appendStackTracesOfAllThreads(writer);
	}

	/** Appends stacktraces for all currently running threads.*/
	public static void appendStackTracesOfAllThreads(PrintWriter writer) {
		appendSection("Threads", writer);
		// A predicate that accepts every thread, so all threads are dumped.
		appendStackTracesOfThreads(writer, thread -> true);
	}

	/** Appends stacktraces for all currently running threads that match the provided predicate.*/
	public static void appendStackTracesOfThreads(PrintWriter writer, Predicate<Thread> predicate) {
		// Binds print, println and the thread header to the writer; the header is the thread's
		// string form on its own line.
		appendStackTracesOfThreads(writer::print, writer::println, predicate, writer::println);
	}

	/** Appends stacktraces for all currently running threads that match the provided predicate.*/
	public static void appendStackTracesOfThreads(Consumer<String> print, Consumer<String> println,
			Predicate<Thread> predicate, Consumer<Thread> headerConsumer) {
		// Takes one snapshot of all live threads; threads started afterwards are not included.
		Map<Thread, StackTraceElement[]> stackTraces = Thread.getAllStackTraces();
		for (Map.Entry<Thread, StackTraceElement[]> stackTraceEntry : stackTraces.entrySet()) {
			if (!predicate.test(stackTraceEntry.getKey())) {
				continue;
			}
			// The header consumer receives the Thread itself, so callers decide how each thread is
			// labelled.
			headerConsumer.accept(stackTraceEntry.getKey());
			for (StackTraceElement stackTraceElement : stackTraceEntry.getValue()) {
				// Each stack frame is indented by two spaces, and a blank line follows each
				// thread's frames.
				print.accept("  ");
				println.accept(stackTraceElement.toString());
			}
			println.accept("");
		}
	}
}
