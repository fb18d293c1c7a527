/*
 * Deletes old files from the archive directory of each configured ABAP system. execute computes
 * one cutoff time, reads the configuration ids from the server options, and prunes each
 * configuration's archive directory, removing files whose last-modified time is before the cutoff.
 * Failures are logged per configuration and per file, so one unreadable location or undeletable
 * file does not stop the rest.
 */
package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.core.analysis.PeriodicMaintenanceJob;
import com.melnevo.core.analysis.trigger.MaintenanceTriggerBase;
import com.melnevo.core.option.OptionRegistryBase;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** Cleans up the archive of abap import files after some time period. */
@PeriodicMaintenanceJob(cronExpression = "0 0 * * *")
public class AbapZipArchiveCleanupTrigger extends MaintenanceTriggerBase {

    /**
     * Read once at class load by Integer.getInteger below; if the system property is absent or not
     * an integer, the period is 90 days.
     */
    private static final String ARCHIVING_PERIOD_SYSTEM_PROPERTY_NAME = "com.melnevo.abap.archivingPeriodInDays";

    // Delay in days after which the archived zip files should be deleted.
    private static final int MAX_AGE_IN_DAYS = Integer.getInteger(ARCHIVING_PERIOD_SYSTEM_PROPERTY_NAME, 90);

    @Override
    public void execute() throws StorageException {
        ServerOptionIndex serverOptionIndex = (ServerOptionIndex) indexLayer.openGlobalStorageSystem()
                .openGlobalIndex(ServerOptionIndex.class);
        // Cutoff in epoch milliseconds, comparable with File.lastModified; the current local
        // wall-clock time minus the period is read as a UTC instant, so with the default of 90 the
        // cutoff lies about 90 days back.
        long ageThreshold = LocalDateTime.now().minusDays(MAX_AGE_IN_DAYS).toInstant(ZoneOffset.UTC).toEpochMilli();
        // forEach cannot throw checked exceptions, which is why pruneArchiveForConfiguration
        // handles StorageException itself.
        getSapConfigurationIds(serverOptionIndex)
                .forEach(id -> pruneArchiveForConfiguration(id, ageThreshold, serverOptionIndex));
    }

    private static Stream<String> getSapConfigurationIds(ServerOptionIndex serverOptionIndex) throws StorageException {
        Set<String> sapOptions = ServerOptionRegistry
                .getServerMultiOptionAll("sap.abap.system", serverOptionIndex).keySet();
        // Keeps only the selector part of each option name, which is used as the configuration id.
        return sapOptions.stream()
                .map(name -> OptionRegistryBase.extractOptionNameAndSelector(name).getSecond());
    }

    private static void pruneArchiveForConfiguration(String configurationId, long ageThreshold,
            ServerOptionIndex serverOptionIndex) {
        try {
            CanonicalFile archiveDirectory = AbapRepositoryUtil.buildRepositoryLocation(configurationId,
                    "archive", serverOptionIndex);
            pruneArchive(archiveDirectory, ageThreshold);
        } catch (StorageException e) {
            LogManager.getLogger()
                    .error("Failed to get archive location for configuration " + configurationId, e);
        }
    }

    private static void pruneArchive(CanonicalFile archiveDirectory, long ageThreshold) {
        // Only files passing the age filter are listed for deletion; newer files are left in
        // place.
        for (File file : FileSystemUtils.listFilesRecursively(archiveDirectory, f -> f.lastModified() < ageThreshold)) {
            try {
                Files.delete(file.toPath());
            } catch (IOException e) {
                // A failed delete is logged and the loop goes on with the next file.
                LogManager.getLogger().warn("Error pruning ABAP archive: Can't delete " + file, e);
            }
        }
    }

}
