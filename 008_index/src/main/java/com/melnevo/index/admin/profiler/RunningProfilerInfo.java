/*
 * Immutable record of a registered profiled process that tracks its id, profiler details, last
 * heartbeat, shutdown flag, health and failure message. Each "with" method returns a new copy with
 * one aspect changed. makeNewlyRegistered creates the first record, heartbeats refresh the
 * timestamp, and withShutdownNow marks the process stopped. getStatus derives SHUTDOWN, OFFLINE or
 * ONLINE from the flag and the heartbeat age.
 */
package com.melnevo.index.admin.profiler;

import java.io.Serializable;
import java.time.Duration;
import java.util.UUID;

import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.date.DurationUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * A currently running profiled instance.
 */
@IndexValueClass
public record RunningProfilerInfo(UUID id, ProfilerInfo profilerInfo, long lastHeartbeatTimestamp, boolean hasShutDown,
								  EProfilerHealth health,
								  @Nullable String failureMessage) implements Serializable {

	/**
	 * A record whose last heartbeat is older than this is reported as offline.
	 */
	private static final Duration OFFLINE_THRESHOLD = Duration.ofSeconds(90);

	public EProfilerStatus getStatus() {
		// Shutdown is checked first, so a shut-down record reports SHUTDOWN even when its
		// heartbeat is also stale.
		if (hasShutDown) {
			return EProfilerStatus.SHUTDOWN;
		}

		if (DurationUtils.hasElapsed(OFFLINE_THRESHOLD, lastHeartbeatTimestamp)) {
			return EProfilerStatus.OFFLINE;
		}

		return EProfilerStatus.ONLINE;
	}

	public RunningProfilerInfo withHeartbeatNow() {
		// A heartbeat also resets the shut-down flag to false, so a profiler that reports again
		// after shutdown counts as running.
		return new RunningProfilerInfo(id, profilerInfo, DateTimeUtils.millisNow(), false, health, failureMessage);
	}

	public RunningProfilerInfo withShutdownNow() {
		// One timestamp serves as both the process stop time and the final heartbeat, so the two
		// always agree.
		long now = DateTimeUtils.millisNow();
		ProfilerInfo newProfilerInfo = new ProfilerInfo(profilerInfo.processInformation().withStoppedAt(now),
				profilerInfo.profilerConfiguration());
		return new RunningProfilerInfo(id, newProfilerInfo, now, true, health, failureMessage);
	}

	public RunningProfilerInfo withHealth(EProfilerHealth profilerHealth) {
		return new RunningProfilerInfo(id, profilerInfo, lastHeartbeatTimestamp, hasShutDown, profilerHealth,
				failureMessage);
	}

	public RunningProfilerInfo withFailure(String failureMessage) {
		// A null message leaves health and the previous message unchanged. Any non-null message
		// replaces the stored one and forces health to CRITICAL.
		return new RunningProfilerInfo(id, profilerInfo, lastHeartbeatTimestamp, hasShutDown, failureMessage == null ? health :
				EProfilerHealth.CRITICAL, failureMessage == null ? this.failureMessage : failureMessage);
	}

	public RunningProfilerInfo withId(UUID id) {
		return new RunningProfilerInfo(id, profilerInfo, lastHeartbeatTimestamp, hasShutDown, health, failureMessage);
	}

	public static RunningProfilerInfo makeNewlyRegistered(ProcessInformation processInformation,
														  ProfilerConfiguration profilerConfiguration) {
		// The id is random, so registering the same process twice yields two distinct records.
		UUID profilerId = UUID.randomUUID();
		return new RunningProfilerInfo(profilerId,
				new ProfilerInfo(processInformation, profilerConfiguration), DateTimeUtils.millisNow(),
				false, EProfilerHealth.OK, null);
	}
}
