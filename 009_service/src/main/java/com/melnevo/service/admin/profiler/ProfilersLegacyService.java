package com.melnevo.service.admin.profiler;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.index.admin.profiler.ProcessInformation;
import com.melnevo.index.admin.profiler.ProfilerConfiguration;
import com.melnevo.index.admin.profiler.ProfilerInfo;
import com.melnevo.index.admin.profiler.ProfilerRegistration;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import java.util.List;
import java.util.UUID;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Legacy API related to profilers
 */
@Deprecated
@Path("api/running-profilers")
public class ProfilersLegacyService extends ApiBase {

    /**
     * Injected so this deprecated API can hand calls to the current services, which then run their
     * own logic and checks.
     */
    @Context
    private ResourceContext resourceContext;

    /**
     * Returns the profiler configuration associated with the given ID.
     *
     * @param configurationId the ID of the configuration.
     * @return the dto, containing the configuration.
     * @throws jakarta.ws.rs.NotFoundException If no profiler configuration could be found for given ID.
     */
    @GET
    @RequiresNoPermission(description = "No permissions needed, as the service will only return the profiler "
            + "infos that use a profiler configuration that is visible to the current user.")
    @PublicApi(since = EMelnevoVersion.VERSION_9_4_0, deprecatedSince = EMelnevoVersion.VERSION_2024_8_0)
    @Operation(summary = "Get profiler configuration", description = "Retrieves the profiler configuration identified by given ID.", tags = {
            "Profilers" }, responses = {
            @ApiResponse(responseCode = "404", description = "No profiler config with given ID found.") })
    public ProfilerConfiguration getProfilerConfiguration(
            @Parameter(description = "ID of the profiler configuration to retrieve.") @QueryParam("configuration-id") String configurationId)
            throws StorageException {
        // The method is annotated as needing no permission, so VIEW on the queried configuration
        // is checked here by hand. The target method's own annotation is not evaluated when it is
        // called directly.
        getPermissions().checkBasicPermission(EBasicPermissionScope.PROFILER_CONFIGURATIONS, configurationId,
                EBasicPermission.VIEW);
        // getResource returns a container-managed instance, so ApiBase state such as permissions
        // is available to the delegate.
        return resourceContext.getResource(ProfilerConfigurationsService.class)
                .getProfilerConfiguration(configurationId);
    }

    /**
     * Add more logs to the profiler that is identified by the ID
     *
     * @param profilerId the ID of the profiler
     * @param entries    the new log entries to push to the existing logs that are stored
     * @throws StorageException If the profiler Index does not exist
     */
    @POST
    @Operation(summary = "Push more logs of a running profiler", description = "Push more logs of a running profiler", tags = {
            "Profilers" })
    @RequiresNoPermission(description = "No permissions needed, as the service will only return the profiler "
            + "infos that use a profiler configuration that is visible to the current user.")
    @PublicApi(since = EMelnevoVersion.VERSION_9_4_0, deprecatedSince = EMelnevoVersion.VERSION_2024_8_0)
    @Path("{profilerId}/logs")
    public void postProfilerLog(@PathParam("profilerId") UUID profilerId, @RequestBody List<ProfilerLogEntry> entries)
            throws StorageException {
        // The delegate decides how the entries are stored and what access is required; this
        // endpoint adds no check.
        resourceContext.getResource(RunningProfilersService.class).postProfilerLog(profilerId, entries);
    }

    /**
     * Registers a profiler to Melnevo and returns the profiler configuration it should be started with.
     *
     * @param configurationId    the ID of the profiler configuration to use
     * @param processInformation information about the profiled process
     * @return the registration of the profiler
     * @throws StorageException if the profiler data could not be accessed
     */
    @POST
    @PublicApi(since = EMelnevoVersion.VERSION_9_4_0, deprecatedSince = EMelnevoVersion.VERSION_2024_8_0)
    @RequiresBasicPermission(scope = EBasicPermissionScope.PROFILER_CONFIGURATIONS, permissions = EBasicPermission.VIEW, entityQueryParameter = "configuration-id")
    @Operation(summary = "Registers a profiler instance", description = "Registers a profiler to Melnevo and returns the profiler "
            + "configuration it should be started with.", tags = { "Profilers" })
    public ProfilerRegistration registerProfiler(@Parameter(description = "The ID of the profiler configuration to " +
            "retrieve.", required = true) @QueryParam("configuration-id") String configurationId,
                                                 @RequestBody(required = true) ProcessInformation processInformation)
            throws StorageException {
        // VIEW on the configuration-id query parameter is checked by the annotation before this
        // point is reached.
        return resourceContext.getResource(RunningProfilersService.class).registerProfiler(configurationId,
                processInformation);
    }

    /**
     * Update the profiler information and set the last heartbeat timestamp to the current timestamp.
     *
     * @param profilerId  the id of the registered profiler
     * @param profilerInfo the profiler info to set
     * @throws StorageException if the profiler data could not be accessed
     */
    @PUT
    @Path("{profilerId}")
    @PublicApi(since = EMelnevoVersion.VERSION_9_4_0, deprecatedSince = EMelnevoVersion.VERSION_2024_8_0)
    @RequiresNoPermission(description = "The user needs to have VIEW permissions on the configuration this " +
            "profiler is using.")
    @Operation(summary = "Profiler heartbeat", description = "Updates the profiler infos and sets the profiler to " +
            "still alive.", tags = { "Profilers" })
    public void receiveHeartbeat(@Parameter(description = "The ID of the profiler to update.",
            required = true) @PathParam("profilerId") UUID profilerId,
                                 @RequestBody(required = true) ProfilerInfo profilerInfo)
            throws StorageException {
        // The permission text describes a check that the delegate has to perform, since this
        // method itself checks nothing.
        resourceContext.getResource(RunningProfilersService.class).receiveHeartbeat(profilerId, profilerInfo);
    }

    /**
     * Deletes the profiler information for the profiler identified by {@code profilerId}.
     */
    @DELETE
    @Path("{profilerId}")
    @PublicApi(since = EMelnevoVersion.VERSION_9_4_0, deprecatedSince = EMelnevoVersion.VERSION_2024_8_0)
    @RequiresNoPermission(description = "The user needs to have VIEW permissions on the configuration this " +
            "profiler is using.")
    @Operation(summary = "Unregister profiler", description = "Removes the profiler identified by given ID.", tags = {
            "Profilers" })
    public void unregisterProfiler(
            @Parameter(description = "The ID of the profiler to unregister.") @PathParam("profilerId") UUID profilerId)
            throws StorageException {
        // Same as the heartbeat: unregistering relies entirely on the delegate's handling of the
        // profiler ID.
        resourceContext.getResource(RunningProfilersService.class).unregisterProfiler(profilerId);
    }

}
