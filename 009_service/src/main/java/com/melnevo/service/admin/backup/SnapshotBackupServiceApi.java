package com.melnevo.service.admin.backup;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * API for managing snapshot backups.
 */
public interface SnapshotBackupServiceApi {

    /**
     * Check if snapshot backups are supported by the current storage system.
     */
    @GET
    @RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
    @Operation(summary = "Reports if snapshot backups are supported", description = "Returns if snapshot backups are "
            + "supported by the storage system.", tags = "Backup")
    boolean isSnapshotBackupSupported();

    /**
     * Schedule a snapshot backup.
     *
     * @param target the backup target URI
     */
    @POST
    @Consumes("multipart/form-data")
    @RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
    @Operation(summary = "Starts a snapshot backup.", description = "Schedules a snapshot backup to the given target "
            + "URI.", tags = "Backup")
    Response triggerSnapshotBackup(@FormDataParam("target") String target) throws StorageException;

}
