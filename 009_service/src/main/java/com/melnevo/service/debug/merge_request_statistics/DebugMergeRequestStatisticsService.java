/*
 * Lets a test client capture merge request statistics rows in memory and read them back over HTTP.
 * Enable pins the clock and routes each row from MergeRequestStatisticsCollector into
 * COLLECTED_ROWS through collectInMemory. Read returns that list as JSON, and reset empties it and
 * restores the clock and the collector's consumer. Every endpoint first checks for dev or test
 * server mode, and the calls are meant to run as enable, the code under test, read, then reset.
 */
package com.melnevo.service.debug.merge_request_statistics;

import com.google.common.base.Preconditions;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.repository.git.common.merge_request_statistics.MergeRequestStatisticsCollector;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jetbrains.annotations.TestOnly;

/**
 * Endpoints that allow collecting merge request statistics rows in memory and inspecting them via HTTP. Only
 * available in dev or test mode.
 */
@Hidden
@Path("api/debug/merge-requests/statistics")
@TestOnly
public class DebugMergeRequestStatisticsService extends ApiBase {

	/**
	 * Static and shared by every request and instance; rows pile up until reset is called, and
	 * read hands back this same list object.
	 */
	private static final List<String> COLLECTED_ROWS = new ArrayList<>();

	@POST
	@Path("enable")
	@Operation(tags = { "Debugging" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void enableInMemoryMergeRequestStatisticsForTesting() {
		assertDevOrTestMode();
		// Pins DateTimeUtils to one fixed instant until reset calls resetClock.
		DateTimeUtils.setFixedClock(Instant.ofEpochMilli(1731855468234L));
		// From here on, each row the collector emits is passed to collectInMemory as its varargs.
		MergeRequestStatisticsCollector.setRowConsumerForTesting(DebugMergeRequestStatisticsService::collectInMemory);
	}

	@POST
	@Path("reset")
	@Operation(tags = { "Debugging" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void resetInMemoryMergeRequestStatisticsForTesting() {
		assertDevOrTestMode();
		COLLECTED_ROWS.clear();
		DateTimeUtils.resetClock();
		MergeRequestStatisticsCollector.resetRowConsumerForTesting();
	}

	@GET
	@Path("read")
	@Operation(tags = { "Debugging" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.APPLICATION_JSON)
	public List<String> readInMemoryMergeRequestStatisticRows() {
		assertDevOrTestMode();
		return COLLECTED_ROWS;
	}

	/**
	 * Collects the given row into memory. This method is intentionally not called directly but will be registered as a
	 * consumer for testing.
	 */
	private static void collectInMemory(Object... objects) {
		// Each row becomes one string of its values' toString results joined by semicolons, e.g.
		// (42, "open", true) gives "42;open;true"; a null value throws NullPointerException.
		COLLECTED_ROWS.add(Arrays.stream(objects).map(Object::toString).collect(Collectors.joining(";")));
	}

	private static void assertDevOrTestMode() {
		// Guava's checkState throws IllegalStateException with this message when neither mode is
		// on, before any state is touched.
		Preconditions.checkState(EFeatureToggle.isInUiDevServerMode() || EFeatureToggle.isInUiTestServerMode(),
				"Service is only available in dev or test mode.");
	}
}
