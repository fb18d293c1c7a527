package com.melnevo.service.admin.profiler;

import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.admin.profiler.ProfilerConfiguration;
import com.melnevo.index.admin.profiler.ProfilerConfigurationIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * API related to profiler configurations
 */
@Path("api/profiler-configurations")
public class ProfilerConfigurationsService extends ApiBase {

    /**
     * Configuration IDs are limited to ASCII letters, digits, dot, underscore and hyphen, with at
     * least one character. They also serve as permission entity keys and path segments, so an ID
     * like "a/b" or an empty string is rejected on creation.
     */
    private static final Pattern ALLOWED_CONFIGURATION_ID_PATTERN = Pattern.compile("[a-zA-Z0-9._-]+");

    /**
     * Returns the profiler configuration associated with the given ID.
     *
     * @param configurationId the ID of the configuration.
     * @return the dto, containing the configuration.
     * @throws NotFoundException If no profiler configuration could be found for given ID.
     */
    @GET
    @RequiresBasicPermission(scope = EBasicPermissionScope.PROFILER_CONFIGURATIONS, permissions = EBasicPermission.VIEW, entityPathParameter = "configurationId")
    @Path("{configurationId}")
    @Operation(summary = "Get profiler configuration", description = "Retrieves the profiler configuration identified by given ID.", tags = { "Profilers" }, responses = {
            @ApiResponse(responseCode = "404", description = "No profiler config with given ID found.") })
    public ProfilerConfiguration getProfilerConfiguration(
            @Parameter(description = "ID of the profiler configuration to retrieve.") @PathParam("configurationId") String configurationId)
            throws StorageException,
            NotFoundException {
        // Access is already checked by the annotation against the path ID, so this only loads the
        // configuration. A missing ID is reported as 404 and not as a null body.
        ProfilerConfigurationIndex profilerConfigurationIndex = openGlobalIndex(ProfilerConfigurationIndex.class);
        ProfilerConfiguration profilerConfiguration = profilerConfigurationIndex
                .getProfilerConfiguration(configurationId);

        // The index returns null for unknown IDs. Update and delete call this method only to get
        // this 404 before they write anything.
        if (profilerConfiguration == null) {
            throw new NotFoundException(String.format("No profiler configuration with given ID '%s' found.",
                    configurationId));
        }
        return profilerConfiguration;
    }

    /**
     * Returns all available profiler configurations to the user that is logged in.
     *
     * @return list of all profiler configurations
     * @throws StorageException if the {@link ProfilerConfigurationIndex} global index could not be opened
     */
    @GET
    @Operation(summary = "Get all profiler configurations", description = "Retrieves all the defined profiler configurations", tags = {
            "Profilers" })
    @RequiresNoPermission(description = "No permissions needed, as the service will only return the profiler "
                                        + "configurations visible to current user.")
    public List<ProfilerConfiguration> getAllProfilerConfigurations() throws StorageException {
        ProfilerConfigurationIndex profilerConfigurationIndex = openGlobalIndex(ProfilerConfigurationIndex.class);
        List<ProfilerConfiguration> profilerConfigurations = profilerConfigurationIndex
                .getAllProfilerConfigurations();

        // The list is filtered per entry, which is why the endpoint needs no permission of its
        // own. Each caller sees only the configurations they hold VIEW on, so an empty list can
        // mean none exist or none are visible.
        profilerConfigurations.removeIf(
                profilerConfiguration -> !getPermissions().hasBasicPermission(
                        EBasicPermissionScope.PROFILER_CONFIGURATIONS, profilerConfiguration.configurationId(),
                        EBasicPermission.VIEW));

        return profilerConfigurations;
    }

