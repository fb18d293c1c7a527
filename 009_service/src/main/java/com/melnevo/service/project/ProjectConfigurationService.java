/*
 * Serves reading and editing of a project's stored configuration over REST, in the current format
 * and two older request formats. Legacy edit bodies are converted step by step through JSON round
 * trips into a current ProjectConfiguration and then run through editProjectWithConfiguration.
 * That method compares the new configuration with the stored one to decide whether a reanalysis is
 * needed, optionally validates, and either refreshes the project, refreshes and triggers
 * reanalysis, or applies nothing. Validation and trigger compilation failures become 400 responses
 * carrying a ValidationErrorResponseEntity. Legacy reads take the opposite path, down-converting
 * the current configuration.
 */
package com.melnevo.service.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.CodeScopeValidationViolation;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreator;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.CodeScope;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.migration.ProjectVersion44CodeScopeMigration;
import com.melnevo.index.migration.code_scopes.ProjectConfiguration71To98;
import com.melnevo.index.migration.v88_project_alias.V89ProjectConfigurationMigrated;
import com.melnevo.index.migration.v88_project_alias.V89ProjectConfigurationUnmigrated;
import com.melnevo.service.base.ApiBase;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** REST API for the project configuration */
@Path("api/projects/{project}/configuration")
public class ProjectConfigurationService extends ApiBase implements ProjectConfigurationServiceApi {

