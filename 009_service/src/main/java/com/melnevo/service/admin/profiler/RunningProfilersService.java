/*
 * Exposes a REST resource under api/profilers that tracks profiler processes and the logs they
 * push, keeping each run's state in the global RunningProfilersIndex and its log entries in a
 * per-profiler GlobalProfilerLogIndex. A profiler first registers against a configuration, which
 * stores a new run and returns its id; later heartbeats, log pushes and an unregister call refer
 * to that id. Each method that takes a profiler id loads the stored run, throws a bad-request
 * error if it is unknown, and then requires VIEW permission on the run's profiler configuration
 * before reading or changing anything. Changed run state always goes back through
 * storeProfilerInfo, which overwrites the stored entry with the immutable copy built by the
 * with... methods.
 */
package com.melnevo.service.admin.profiler;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.log.LogEntryIdentifier;
import com.melnevo.core.log.profiler.DetailedProfilerLog;
import com.melnevo.core.log.profiler.GlobalProfilerLogIndex;
import com.melnevo.core.log.profiler.ShortProfilerLog;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.index.admin.profiler.EProfilerHealth;
import com.melnevo.index.admin.profiler.EProfilerLogSeverity;
import com.melnevo.index.admin.profiler.EProfilerStatus;
import com.melnevo.index.admin.profiler.ProcessInformation;
import com.melnevo.index.admin.profiler.ProfilerConfiguration;
import com.melnevo.index.admin.profiler.ProfilerConfigurationIndex;
import com.melnevo.index.admin.profiler.ProfilerInfo;
import com.melnevo.index.admin.profiler.ProfilerRegistration;
import com.melnevo.index.admin.profiler.RunningProfilerInfo;
import com.melnevo.index.admin.profiler.RunningProfilersIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.base.SortAndPaginationOptions;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.logging.LogFilteringParameters;
import com.melnevo.service.framework.logging.LogIndexesWrapper;
import com.melnevo.service.framework.logging.LogServiceUtils;
import com.melnevo.service.framework.logging.ShortLogResponse;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.eclipse.jgit.util.StringUtils;