    /**
     * Creates a new {@link ProfilerConfiguration} for profiler.
     *
     * @param configuration the configuration to store
     * @throws StorageException if the {@link ProfilerConfigurationIndex} global index could not be opened
     */
    @POST
    @RequiresGlobalPermission(EGlobalPermission.CREATE_PROFILER_CONFIGURATIONS)
    @Operation(summary = "Create profiler configuration", description = "Creates a new profiler configuration.", tags = {
            "Profilers" })
    public void createProfilerConfiguration(
            @RequestBody(required = true) ProfilerConfiguration configuration) throws StorageException {

        // throws 400 if the profiler config already exists.
        ProfilerConfigurationIndex profilerConfigurationIndex = openGlobalIndex(ProfilerConfigurationIndex.class);
        // The duplicate check runs before the pattern check. An existing ID is therefore reported
        // as a duplicate even if it would fail the pattern.
        if (profilerConfigurationIndex.getProfilerConfiguration(configuration.configurationId()) != null) {
            throw new BadRequestException("A profiler configuration with ID " + configuration.configurationId()
                    + " already exists.");
        }

        // matches() needs the whole ID to fit the pattern, so a valid prefix followed by a
        // disallowed character is still rejected.
        if (!ALLOWED_CONFIGURATION_ID_PATTERN.matcher(configuration.configurationId()).matches()) {
            throw new BadRequestException(
                    "Configuration " + configuration.configurationId() + " does not match allowed "
                            + ALLOWED_CONFIGURATION_ID_PATTERN.pattern() + ".");
        }

        // The configuration is stored before ownership is granted. If granting ownership fails,
        // the configuration exists but has no owner.
        profilerConfigurationIndex.storeProfilerConfiguration(configuration);
        // The creating user becomes owner of the new configuration.
        getPermissions().createPermissionModifier().makeCurrentUserOwner(EBasicPermissionScope.PROFILER_CONFIGURATIONS,
                configuration.configurationId());
    }

    /**
     * Updates a {@link ProfilerConfiguration} for profiler.
     *
     * @param configurationId the ID of the configuration.
     * @param configuration   the profiler configuration.
     * @throws StorageException if the {@link ProfilerConfigurationIndex} global index could not be opened
     */
    @PUT
    @RequiresBasicPermission(scope = EBasicPermissionScope.PROFILER_CONFIGURATIONS, permissions = EBasicPermission.EDIT, entityPathParameter = "configurationId")
    @Path("{configurationId}")
    @Operation(summary = "Update profiler configuration", description = "Updates an existing profiler configuration.", tags = {
            "Profilers" }, responses = {
            @ApiResponse(responseCode = "400", description = "Configuration ID in URL and profiler configuration object does differ."),
            @ApiResponse(responseCode = "404", description = "No profiler configuration with given ID found.") })
    public void updateProfilerConfiguration(
            @Parameter(description = "The ID of the dashboard to update.", required = true) @PathParam("configurationId") String configurationId,
            @RequestBody(required = true) ProfilerConfiguration configuration) throws StorageException {
        // The path ID is the one the EDIT permission was checked on. The body must carry the same
        // ID, or an edit right on one configuration could overwrite another.
        if (!configurationId.equals(configuration.configurationId())) {
            throw new BadRequestException("The ID must not be changed for a profiler configuration.");
        }

        // throws 404 if the profiler config does not exist.
        getProfilerConfiguration(configurationId);

        // storeProfilerConfiguration is also used by create; only the existence check above makes
        // this call an update rather than an insert.
        ProfilerConfigurationIndex profilerConfigurationIndex = openGlobalIndex(ProfilerConfigurationIndex.class);
        profilerConfigurationIndex.storeProfilerConfiguration(configuration);
    }

    /**
     * Deletes a {@link ProfilerConfiguration} for profiler.
     *
     * @param configurationId the ID of the configuration that should be deleted
     * @throws StorageException  if the {@link ProfilerConfigurationIndex} global index could not be opened
     * @throws NotFoundException If no profiler configuration could be found for given ID.
     */
    @DELETE
    @RequiresBasicPermission(scope = EBasicPermissionScope.PROFILER_CONFIGURATIONS, permissions = EBasicPermission.DELETE, entityPathParameter = "configurationId")
    @Path("{configurationId}")
    @Operation(summary = "Remove profiler configuration", description = "Removes the profiler configuration identified by given ID.", tags = {
            "Profilers" }, responses = @ApiResponse(responseCode = "404", description = "No dashboard with given name found."))
    public void deleteProfilerConfiguration(
            @Parameter(description = "ID of the dashboard to retrieve.") @PathParam("configurationId") String configurationId)
            throws StorageException {
        // throws 404 if the profiler config does not exist.
        getProfilerConfiguration(configurationId);

        // The configuration is removed first, and then its role assignments. This way no
        // permissions remain for an ID that someone could create again later.
        ProfilerConfigurationIndex profilerConfigurationIndex = openGlobalIndex(ProfilerConfigurationIndex.class);
        profilerConfigurationIndex.removeProfilerConfiguration(configurationId);

        getPermissions().createPermissionModifier()
                .removeBasicRoleInstanceAssignments(EBasicPermissionScope.PROFILER_CONFIGURATIONS,
                        configurationId);
    }

}
