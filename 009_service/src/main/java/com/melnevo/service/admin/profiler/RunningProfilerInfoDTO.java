/*
 * Turns a stored running-profiler record into a serializable view for clients. The conversion
 * constructor lifts the configuration ID out of the nested profiler configuration and derives a
 * status from the shutdown flag and the heartbeat age. The status is computed once, when the DTO
 * is built, so it reflects the moment of conversion and does not change afterwards.
 */
package com.melnevo.service.admin.profiler;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.profiler.EProfilerHealth;
import com.melnevo.index.admin.profiler.EProfilerStatus;
import com.melnevo.index.admin.profiler.ProcessInformation;
import com.melnevo.index.admin.profiler.RunningProfilerInfo;

import java.io.Serializable;
import java.time.Duration;
import java.util.UUID;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.date.DurationUtils;

public record RunningProfilerInfoDTO(@JsonProperty("profilerId") UUID profilerId,
                                     @JsonProperty("processInformation") ProcessInformation processInformation,
                                     @JsonProperty("configurationId") String configurationId,
                                     @JsonProperty("lastHeartbeatTimestamp") long lastHeartbeatTimestamp,
                                     @JsonProperty("status") EProfilerStatus status,
                                     @JsonProperty("health") EProfilerHealth health,
                                     @JsonProperty("failureMessage") @Nullable String failureMessage)
        implements Serializable {

    /** Time without heartbeat after which a profiler counts as offline. */
    private static final Duration OFFLINE_THRESHOLD = Duration.ofSeconds(90);

    @JsonCreator
    public RunningProfilerInfoDTO {
    }

    /**
     * Copies id, process information, heartbeat timestamp, health and failure message straight
     * from the index value; only the status is computed.
     */
    public RunningProfilerInfoDTO(RunningProfilerInfo indexValue) {
        this(indexValue.id(), indexValue.profilerInfo().processInformation(),
                indexValue.profilerInfo().profilerConfiguration().configurationId(),
                indexValue.lastHeartbeatTimestamp(), getStatus(indexValue), indexValue.health(),
                indexValue.failureMessage());
    }

    /**
     * The order of the checks matters: a profiler that has shut down is reported as SHUTDOWN even
     * if its last heartbeat is also stale.
     */
    private static EProfilerStatus getStatus(RunningProfilerInfo indexValue) {
        if (indexValue.hasShutDown()) {
            return EProfilerStatus.SHUTDOWN;
        }
        // With the 90-second threshold, a profiler whose last heartbeat was 120 seconds ago is
        // OFFLINE, and one heard from 30 seconds ago is ONLINE.
        if (DurationUtils.elapsed(OFFLINE_THRESHOLD, indexValue.lastHeartbeatTimestamp())) {
            return EProfilerStatus.OFFLINE;
        }
        return EProfilerStatus.ONLINE;
    }
}
