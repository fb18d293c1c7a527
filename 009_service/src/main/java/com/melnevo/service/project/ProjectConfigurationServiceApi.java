package com.melnevo.service.project;

import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.migration.code_scopes.ProjectConfiguration71To98;
import com.melnevo.index.migration.v88_project_alias.V89ProjectConfigurationUnmigrated;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/** REST API for the project configuration */
public interface ProjectConfigurationServiceApi {

    /** Returns the project configuration that is used for the analysis of a specific project. */
    @GET
    @PublicApi(since = EMelnevoVersion.VERSION_9_9_0)
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Operation(summary = "Get project configuration", description = "Returns the configuration used for creation of " +
            "the " +
            "project in the path parameter.", tags = "Project")
    ProjectConfiguration getProjectConfiguration(@PathParam("project") PublicProjectId projectId)
            throws StorageException;


    /**
     * Editing the project with the project configuration provided in the parameter
     *
     * @see ProjectConfigurationService#projectReAnalysisRequired(ProjectConfiguration)
     */
    @PUT
    @PublicApi(since = EMelnevoVersion.VERSION_9_9_0)
    @RequiresProjectPermission(EProjectPermission.EDIT)
    @Operation(summary = "Edit project", description = "Edits project based on provided project configuration.",
            responses = {@ApiResponse(responseCode = "400", description = "Project validation error occurred.",
                    content = {@Content(mediaType = "application/json",
                            schema = @Schema(implementation = ProjectConfigurationService.ValidationErrorResponseEntity.class))})},
            tags = "Project")
    boolean editProjectWithConfiguration(@RequestBody ProjectConfiguration projectConfiguration,
                                         @Parameter(description = "Parameter for controlling whether to perform " +
                                                 "a re-analyze of the project if required when changing the project" +
                                                 " configuration. Certain connector parameter " +
                                                 " changes require the project to be re-analyzed for consistency " +
                                                 "reasons. This flag indicates that the user agreed for a " +
                                                 "re-analysis.")
                                         @QueryParam("reanalyze-if-required") boolean reAnalyseIfRequired,
                                         @Parameter(description = "Indicates whether to skip validation of the " +
                                                 "project. Can be used to force project creation despite validation" +
                                                 " errors.") @QueryParam("skip-project-validation") boolean skipProjectValidation)
            throws StorageException, BadRequestException;

    /**
     * This endpoint is a legacy endpoint that returned the project configurations using the API format used before Melnevo 9.9.0.
     * We model that here using {@link ProjectConfiguration71To98}.
     *
     * @see ProjectVersion44CodeScopeMigration for the code scope migration
     */
    @GET
    @PublicApi(since = EMelnevoVersion.VERSION_7_1_0, deprecatedSince = EMelnevoVersion.VERSION_9_9_0)
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Operation(summary = "Get project configuration", description = "Returns the configuration used for creation of " +
            "the " +
            "project in the path parameter.", tags = "Project")
    ProjectConfiguration71To98 getProjectConfiguration71To98(@PathParam("project") PublicProjectId projectId)
            throws StorageException;

    /**
     * This endpoint is a legacy endpoint that accepted the project configurations using the API format used before Melnevo 9.9.0.
     * We model that here using {@link ProjectConfiguration71To98}.
     *
     * @see ProjectVersion44CodeScopeMigration for the code scope migration
     */
    @PUT
    @PublicApi(since = EMelnevoVersion.VERSION_7_1_0, deprecatedSince = EMelnevoVersion.VERSION_9_9_0)
    @RequiresProjectPermission(EProjectPermission.EDIT)
    @Operation(summary = "Edit project", description = "Edits project based on provided project configuration.",
            responses = {@ApiResponse(responseCode = "400", description = "Project validation error occurred.",
                    content = {@Content(mediaType = "application/json",
                            schema = @Schema(implementation = ProjectConfigurationService.ValidationErrorResponseEntity.class))})},
            tags = "Project")
    boolean editProjectWithConfiguration71To98(@RequestBody ProjectConfiguration71To98 legacyProjectConfiguration,
                                               @Parameter(description = "Parameter for controlling whether to perform " +
                                                       "a re-analyze of the project if required when changing the project" +
                                                       " configuration. Certain connector parameter " +
                                                       " changes require the project to be re-analyzed for consistency " +
                                                       "reasons. This flag indicates that the user agreed for a " +
                                                       "re-analysis.")
                                               @QueryParam("reanalyze-if-required") boolean reAnalyseIfRequired,
                                               @Parameter(description = "Indicates whether to skip validation of the " +
                                                       "project. Can be used to force project creation despite validation" +
                                                       " errors.") @QueryParam("skip-project-validation") boolean skipProjectValidation)
            throws StorageException, BadRequestException;

    /**
     * This endpoint is a legacy endpoint that returned the project configurations using the API format used before Melnevo 7.1.0.
     *
     * @see V89ProjectConfigurationUnmigrated for format changes of the project configuration
     */
    @GET
    @PublicApi(since = EMelnevoVersion.VERSION_5_6_0, deprecatedSince =
            EMelnevoVersion.VERSION_7_1_0)
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Operation(summary = "Get project configuration", description = "Returns the configuration used for creation of " +
            "the " +
            "project in the path parameter.", tags = "Project")
    V89ProjectConfigurationUnmigrated getProjectConfigurationMelnevo56To70(
            @PathParam("project") PublicProjectId projectId,
            @Parameter(description = "Allows to skip resolution of project alias in case project id is directly " +
                    "provided") @QueryParam("skip-alias-resolution") boolean skipAliasResolution)
            throws StorageException;

    /**
     * This endpoint is a legacy endpoint that accepted the project configurations using the API format used before Melnevo 7.1.0.
     *
     * @see #getProjectConfigurationMelnevo56To70(PublicProjectId, boolean)
     * @see V89ProjectConfigurationUnmigrated for format changes of the project configuration
     */
    @PUT
    @PublicApi(since = EMelnevoVersion.VERSION_5_6_0, deprecatedSince = EMelnevoVersion.VERSION_7_1_0)
    @RequiresProjectPermission(EProjectPermission.EDIT)
    @Operation(summary = "Edit project", description = "Edits project based on provided project configuration.",
            responses = {@ApiResponse(responseCode = "400", description = "Project validation error occurred.",
                    content = {@Content(mediaType = "application/json",
                            schema = @Schema(implementation = ProjectConfigurationService.ValidationErrorResponseEntity.class))})},
            tags = "Project")
    boolean editProjectWithConfigurationMelnevo56To70(
            @RequestBody V89ProjectConfigurationUnmigrated legacyProjectConfiguration,
            @Parameter(description = "Parameter for controlling whether to perform " +
                    "a re-analyze of the project if required when changing the project" +
                    " configuration. Certain connector parameter " +
                    " changes require the project to be re-analyzed for consistency " +
                    "reasons. This flag indicates that the user agreed for a " +
                    "re-analysis.") @QueryParam("reanalyze-if-required") boolean reAnalyseIfRequired,
            @Parameter(description = "Indicates whether to skip validation of the " +
                    "project. Can be used to force project creation despite validation" +
                    " errors.") @QueryParam("skip-project-validation") boolean skipProjectValidation)
            throws StorageException, BadRequestException;
}