    /**
     * Resolves the public id to an internal id through the global project index, loads the stored
     * configuration and asserts it exists. It then returns the result of withPublicParentId, which
     * is given the same index.
     */
    @Override
    public ProjectConfiguration getProjectConfiguration(PublicProjectId projectId) throws StorageException {
        ProjectIndex projectIndex = getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class);
        ProjectConfiguration projectConfiguration =
                ProjectUtils.retrieveProjectConfig(projectIndex.resolveToInternalId(projectId), getIndexLayer());
        CCSMAssert.isNotNull(projectConfiguration);
        return projectConfiguration.withPublicParentId(projectIndex);
    }

    /**
     * Returns whether a reanalysis is required. When it is required and reAnalyseIfRequired is
     * false, nothing is applied and true is returned, so the caller must resend with the flag set
     * to have the change take effect.
     */
    @Override
    public boolean editProjectWithConfiguration(ProjectConfiguration projectConfiguration, boolean reAnalyseIfRequired,
                                                boolean skipProjectValidation)
            throws StorageException, BadRequestException {
        ProjectServiceUtils.validateIdentifiers(projectConfiguration);

        // Built once here and handed to getUpdateOrReAnalysisResult, which performs the actual
        // refresh.
        ProjectCreator projectCreator = new ProjectCreator(getIndexLayer(), getUser().getUsername(),
                ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION);
        // Starts as false so the TriggerCompilationException handler always has a value to report;
        // if projectReAnalysisRequired itself throws, it stays false.
        boolean reAnalysisRequired = false;

        try {
            // Computed before validation so that a 400 response caused by a validation failure can
            // still tell the client whether the change would need a reanalysis.
            reAnalysisRequired = projectReAnalysisRequired(projectConfiguration);
            if (!skipProjectValidation) {
                // The last argument is true only when an external storage backend is configured;
                // the same condition is passed when retrieving connectors.
                projectConfiguration.validate(getIndexLayer(), getUser().getUsername(),
                        projectConfiguration.getExternalStorageBackend() != null);
            }

            // The negated skip flag also becomes validateProject for the refresh and reanalysis
            // calls, so skipping validation here skips it downstream too.
            return getUpdateOrReAnalysisResult(projectConfiguration, projectCreator, reAnalysisRequired,
                    reAnalyseIfRequired, !skipProjectValidation);

        } catch (ProjectConfigurationException e) {
            // A non-null violations collection forces the reported flag to true, overriding the
            // comparison result, even if it was computed as false.
            Collection<CodeScopeValidationViolation> codeScopeValidationViolations = e.getCodeScopeViolations();
            if (codeScopeValidationViolations != null) {
                reAnalysisRequired = true;
            }
            throw new BadRequestException(
                    Response.status(Response.Status.BAD_REQUEST)
                            .entity(new ValidationErrorResponseEntity(reAnalysisRequired, e.getMessage(),
                                    codeScopeValidationViolations))
                            .build()
            );
        } catch (TriggerCompilationException e) {
            // Trigger compilation failures carry no code scope violations, so the entity's
            // violations field is null.
            throw new BadRequestException(
                    Response.status(Response.Status.BAD_REQUEST)
                            .entity(new ValidationErrorResponseEntity(reAnalysisRequired, e.getMessage(), null))
                            .build()
            );

        }
    }

    /**
     * Three outcomes. Not required: refresh with the third argument true. Required and agreed:
     * refresh with it false, then trigger reanalysis of the internal id. Required but not agreed:
     * no call at all. The returned value is always the reAnalysisRequired passed in, never the
     * outcome of these calls.
     */
    private boolean getUpdateOrReAnalysisResult(
            ProjectConfiguration projectConfiguration,
            ProjectCreator projectCreator,
            boolean reAnalysisRequired,
            boolean reAnalyzeIfRequired,
            boolean validateProject)
            throws StorageException, ProjectConfigurationException, TriggerCompilationException {
        if (!reAnalysisRequired) {
            projectCreator.refreshProject(projectConfiguration, validateProject, true, false, validateProject);
        } else if (reAnalyzeIfRequired) {
            projectCreator.refreshProject(projectConfiguration, validateProject, false, false, validateProject);
            ProjectServiceUtils.triggerReanalysis(projectConfiguration.getInternalId(), serviceInfo, validateProject);
        }
        return reAnalysisRequired;
    }

    /**
     * Checks whether changes in the new project configuration require a complete reanalysis or only a refresh.
     */
    private boolean projectReAnalysisRequired(ProjectConfiguration newProjectConfig) throws StorageException, ProjectConfigurationException {

        // Looks up the stored configuration by the new configuration's internal id; the assertion
        // makes an unknown project fail here rather than in the comparisons below.
        ProjectConfiguration oldProjectConfig =
                ProjectUtils.retrieveProjectConfig(newProjectConfig.getInternalId(), getIndexLayer());
        CCSMAssert.isNotNull(oldProjectConfig);

        // Checks run from cheapest to most expensive, and the first difference found returns true
        // without evaluating the rest.
        if (codeScopesRequireReanalysis(newProjectConfig.getCodeScopes(), oldProjectConfig.getCodeScopes())) {
            return true;
        }

        // Only the new configuration's parent id goes through withInternalParentId before
        // comparison; the stored value is compared as loaded.
        if (!Objects.equals(oldProjectConfig.getParentProjectId(),
                newProjectConfig.withInternalParentId(getIndexLayer()).getParentProjectId())) {
            return true;
        }

        if (!Objects.equals(oldProjectConfig.getExternalStorageProjectMappingId(),
                newProjectConfig.getExternalStorageProjectMappingId())) {
            return true;
        }

        if (!Objects.equals(oldProjectConfig.getBranchingConfiguration(), newProjectConfig.getBranchingConfiguration())) {
            return true;
        }

        if (!Objects.equals(oldProjectConfig.getExternalStorageBackend(), newProjectConfig.getExternalStorageBackend())) {
            return true;
        }

        // Connectors are only compared when every field check above found no difference; the
        // stored ones go through retrieveOldConnectors, which tolerates missing external accounts.
        List<ConnectorDescriptorBase> newConnectors = ProjectConfiguration
                .retrieveConnectors(getIndexLayer(), getUser().getUsername(), newProjectConfig, false,
                        newProjectConfig.getExternalStorageBackend() != null);
        List<ConnectorDescriptorBase> oldConnectors = retrieveOldConnectors(oldProjectConfig);
        return ProjectServiceUtils.connectorsRequireReAnalysis(newConnectors, oldConnectors);
    }

    /**
     * Comparison is positional, so reordering counts as a change. For example, old [A, B] and new
     * [B, A] differ at index 0 by name and return true; any change in count returns true before
     * the loop.
     */
    private boolean codeScopesRequireReanalysis(List<CodeScope> newCodeScopes, List<CodeScope> oldCodeScopes) {
        if (newCodeScopes.size() != oldCodeScopes.size()) {
            return true;
        }

        for (int i = 0; i < newCodeScopes.size(); i++) {
            boolean reanalysisRequiredForScope = codeScopeRequiresReanalysis(newCodeScopes.get(i), oldCodeScopes.get(i));
            if (reanalysisRequiredForScope) {
                return true;
            }
        }

        return false;
    }

    /**
     * Compares the name, then the analysis profile, then path includes, path excludes, content
     * includes and content excludes; each pattern pair counts as changed when
     * CollectionUtils.differenceSet of the new and old collection is non-empty.
     */
    private boolean codeScopeRequiresReanalysis(CodeScope newCodeScope, CodeScope oldCodeScope) {
        if (!newCodeScope.getName().equals(oldCodeScope.getName())) {
            return true;
        }

        if (analysisProfileRequiresReanalysis(newCodeScope, oldCodeScope)) {
            return true;
        }

        Collection<String> newPathIncludes = newCodeScope.getPathIncludes();
        Collection<String> oldPathIncludes = oldCodeScope.getPathIncludes();
        if (!CollectionUtils.differenceSet(newPathIncludes, oldPathIncludes).isEmpty()) {
            return true;
        }

        Collection<String> newPathExcludes = newCodeScope.getPathExcludes();
        Collection<String> oldPathExcludes = oldCodeScope.getPathExcludes();
        if (!CollectionUtils.differenceSet(newPathExcludes, oldPathExcludes).isEmpty()) {
            return true;
        }

        Collection<String> newContentIncludes = newCodeScope.getContentIncludes();
        Collection<String> oldContentIncludes = oldCodeScope.getContentIncludes();
        if (!CollectionUtils.differenceSet(newContentIncludes, oldContentIncludes).isEmpty()) {
            return true;
        }

        Collection<String> newContentExcludes = newCodeScope.getContentExcludes();
        Collection<String> oldContentExcludes = oldCodeScope.getContentExcludes();
        return !CollectionUtils.differenceSet(newContentExcludes, oldContentExcludes).isEmpty();
    }

    /**
     * The old profile name comes from the embedded profile when one is set, otherwise from the
     * profile field, but the new side is read only from getProfile. For example, an old embedded
     * profile named X against a new profile X yields false. A null new profile yields true, since
     * String.equals returns false for null.
     */
    private boolean analysisProfileRequiresReanalysis(CodeScope newCodeScope, CodeScope oldCodeScope) {
        String oldAnalysisProfileName;
        AnalysisProfile oldEmbeddedAnalysisProfile = oldCodeScope.getEmbeddedProfile();
        if (oldEmbeddedAnalysisProfile == null) {
            oldAnalysisProfileName = oldCodeScope.getProfile();
        } else {
            oldAnalysisProfileName = oldEmbeddedAnalysisProfile.getName();
        }
        CCSMAssert.isNotNull(oldAnalysisProfileName);
        return !oldAnalysisProfileName.equals(newCodeScope.getProfile());
    }

    private List<ConnectorDescriptorBase> retrieveOldConnectors(ProjectConfiguration oldProjectConfig)
            throws StorageException, ProjectConfigurationException {
        // Empty list is the fallback when the old connectors cannot be built because external
        // accounts are missing; the comparison then runs against no old connectors.
        List<ConnectorDescriptorBase> oldConnectors = Collections.emptyList();
        try {
            oldConnectors =
                    ProjectConfiguration.retrieveConnectors(getIndexLayer(), getUser().getUsername(),
                            oldProjectConfig, false, oldProjectConfig.getExternalStorageBackend() != null);
        } catch (ProjectConfigurationException e) {
            // Any other ProjectConfigurationException is rethrown, which
            // editProjectWithConfiguration turns into a 400 response.
            if (!e.getMessage().contains("External accounts not found: ")) {
                throw e;
            }
        }
        return oldConnectors;
    }

    @Override
    public ProjectConfiguration71To98 getProjectConfiguration71To98(PublicProjectId projectId) throws StorageException {
        ProjectConfiguration projectConfiguration = getProjectConfiguration(projectId);
        // Only the default code scope's profile name and embedded profile are carried into the
        // legacy object; other code scopes are not represented.
        ProjectConfiguration71To98 legacyProjectConfiguration = new ProjectConfiguration71To98(
                projectConfiguration.getName(),
                projectConfiguration.getInternalId(),
                projectConfiguration.getExternalStorageProjectMappingId(),
                projectConfiguration.getPublicIds(),
                projectConfiguration.getAnalysisProfileName(CodeScopeAware.DEFAULT_CODE_SCOPE),
                projectConfiguration.getExternalStorageBackend());
        legacyProjectConfiguration.setEmbeddedProfile(
                projectConfiguration.getEmbeddedProfile(CodeScopeAware.DEFAULT_CODE_SCOPE));
        return legacyProjectConfiguration;
    }

    @Override
    public boolean editProjectWithConfiguration71To98(ProjectConfiguration71To98 legacyProjectConfiguration,
                                                      boolean reAnalyzeIfRequired,
                                                      boolean skipProjectValidation)
            throws StorageException, BadRequestException {
        // Migrating first lets legacy edits share the same identifier checks, validation and
        // reanalysis decision as current-format edits.
        ProjectConfiguration projectConfiguration =
                migrateProjectConfigToMelnevo99(legacyProjectConfiguration);
        return editProjectWithConfiguration(projectConfiguration, reAnalyzeIfRequired, skipProjectValidation);
    }

    @Override
    public V89ProjectConfigurationUnmigrated getProjectConfigurationMelnevo56To70(PublicProjectId projectId,
                                                                                    boolean skipAliasResolution)
            throws StorageException {
        // Reuses the intermediate legacy read and converts it further by serializing to JSON and
        // deserializing as V89ProjectConfigurationMigrated, which is then wrapped.
        ProjectConfiguration71To98 projectConfiguration = getProjectConfiguration71To98(projectId);
        try {
            V89ProjectConfigurationMigrated migratedProjectConfiguration =
                    JsonUtils.deserializeFromJson(JsonUtils.serializeToJSON(projectConfiguration),
                            V89ProjectConfigurationMigrated.class);
            return new V89ProjectConfigurationUnmigrated(migratedProjectConfiguration);
        } catch (JsonSerializationException e) {
            // Conversion failures surface as 400 responses with the cause attached.
            throw new BadRequestException(
                    "There was a problem during conversion of the given project configuration to the legacy API format",
                    e);
        }
    }

    @Override
    public boolean editProjectWithConfigurationMelnevo56To70(V89ProjectConfigurationUnmigrated legacyProjectConfiguration,
                                                               boolean reAnalyseIfRequired, boolean skipProjectValidation)
            throws StorageException, BadRequestException {
        ProjectIndex projectIndex = getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class);

        // The legacy id is treated as a public id; when a project is found, the converted
        // configuration gets that project's internal id, otherwise it is built without one.
        Optional<ProjectInfo> existingProjectInfo =
                projectIndex.tryResolveProject(new PublicProjectId(legacyProjectConfiguration.id));

        V89ProjectConfigurationMigrated newProjectConfiguration =
                existingProjectInfo.map(projectInfo -> new V89ProjectConfigurationMigrated(legacyProjectConfiguration,
                                projectInfo.getInternalId()))
                        .orElseGet(() -> new V89ProjectConfigurationMigrated(legacyProjectConfiguration));

        try {
            // Converted to the intermediate format by a JSON round trip, and default branching is
            // set on it before it enters the same chain as intermediate edits, which then migrates
            // it once more into the current format.
            ProjectConfiguration71To98 projectConfiguration =
                    JsonUtils.deserializeFromJson(JsonUtils.serializeToJSON(newProjectConfiguration),
                            ProjectConfiguration71To98.class);
            projectConfiguration.setDefaultBranchingConfiguration();
            return editProjectWithConfiguration71To98(projectConfiguration, reAnalyseIfRequired, skipProjectValidation);
        } catch (JsonSerializationException e) {
            throw new BadRequestException(
                    "There was a problem during conversion of the given project configuration to the current API format",
                    e);
        }
    }

    /**
     * Migration works on the serialized JSON string: serialize, apply
     * ProjectVersion44CodeScopeMigration.migrate to the text, then deserialize as the current
     * type. JSON failures are rethrown as StorageException rather than as a 400 response, unlike
     * the other conversions.
     */
    private static @NonNull ProjectConfiguration migrateProjectConfigToMelnevo99(ProjectConfiguration71To98 projectConfiguration)
            throws StorageException {
        try {
            String projectConfigurationJson = JsonUtils.serializeToJSON(projectConfiguration);
            String migratedProjectConfigurationJson = ProjectVersion44CodeScopeMigration.migrate(projectConfigurationJson);
            return JsonUtils.deserializeFromJson(migratedProjectConfigurationJson, ProjectConfiguration.class);
        } catch (JsonSerializationException e) {
            throw new StorageException(e);
        }
    }

    /** The response entity for validation error of {@link ProjectConfiguration} */
    public static class ValidationErrorResponseEntity {

        /** The name of the JSON property {@link #parameterReAnalysisRequired} */
        private static final String PARAMETER_RE_ANALYSIS_REQUIRED_PROPERTY = "parameterReAnalysisRequired";

        /** The name of the JSON property {@link #message} */
        private static final String MESSAGE_PROPERTY = "message";

        /** The name of the JSON property {@link #codeScopeViolations} */
        private static final String CODE_SCOPE_VIOLATIONS_PROPERTY = "codeScopeViolations";

        /**
         * Whether the changes require a re-analyze of the project
         *
         * @see ProjectConfigurationService#projectReAnalysisRequired(ProjectConfiguration)
         */
        @JsonProperty(PARAMETER_RE_ANALYSIS_REQUIRED_PROPERTY)
        private final boolean parameterReAnalysisRequired;

        /** The message of the validation error */
        @JsonProperty(MESSAGE_PROPERTY)
        private final String message;

        /** The list of the code scope violations. This field is {@code null} if no violations were found */
        @JsonProperty(CODE_SCOPE_VIOLATIONS_PROPERTY)
        private final @Nullable Collection<CodeScopeValidationViolation> codeScopeViolations;

        /** The constructor for creating a {@link ValidationErrorResponseEntity} with the JSON creator */
        @JsonCreator
        public ValidationErrorResponseEntity(@JsonProperty(PARAMETER_RE_ANALYSIS_REQUIRED_PROPERTY)
                                             boolean parameterReAnalysisRequired,
                                             @JsonProperty(MESSAGE_PROPERTY) String message,
                                             @JsonProperty(CODE_SCOPE_VIOLATIONS_PROPERTY)
                                             @Nullable Collection<CodeScopeValidationViolation> codeScopeViolations) {
            // Values are stored as given; a null violations collection stays null, as produced for
            // trigger compilation failures and for validation failures without code scope
            // violations.
            this.parameterReAnalysisRequired = parameterReAnalysisRequired;
            this.message = message;
            this.codeScopeViolations = codeScopeViolations;
        }

    }
}
