/*
 * The stored state of one profiler run: its id, process and configuration, last heartbeat,
 * shutdown flag, health and failure message. Every with-method returns a new copy with one aspect
 * changed. getStatus derives ONLINE, OFFLINE or SHUTDOWN from the flag and the heartbeat age.
 * makeNewlyRegistered creates the starting state with a random id.
 */
package com.melnevo.index.admin.profiler;

import java.io.Serializable;
import java.time.Duration;
import java.util.UUID;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.date.DurationUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass
public record RunningProfilerInfo(

		UUID id,

		ProfilerInfo profilerInfo,

		/** The UNIX timestamp in milliseconds at which the last heartbeat was received. */
		long lastHeartbeatTimestamp,

		/** Indicates if the profiler signaled shutdown itself via {@link #withShutdownNow()}. */
		boolean hasShutDown,

		/** The current health of the profiler. */
		EProfilerHealth health,

		/** If the health is {@link EProfilerHealth#CRITICAL}, contains the reasons for the bad health. */
		@Nullable String failureMessage
) implements Serializable {

	/**
	 * The time without a heartbeat after which a run that has not shut down is reported as
	 * OFFLINE.
	 */
	private static final Duration OFFLINE_THRESHOLD = Duration.ofSeconds(90);

	/**
	 * The shutdown flag is checked before heartbeat age, so a run that has shut down shows
	 * SHUTDOWN however old its last heartbeat is.
	 */
	public EProfilerStatus getStatus() {
		if (hasShutDown) {
			return EProfilerStatus.SHUTDOWN;
		} else if (DurationUtils.elapsed(OFFLINE_THRESHOLD, lastHeartbeatTimestamp)) {
			return EProfilerStatus.OFFLINE;
		} else {
			return EProfilerStatus.ONLINE;
		}
	}

	/**
	 * Stores the current time as the last heartbeat and sets hasShutDown to false, so a run that
	 * had shut down counts as not shut down again. Health and failure message are kept.
	 */
	public RunningProfilerInfo withHeartbeatNow() {
		return new RunningProfilerInfo(
				id,
				profilerInfo,
				DateTimeUtils.millisNow(),
				false,
				health,
				failureMessage
		);
	}

	/**
	 * The same instant is used for the process stop time and the last heartbeat, so the two always
	 * agree.
	 */
	public RunningProfilerInfo withShutdownNow() {
		long now = DateTimeUtils.millisNow();
		ProfilerInfo newProfilerInfo = new ProfilerInfo(
				profilerInfo.processInformation().withStoppedAt(now),
				profilerInfo.profilerConfiguration()
		);
		return new RunningProfilerInfo(
				id,
				newProfilerInfo,
				now,
				true,
				health,
				failureMessage
		);
	}

	/**
	 * Only the health changes. The failure message stays as it was, even when the new health is
	 * not CRITICAL.
	 */
	public RunningProfilerInfo withHealth(EProfilerHealth profilerHealth) {
		return new RunningProfilerInfo(
				id,
				profilerInfo,
				lastHeartbeatTimestamp,
				hasShutDown,
				profilerHealth,
				failureMessage
		);
	}

	/**
	 * A non-null message forces CRITICAL and replaces the old message. A null message keeps the
	 * current health and message.
	 */
	public RunningProfilerInfo withFailure(String failureMessage) {
		return new RunningProfilerInfo(
				id,
				profilerInfo,
				lastHeartbeatTimestamp,
				hasShutDown,
				failureMessage == null ? health : EProfilerHealth.CRITICAL,
				failureMessage == null ? this.failureMessage : failureMessage
		);
	}

	public RunningProfilerInfo withId(UUID id) {
		return new RunningProfilerInfo(id, profilerInfo, lastHeartbeatTimestamp, hasShutDown, health, failureMessage);
	}

	/**
	 * A new run starts with a random id, a heartbeat at the current time, OK health and no failure
	 * message.
	 */
	public static RunningProfilerInfo makeNewlyRegistered(
			ProcessInformation processInformation,
			ProfilerConfiguration profilerConfiguration
	) {
		UUID profilerId = UUID.randomUUID();
		return new RunningProfilerInfo(
				profilerId,
				new ProfilerInfo(
						processInformation,
						profilerConfiguration
				),
				DateTimeUtils.millisNow(),
				false,
				EProfilerHealth.OK,
				null
		);
	}

}
