package com.melnevo.service.admin.backup;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.backup.BackupStatusBase;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;

import java.util.Optional;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for services that return the status of a given backup.
 */
public abstract class BackupStatusServiceBase<T extends BackupStatusBase> extends ApiBase {

    /**
     * Backup ID for which is to be returned.
     */
    protected final String backupId;

    /**
     * Constructor.
     */
    protected BackupStatusServiceBase(String backupId) {
        this.backupId = backupId;
    }

    /**
     * Returns the backup summary for the backup with the given id.
     *
     * @return 404 if no summary for the given backup was found.
     */
    @GET
    @Path("status")
    @RequiresNoPermission(description = "The user needs to be able to configure projects. In addition the user needs "
            + "to have the permission to backup global data provided the backup contains any global data and the "
            + "permission to backup project data for all projects contained in the backup.")
    @PublicApi(since = EMelnevoVersion.VERSION_6_1_0)
    public T getBackupStatus() throws StorageException {
        // Checked first, so a caller without configure rights gets 403 even for unknown ids and
        // cannot tell which ids exist.
        if (!getPermissions().mayConfigureProjects()) {
            throw new ForbiddenException("User can't configure projects");
        }

        T summary = getStatusSummary(backupId);
        if (summary == null) {
            throw new NotFoundException("No summary found for backup: " + backupId);
        }

        // A single-project backup needs only BACKUP_DATA on that project; any other backup
        // requires general backup access.
        Optional<PublicProjectId> singleProjectId = summary.getSingleProjectId();
        if (singleProjectId.isPresent()) {
            getPermissions().checkProjectPermission(singleProjectId.get(), EProjectPermission.BACKUP_DATA);
        } else {
            getPermissions().checkBackupAccess();
        }

        return summary;
    }

    /**
     * Retrieves the status of a given backup from the respective index and returns it.
     *
     * @param key Backup ID
     */
    protected abstract T getStatusSummary(String key) throws StorageException;

}
