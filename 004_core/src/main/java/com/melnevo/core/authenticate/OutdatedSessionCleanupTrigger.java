package com.melnevo.core.authenticate;

import com.melnevo.core.analysis.PeriodicMaintenanceJob;
import com.melnevo.core.analysis.trigger.MaintenanceTriggerBase;

import java.time.Duration;
import java.time.Instant;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;

/** Deletes outdated (24 hours past session timeout) sessions. */
@PeriodicMaintenanceJob(cronExpression = "0 * * * *")
public class OutdatedSessionCleanupTrigger extends MaintenanceTriggerBase {

    /** Allow grace period so that the session would still be recognized as active */
    @Override
    public void execute() throws StorageException {
        // Sessions are deleted only once their timeout is more than a day in the past, and the job
        // runs hourly, so a session lingers at most about 25 hours past its timeout.
        Instant gracePeriod = DateTimeUtils.now().minus(Duration.ofDays(1));
        indexLayer.openGlobalIndex(SessionIndex.class).cleanupSessionsTimedOutBefore(gracePeriod);
    }
}
