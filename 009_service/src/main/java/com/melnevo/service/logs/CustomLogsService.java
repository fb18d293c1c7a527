/*
 * Exposes REST endpoints under api/logs/custom, each guarded by the administrative global
 * permission, for maintaining custom logger settings and the log events they capture. Logger
 * settings live in a global CustomLogConfigurationIndex and captured events in a global
 * CustomLogEventIndex. Every call opens the index it needs afresh, so the service keeps no state
 * of its own beyond its logger. Stored logger settings are converted to and from the nested
 * LogConfiguration and ConfigEntry records for transport. The compatibility check reads a static
 * flag from the logging configuration factory and opens no index.
 */
package com.melnevo.service.logs;

import com.melnevo.core.log.custom.CustomLogConfigurationIndex;
import com.melnevo.core.log.custom.CustomLogEventIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.core.logging.MelnevoCustomLogAppender;
import org.solmerio.engine.core.logging.MelnevoLoggingConfigurationFactory;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.Nullable;

/** RESTful interface for managing log4j configuration. */
@Path("api/logs/custom")
public class CustomLogsService extends ApiBase {

	/**
	 * Used only for debug messages when a logger is added, updated or removed.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Each endpoint calls this or openEventIndex per request; a StorageException from opening
	 * propagates unchanged to the caller.
	 */
	private CustomLogConfigurationIndex openConfigurationIndex() throws StorageException {
		return openGlobalIndex(CustomLogConfigurationIndex.class);
	}

	private CustomLogEventIndex openEventIndex() throws StorageException {
		return openGlobalIndex(CustomLogEventIndex.class);
	}

	/**
	 * Determines whether a valid Log4J-2 configuration exists at startup, so whether this feature works on this
	 * deployment.
	 */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Logging configuration supports custom logs", description = """
			Whether the underlying Log4J configuration supports the custom logs feature.""", tags = { "Logging",
			"Debugging" })
	@Path("configuration/compatibility")
	public boolean configurationSupportsCustomLogs() {
		// Static query; nothing stored in either index is read.
		return MelnevoLoggingConfigurationFactory.configurationSupportsCustomLogs();
	}

	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Get current configuration", description = """
			Outputs the current configuration settings.""", tags = { "Logging", "Debugging" })
	@Path("configuration")
	public LogConfiguration getConfiguration() throws StorageException {
		// Copies each stored logger setting into a ConfigEntry, keeping the order the index
		// returns them in.
		return LogConfiguration.of(openConfigurationIndex().getLoggers());
	}

	@PUT
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Add or update custom logger", description = """
			Adds a new or edits the existing custom logger for the given package with the given log level.""", tags = {
			"Logging",
			"Debugging" })
	@Path("configuration/logger")
	public LogConfiguration.ConfigEntry addOrEditCustomLogger(
			@RequestBody(required = true) LogConfiguration.ConfigEntry entry) throws StorageException {
		CustomLogConfigurationIndex customLogConfigurationIndex = openConfigurationIndex();

		// The request id may be null, as ConfigEntry allows; the UUID that setLogger returns is
		// what the response carries, so the client learns the id the logger is stored under.
		UUID uuid = customLogConfigurationIndex.setLogger(entry.id(), entry.name(), entry.level(), entry.regexFilter());

		LOGGER.debug("Added/Updated custom logger: {}", entry.name());

		// Apart from the id, the response echoes the request fields, not values read back from the
		// index.
		return new LogConfiguration.ConfigEntry(uuid, entry.name(), entry.level(), entry.regexFilter());
	}

	@DELETE
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Remove logger", description = """
			Removes the logger with the given name.""", tags = { "Logging", "Debugging" })
	@Path("configuration/logger/{loggerId}")
	public void removeCustomLogger(@PathParam("loggerId") UUID loggerId) throws StorageException {
		// Only the id is known here, so the debug message below logs the id rather than a logger
		// name.
		openConfigurationIndex().removeLogger(loggerId);

		LOGGER.debug("Removed custom logger: {}", loggerId);
	}

	@PUT
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Set the maximum number of log entries", description = """
			Sets the maximum number of log entries stored.""", tags = { "Logging", "Debugging" })
	@Path("configuration/maximumLogEntries")
	public void setMaximumCustomLogCount(@QueryParam("count") int count) throws StorageException {
		// For a primitive int, JAX-RS supplies 0 when the count query parameter is absent, so such
		// a request passes 0 to setMaxSize.
		openEventIndex().setMaxSize(count);
	}

	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Get the maximum number of log entries", description = """
			Gets the maximum number of log entries that are stored.""", tags = { "Logging", "Debugging" })
	@Path("configuration/maximumLogEntries")
	public int getMaximumCustomLogCount() throws StorageException {
		// Reads the limit that setMaximumCustomLogCount stores in the same event index.
		return openEventIndex().getMaxSize();
	}

	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Get custom logs", description = """
			Gets the logs from the custom loggers.""", tags = { "Logging", "Debugging" })
	public List<LoggingEventTransport> getCustomLogs() throws StorageException {
		// Without its own @Path this is served by GET at api/logs/custom itself; deleteCustomLogs
		// uses DELETE on that same path.
		return openEventIndex().getEvents();
	}

	@DELETE
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Delete custom logs", description = """
			Deletes all currently stored custom log entries.""", tags = { "Logging", "Debugging" })
	public void deleteCustomLogs() throws StorageException {
		// Only the stored events are cleared; the configuration index is not opened, so logger
		// settings remain.
		openEventIndex().clearEvents();
	}

	/** Wrapper for transferring the log4j configuration via REST. */
	public record LogConfiguration(List<ConfigEntry> entries) {
		/**
		 * Because the list is copied before wrapping, later changes to the caller's list do not
		 * reach the record; a null list makes the ArrayList constructor throw
		 * NullPointerException.
		 */
		public LogConfiguration {
			// Store an unmodifiable copy of the entries
			entries = CollectionUtils.asUnmodifiable(new ArrayList<>(entries));
		}

		public static LogConfiguration of(Collection<MelnevoCustomLogAppender.LoggerSettings> entries) {
			return new LogConfiguration(entries.stream()
					.map(e -> new ConfigEntry(e.id(), e.name(), e.level(), e.regexFilter())).toList());
		}

		/**
		 * Only id and regexFilter are marked nullable; name and level carry no such annotation.
		 */
		public record ConfigEntry(@Nullable UUID id, String name, ELogLevel level,
								  @Nullable String regexFilter) {
		}
	}
}
