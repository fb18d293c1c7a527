/*
 * Serves one hourly load profile per user activity period to callers allowed to view system
 * status. getServiceLoad queries the service load entries once, going back by the amount of the
 * last period in the enum's declaration order. buildLoadProfile then filters that shared list by
 * each period's own cutoff and folds the entries into 24 hour-of-day buckets. Each LoadProfile
 * holds the period's name, the per-hour peak of the entries' maximum call counts and the per-hour
 * average calls per minute interval, serialized by Jackson.
 */
package com.melnevo.service.system;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.user.EUserActivityPeriods;
import com.melnevo.index.service_log.ServiceLoadIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;

/** Provides information about the service load. */
@Path("api/service-load")
public class ServiceLoadService extends ApiBase {

	/** Returns the service load profiles for all user activity periods. */
	@GET
	@Operation(summary = "Service-Load information", description = "Returns information about service load.")
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	public List<LoadProfile> getServiceLoad() throws StorageException {
		ServiceLoadIndex serviceLoadIndex = openGlobalIndex(ServiceLoadIndex.class);
		List<EUserActivityPeriods> periods = Arrays.asList(EUserActivityPeriods.values());
		// A single query serves every period, so only entries newer than now minus the last
		// period's amount are ever considered.
		List<ServiceLoadIndex.ServiceLoadEntry> serviceLoadData = serviceLoadIndex
				.getLoadEntriesSince(DateTimeUtils.zonedNow().minus(periods.getLast().getAmount()).toInstant()
						.toEpochMilli());
		List<LoadProfile> result = new ArrayList<>();
		// Profiles are added in enum declaration order, so the response lists periods in that same
		// order.
		for (EUserActivityPeriods period : periods) {
			result.add(buildLoadProfile(period, serviceLoadData));
		}
		return result;
	}

	/**
	 * Builds the {@link LoadProfile} for the given period by aggregating the
	 * per-hour service load (maximum and average) on the given data.
	 */
	private static LoadProfile buildLoadProfile(EUserActivityPeriods period,
			List<ServiceLoadIndex.ServiceLoadEntry> serviceLoadData) {
		int[] hourMaximum = new int[24];
		int[] hourSumServiceCalls = new int[24];
		int[] hourSumMinuteIntervals = new int[24];

		// The cutoff is recomputed from the current time for each period, and entries older than
		// it are skipped.
		long threshold = DateTimeUtils.zonedNow().minus(period.getAmount()).toInstant().toEpochMilli();
		for (ServiceLoadIndex.ServiceLoadEntry entry : serviceLoadData) {
			if (entry.getTimestamp() < threshold) {
				continue;
			}
			// Entries from different days that share a clock hour fall into the same bucket, so
			// the profile describes a typical day rather than a timeline.
			int hour = determineHour(entry.getTimestamp());
			// The peak keeps the largest maximum, while calls and minute intervals are summed so
			// the average can be formed afterwards.
			hourMaximum[hour] = Math.max(hourMaximum[hour], entry.getMaxServiceCalls());
			hourSumServiceCalls[hour] += entry.getSumServiceCalls();
			hourSumMinuteIntervals[hour] += entry.getNumMinuteIntervals();
		}

		int[] hourAverage = new int[24];
		for (int i = 0; i < hourSumServiceCalls.length; i++) {
			// Hours without data stay at 0 instead of dividing by zero; otherwise integer division
			// truncates, e.g. 125 calls over 4 minute intervals gives 31.
			if (hourSumMinuteIntervals[i] == 0) {
				hourAverage[i] = 0;
			} else {
				hourAverage[i] = hourSumServiceCalls[i] / hourSumMinuteIntervals[i];
			}
		}
		return new LoadProfile(period.getName(), hourMaximum, hourAverage);
	}

	/**
	 * Hours are taken in the JVM's default time zone, so the buckets shift if the server's zone
	 * changes.
	 */
	private static int determineHour(long timestamp) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault()).getHour();
	}

	/** A LoadProfile stores data about service load for each hour of the day. */
	public static class LoadProfile {

		@JsonProperty("description")
		private final String description;

		@JsonProperty("hourMaximum")
		private final int[] hourMaximum;

		@JsonProperty("hourAverage")
		private final int[] hourAverage;

		/**
		 * The arrays are stored without copying; buildLoadProfile passes newly created ones for
		 * each profile.
		 */
		private LoadProfile(String description, int[] hourMaximum, int[] hourAverage) {
			this.description = description;
			this.hourMaximum = hourMaximum;
			this.hourAverage = hourAverage;
		}
	}
}