/** Handles interactions with currently running or recently shutdown profilers. */
@Path("api/profilers")
public class RunningProfilersService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Returns all profiler runs visible to the current user, optionally filtered by their status.
	 */
	@GET
	@Operation(summary = "Get the list of all known profiler instances and their status", description = "Retrieves the list of all profiler instances in the system", tags = "Profilers")
	@RequiresNoPermission(description = "No permissions needed, as the service will only return the profiler infos that "
			+ "use a profiler configuration that is visible to the current user.")
	public RunningProfilersResult getRunningProfilers(@BeanParam SortAndPaginationOptions sortAndPaginationOptions,
													  @QueryParam("status") @Nullable EProfilerStateQuery withStatus) throws StorageException {
		// Every stored run is read; permission and status filtering happen in memory before
		// sorting and pagination are applied.
		RunningProfilersIndex runningProfilersIndex = openGlobalIndex(RunningProfilersIndex.class);
		List<RunningProfilerInfoDTO> result = filterProfilerInfos(runningProfilersIndex.getAllProfilerRuns(),
				withStatus).map(RunningProfilerInfoDTO::new).toList();

		// Pagination runs on the already filtered list, so totals and page contents only count
		// runs the caller may see.
		return RunningProfilersResult.from(result, sortAndPaginationOptions);
	}

	/**
	 * Returns a lazy stream: the permission lookup runs once per run as the stream is consumed,
	 * and a null status keeps every visible run.
	 */
	private Stream<RunningProfilerInfo> filterProfilerInfos(List<RunningProfilerInfo> allRunningProfilers,
															@Nullable EProfilerStateQuery withStatus) {
		return allRunningProfilers.stream()
				.filter(info -> getPermissions().hasBasicPermission(EBasicPermissionScope.PROFILER_CONFIGURATIONS,
						info.profilerInfo().profilerConfiguration().configurationId(), EBasicPermission.VIEW))
				.filter(info -> withStatus == null || withStatus.matchesState(info.getStatus()));
	}

	/** Posts a list of given profiler logs to Melnevo. */
	@POST
	@Operation(summary = "Push more logs of a running profiler", description = "Push more logs of a running profiler", tags = "Profilers")
	@RequiresNoPermission(description = "No permissions needed, as the service will only return the profiler infos that "
			+ "use a profiler configuration that is visible to the current user.")
	@PublicApi(since = EMelnevoVersion.VERSION_2024_8_0)
	@Path("{profilerId}/logs")
	public void postProfilerLog(@PathParam("profilerId") UUID profilerId, @RequestBody List<ProfilerLogEntry> entries)
			throws StorageException {
		// An unknown id fails here before any log is written.
		@NonNull RunningProfilerInfo profilerInfo = getAndAssertRunningProfilerInfo(profilerId);

		// Health starts from the stored value and is only ever joined with each entry's severity
		// below, so pushing logs can worsen it, and only deleteProfilerLogs resets it to OK.
		EProfilerHealth profilerHealth = profilerInfo.health();
		checkPermissionsForProfilerAccess(profilerInfo.profilerInfo());

		// Ends up holding the message of the last ERROR entry in the batch, or stays null if the
		// batch has none; for example, entries WARNING, ERROR "a", ERROR "b" leave "b".
		@Nullable
		String failureMessage = null;

		GlobalProfilerLogIndex targetIndex = openGlobalIndex(GlobalProfilerLogIndex.class);
		// Binds the index to this run so the inserts below land in this profiler's log rather than
		// a shared one.
		targetIndex.setProfiler(profilerInfo.id());

		for (ProfilerLogEntry entry : entries) {
			boolean hasDetails = !StringUtils.isEmptyOrNull(entry.getDetails());
			// Each entry counts as exactly one of debug, error or warning, or none of them for
			// other severities; the second count passed to the short log is always zero here.
			int debugCount = entry.getSeverity() == EProfilerLogSeverity.DEBUG ? 1 : 0;
			int errorCount = entry.getSeverity() == EProfilerLogSeverity.ERROR ? 1 : 0;
			int warningCount = entry.getSeverity() == EProfilerLogSeverity.WARNING ? 1 : 0;

			// The identifier is built from the profiler's own timestamp, not the time of receipt,
			// so logs sort by when the profiler produced them.
			ShortProfilerLog shortLogEntry = new ShortProfilerLog(
					LogEntryIdentifier.freshWithTimestamp(entry.getTimestamp()), entry.getSeverity().toLogLevel(),
					debugCount, 0, errorCount, warningCount,
					entry.getMessage());

			if (entry.getSeverity() == EProfilerLogSeverity.ERROR) {
				failureMessage = entry.getMessage();
			}

			// Every short log gets a detailed companion with the same id, so a detail lookup for
			// any listed entry finds a record, possibly with an empty event list.
			DetailedProfilerLog detailedProfilerLog;
			if (hasDetails) {
				detailedProfilerLog = new DetailedProfilerLog(shortLogEntry.getId(),
						List.of(new LoggingEventTransport(
								entry.getDetails(),
								entry.getSeverity().toLogLevel(),
								entry.getTimestamp()
						)));
			} else {
				detailedProfilerLog = new DetailedProfilerLog(shortLogEntry.getId(), List.of());
			}

			targetIndex.insertLog(shortLogEntry, detailedProfilerLog);
			profilerHealth = profilerHealth.joinSeverity(entry.getSeverity());
		}

		// Stored once after the whole batch rather than per entry; if an insert throws midway, the
		// earlier entries stay in the log but health and failure are not updated.
		storeProfilerInfo(profilerInfo.withHealth(profilerHealth).withFailure(failureMessage));
	}

	@GET
	@RequiresNoPermission(description = "No permissions needed, as the service will only return the profiler infos that "
			+ "use a profiler configuration that is visible to the current user.")
	@Operation(summary = "Get all logs produced by the profiler", description = "Returns a list of all profiler short logs.", tags = "Profilers")
	@Path("{profilerId}/logs")
	public ShortLogResponse<ShortProfilerLog> getProfilerLogs(@PathParam("profilerId") UUID profilerId,
															  @BeanParam LogFilteringParameters logFilteringParameters)
			throws StorageException {
		// Loading and the permission check come before the log index is opened, so an unknown or
		// forbidden profiler never reaches the log store.
		RunningProfilerInfo profilerInfo = getAndAssertRunningProfilerInfo(profilerId);
		checkPermissionsForProfilerAccess(profilerInfo.profilerInfo());

		return LogServiceUtils.getShortLogs(logFilteringParameters, getLogIndexesWrapper(profilerId));
	}

	@GET
	@RequiresNoPermission(description = "No permissions needed, as the service will only return the profiler infos that "
			+ "use a profiler configuration that is visible to the current user.")
	@Operation(summary = "Get the profiler log detail", description = "Returns the detailed profiler log entry for the given timestamp.", tags = "Logging")
	@Path("{profilerId}/logs/{id}")
	public DetailedProfilerLog getProfilerLogDetail(@PathParam("profilerId") UUID profilerId,
													@PathParam("id") LogEntryIdentifier id)
			throws StorageException {
		RunningProfilerInfo profilerInfo = getAndAssertRunningProfilerInfo(profilerId);
		checkPermissionsForProfilerAccess(profilerInfo.profilerInfo());

		// The cast holds because the wrapper is typed with DetailedProfilerLog as its detail type.
		return (DetailedProfilerLog) LogServiceUtils.getDetailedLogEntry(getLogIndexesWrapper(profilerId), id);
	}

	@GET
	@RequiresNoPermission(description = "No permissions needed, as the service will only return the profiler infos that "
			+ "use a profiler configuration that is visible to the current user.")
	@Operation(summary = "Download profiler logs", description = "Returns a file download of all profiler logs.", tags = "Profilers")
	@Path("{profilerId}/logs/download")
	public Response downloadProfilerLogs(@PathParam("profilerId") UUID profilerId,
										 @BeanParam LogFilteringParameters logFilteringParameters,
										 @Parameter(description = "Limit the returned log to at most N characters. Default = 0, meaning"
												 + " that the full log is returned.") @QueryParam("maxChars") @DefaultValue("0") int maxChars)
			throws StorageException {
		RunningProfilerInfo profilerInfo = getAndAssertRunningProfilerInfo(profilerId);
		checkPermissionsForProfilerAccess(profilerInfo.profilerInfo());

		// A maxChars of 0 returns the full log; the file name offered to the client is fixed.
		return LogServiceUtils.createLogDownload("ProfilerLog.txt", logFilteringParameters, maxChars,
				getLogIndexesWrapper(profilerId));
	}

	@DELETE
	@RequiresNoPermission(description = "No permissions needed, as the service will only return the profiler infos that "
			+ "use a profiler configuration that is visible to the current user.")
	@Operation(summary = "Delete profiler logs based on the given filter and reset the profiler health state", description = "Delete the logs of the coverage profiler that match the given filter and reset the health state of the profiler", tags = "Profilers")
	@Path("{profilerId}/logs")
	public void deleteProfilerLogs(@PathParam("profilerId") UUID profilerId,
								   @BeanParam LogFilteringParameters logFilteringParameters) throws StorageException {
		RunningProfilerInfo profilerInfo = getAndAssertRunningProfilerInfo(profilerId);
		checkPermissionsForProfilerAccess(profilerInfo.profilerInfo());

		// Only entries matching the filter are removed, but the health below is reset to OK
		// regardless of which entries remain.
		LogServiceUtils.deleteLogEntries(logFilteringParameters, getLogIndexesWrapper(profilerId));

		storeProfilerInfo(profilerInfo.withHealth(EProfilerHealth.OK));
	}

	/**
	 * Convenience for request handlers that uses this request's index layer.
	 */
	private @NonNull LogIndexesWrapper<ShortProfilerLog, DetailedProfilerLog> getLogIndexesWrapper(UUID profilerId)
			throws StorageException {
		return createLogIndexesWrapper(getIndexLayer(), profilerId);
	}

	/**
	 * Creates a {@link LogIndexesWrapper} for the {@link GlobalProfilerLogIndex} that belongs to the given
	 * profilerId.
	 */
	public static @NonNull LogIndexesWrapper<ShortProfilerLog, DetailedProfilerLog> createLogIndexesWrapper(
			IndexLayer indexLayer, UUID profilerId) throws StorageException {
		GlobalProfilerLogIndex profilerLogIndex = LogServiceUtils.getProfilerLogIndex(indexLayer, profilerId);
		// The wrapper expects project-keyed indexes, so the single profiler log index is paired
		// with a fixed project id as its only key.
		return new LogIndexesWrapper<>(PairList.from(new PublicProjectId("dummy-profiler-id"), profilerLogIndex));
	}

	/**
	 * Returns the {@link RunningProfilerInfo} objects for all profilers that connected to Melnevo from the provided
	 * {@link IndexLayer}
	 */
	public static List<RunningProfilerInfo> getAllProfilerRuns(IndexLayer indexLayer) throws StorageException {
		// Static so it can be called with any index layer, without a request context or permission
		// filtering.
		RunningProfilersIndex profilersIndex = indexLayer.openGlobalIndex(RunningProfilersIndex.class);
		return profilersIndex.getAllProfilerRuns();
	}

	@GET
	@Path("{profilerId}")
	@Operation(summary = "Get running profiler", description = "Retrieves the running profiler", tags = "Profilers")
	@RequiresNoPermission(description = "The user needs to have VIEW permissions on the configuration this profiler is using.")
	public RunningProfilerInfo getRunningProfiler(@PathParam("profilerId") UUID profilerId) throws StorageException {
		// The caller needs VIEW on the run's configuration; otherwise the permission check throws
		// and nothing is returned.
		RunningProfilerInfo runningProfiler = getAndAssertRunningProfilerInfo(profilerId);
		checkPermissionsForProfilerAccess(runningProfiler.profilerInfo());
		return runningProfiler;
	}

	/**
	 * Shared lookup for every id-based endpoint; an unknown id yields a 400 response rather than a
	 * 404.
	 */
	private @NonNull RunningProfilerInfo getAndAssertRunningProfilerInfo(UUID profilerId)
			throws StorageException {
		RunningProfilersIndex runningProfilersIndex = openGlobalIndex(RunningProfilersIndex.class);
		RunningProfilerInfo runningProfiler = runningProfilersIndex.getRunningProfilerInfo(profilerId);
		if (runningProfiler == null) {
			throw new BadRequestException("Profiler with ID " + profilerId + " does not exist!");
		}
		return runningProfiler;
	}

	/**
	 * VIEW permission on the configuration named in the configuration-id query parameter is
	 * enforced by the annotation before the body runs.
	 */
	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_9_4_0)
	@RequiresBasicPermission(scope = EBasicPermissionScope.PROFILER_CONFIGURATIONS, permissions = EBasicPermission.VIEW, entityQueryParameter = "configuration-id")
	@Operation(summary = "Registers a profiler instance", description = "Registers a profiler to Melnevo and returns the profiler configuration it should be started with.", tags = "Profilers")
	public ProfilerRegistration registerProfiler(
			@Parameter(description = "The ID of the profiler configuration to retrieve.", required = true) @QueryParam("configuration-id") String configurationId,
			@RequestBody(required = true) ProcessInformation processInformation) throws StorageException {
		ProfilerConfigurationIndex profilerConfigurationIndex = openGlobalIndex(ProfilerConfigurationIndex.class);
		ProfilerConfiguration profilerConfiguration = profilerConfigurationIndex
				.getProfilerConfiguration(configurationId);
		// Unlike an unknown profiler id, an unknown configuration id is reported as not found.
		if (profilerConfiguration == null) {
			throw new NotFoundException(
					"No profiler configuration with the ID '" + configurationId + "' does exist!");
		}

		// A fresh run is built from the submitted process information and stored; the returned id
		// is what the profiler must use for its heartbeats, log pushes and unregister call.
		RunningProfilerInfo runningProfilerInfo = storeProfilerInfo(
				RunningProfilerInfo.makeNewlyRegistered(processInformation,
						profilerConfiguration));

		return new ProfilerRegistration(runningProfilerInfo.id(), profilerConfiguration);
	}

	/**
	 * Takes the full ProfilerInfo on every call, so a heartbeat for an id the index no longer
	 * knows can recreate the run instead of failing.
	 */
	@PUT
	@Path("{profilerId}")
	@PublicApi(since = EMelnevoVersion.VERSION_9_4_0)
	@RequiresNoPermission(description = "The user needs to have VIEW permissions on the configuration this profiler is using.")
	@Operation(summary = "Profiler heartbeat", description = "Updates the profiler infos and sets the profiler to still alive.", tags = "Profilers")
	public void receiveHeartbeat(
			@Parameter(description = "The ID of the profiler to update.", required = true) @PathParam("profilerId") UUID profilerId,
			@RequestBody(required = true) ProfilerInfo profilerInfo) throws StorageException {
		// This first check uses the configuration the client claims; when a run is already stored,
		// the helper checks the stored configuration as well.
		checkPermissionsForProfilerAccess(profilerInfo);
		storeProfilerInfo(getOrCreateCurrentlyRunningProfilerInfo(profilerId, profilerInfo));
	}

	/**
	 * Overwrites the stored entry for the run's id and returns the same object so callers can
	 * chain on it.
	 */
	private RunningProfilerInfo storeProfilerInfo(RunningProfilerInfo runningProfilerInfo)
			throws StorageException {
		RunningProfilersIndex runningProfilersIndex = openGlobalIndex(RunningProfilersIndex.class);
		runningProfilersIndex.updateProfilerInfo(runningProfilerInfo);
		return runningProfilerInfo;
	}

	/**
	 * Builds the info to store for a heartbeat: either a recreated run under the given id or the
	 * stored run with a refreshed heartbeat.
	 */
	private @NonNull RunningProfilerInfo getOrCreateCurrentlyRunningProfilerInfo(UUID profilerId,
			ProfilerInfo profilerInfo) throws StorageException {
		RunningProfilersIndex runningProfilersIndex = openGlobalIndex(RunningProfilersIndex.class);
		RunningProfilerInfo stored = runningProfilersIndex.getRunningProfilerInfo(profilerId);

		// No stored run, so the configuration must still exist; the run is rebuilt as newly
		// registered but keeps the caller's id so later calls still match.
		if (stored == null) {
			String configurationId = profilerInfo.profilerConfiguration().configurationId();
			ProfilerConfiguration profilerConfiguration = openGlobalIndex(ProfilerConfigurationIndex.class)
					.getProfilerConfiguration(configurationId);
			if (profilerConfiguration == null) {
				throw new NotFoundException(
						"No profiler configuration with the ID '" + configurationId + "' does exist!");
			}
			return RunningProfilerInfo
					.makeNewlyRegistered(profilerInfo.processInformation(), profilerConfiguration)
					.withId(profilerId);
		}

		// Checked against the stored configuration, so claiming a different configuration in the
		// request body cannot pass the check.
		checkPermissionsForProfilerAccess(stored.profilerInfo());
		// A stored run must keep its configuration; a heartbeat naming a different configuration
		// id fails this assertion instead of being stored.
		CCSMAssert.isTrue(stored.profilerInfo().profilerConfiguration().configurationId()
				.equals(profilerInfo.profilerConfiguration().configurationId()),
				() -> "The profilers configuration ID unexpectedly changed from "
						+ stored.profilerInfo().profilerConfiguration()
						.configurationId()
						+ " to " + profilerInfo.profilerConfiguration().configurationId());

		// Only the heartbeat time is refreshed; any other data in the submitted ProfilerInfo is
		// not merged into the stored run.
		return stored.withHeartbeatNow();
	}

	@DELETE
	@Path("{profilerId}")
	@PublicApi(since = EMelnevoVersion.VERSION_9_4_0)
	@RequiresNoPermission(description = "The user needs to have VIEW permissions on the configuration this profiler is using.")
	@Operation(summary = "Unregister profiler", description = "Removes the profiler identified by given ID.", tags = "Profilers")
	public void unregisterProfiler(
			@Parameter(description = "The ID of the profiler to unregister.") @PathParam("profilerId") UUID profilerId)
			throws StorageException {
		// Unregistering keeps the run in the index and marks it shut down, so it still appears in
		// listings and under the CLOSED status filter.
		RunningProfilersIndex runningProfilersIndex = openGlobalIndex(RunningProfilersIndex.class);

		RunningProfilerInfo oldRunningProfilerInfo = runningProfilersIndex.getRunningProfilerInfo(profilerId);
		if (oldRunningProfilerInfo == null) {
			// Unknown profilers are only logged, not treated as an error.
			LOGGER.info("Received profiler unregister request for unknown profiler ID " + profilerId);
			return;
		}

		checkPermissionsForProfilerAccess(oldRunningProfilerInfo.profilerInfo());
		runningProfilersIndex.updateProfilerInfo(oldRunningProfilerInfo.withShutdownNow());
	}

	/**
	 * Throws when the current user lacks VIEW on the configuration; every id-based endpoint calls
	 * this before returning data or changing state.
	 */
	private void checkPermissionsForProfilerAccess(ProfilerInfo profilerInfo) {
		getPermissions().checkBasicPermission(EBasicPermissionScope.PROFILER_CONFIGURATIONS,
				profilerInfo.profilerConfiguration().configurationId(), EBasicPermission.VIEW);
	}

	/**
	 * Query values for the list endpoint's status parameter, exported so TypeScript clients use
	 * the same names.
	 */
	@ExportToTypeScript
	public enum EProfilerStateQuery {
		RUNNING, CLOSED;

		/**
		 * RUNNING matches only ONLINE, and CLOSED matches every other status, so the two values
		 * split all runs with no overlap.
		 */
		private boolean matchesState(EProfilerStatus status) {
			if (this == RUNNING) {
				return status == EProfilerStatus.ONLINE;
			} else {
				return status != EProfilerStatus.ONLINE;
			}
		}
	}
}
