package com.melnevo.core.analysis.configuration.index.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.ConnectorChangeSet;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.ICommitTreeConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.IConnectorEnum;
import com.melnevo.core.analysis.configuration.model.connectors.IIssueCreatingIssueTrackerConnectorDescriptor;
import com.melnevo.core.concurrency.WrappedExecutorServiceProducer;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.utils.ServiceUtils;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.SequencedSet;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.ExternalStorageProjectMappingId;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Configuration of a project.
 */
@NullMarked
@IndexValueClass
public class ProjectConfiguration implements MetaIndex.IMetaIndexEntry {
    /** SUID */
    private static final long serialVersionUID = 1L;

    /** Name of field for use in {@link ProjectConfiguration}. */
    public static final String INTERNAL_ID_PROPERTY = "internalId";

    /** Name of field for use in {@link ProjectConfiguration}. */
    public static final String CODE_SCOPES_PROPERTY = "codeScopes";

    public static final String CONNECTORS_PROPERTY = "connectors";

    /**
     * Upper bound on connector validations running at once. The pool is static, so it is shared by
     * all projects being validated concurrently.
     */
    private static final int PARALLEL_CONNECTOR_VALIDATIONS_NUMBER = 10;
    /** The project's name. */
    @JsonProperty
    private String name;

    /**
     * The project's internal ID. This should only be null for when the
     * ProjectConfigurations are only send to the frontend. For projects that are stored on disk, the internal ID must
     * be set.
     */
    @JsonProperty
    private @Nullable InternalProjectId internalId;

    /** The project's external storage project mapping ID. */
    @JsonProperty
    private final @Nullable ExternalStorageProjectMappingId externalStorageProjectMappingId;

    /**
     * The public IDs of this project. The first one is the primary ID used by the UI, API and user. Other IDs can be
     * provided, e.g. to keep the timeline of an old project when creating a new project as a successor.
     */
    @JsonProperty
    private List<PublicProjectId> publicIds;

    /** ID of the parent project. */
    @JsonProperty
    private @Nullable IProjectId parentProjectId;

    /** A human-readable description. */
    @JsonProperty
    private @Nullable String description;

    /** A map of project properties \ (Name) --> (Value). */
    @JsonProperty
    private Map<String, String> properties = new LinkedHashMap<>();

    /** The code scopes for this project. */
    @JsonProperty
    private List<CodeScope> codeScopes;

    /** The metric threshold configuration. */
    @JsonProperty
    private @Nullable MetricThresholdConfiguration metricThresholdConfiguration;

    /** The branching configuration for the project. */
    @JsonProperty
    private @Nullable ProjectBranchingConfiguration branchingConfiguration;

    /**
     * The storage backend to use for updates to this project.
     */
    @JsonProperty
    private @Nullable String externalStorageBackend;

    /** A list of connectors. */
    @JsonProperty
    private final List<ConnectorConfiguration> connectors = new ArrayList<>();

    /**
     * The preselected UI branch of this project. May be <code>null</code>.
     */
    @JsonProperty
    private @Nullable String preselectedUIBranch;

    /** Getter */
    public @Nullable String getPreselectedUIBranch() {
        return preselectedUIBranch;
    }

    /** The IDs of all review agents that are assigned to this project. */
    @JsonProperty
    private Set<String> reviewAgentIds = new LinkedHashSet<>();

    /** ExecutorService for Connector validation. */
    private static final ExecutorService EXECUTOR_SERVICE = WrappedExecutorServiceProducer.newFixedThreadPool(
            PARALLEL_CONNECTOR_VALIDATIONS_NUMBER);

    /**
     * Creates a project configuration. Missing internal and external storage mapping IDs are generated.
     */
    @JsonCreator
    public ProjectConfiguration(@JsonProperty String name, @JsonProperty @Nullable InternalProjectId internalId,
                                       @JsonProperty @Nullable ExternalStorageProjectMappingId externalStorageProjectMappingId,
                                       @JsonProperty List<PublicProjectId> publicIds,
                                       @JsonProperty @Nullable List<CodeScope> codeScopes, @JsonProperty @Nullable String externalStorageBackend) {
        this.name = name;
        // Missing IDs (e.g. absent in incoming JSON) are replaced by freshly created ones, so
        // after construction both IDs are non-null.
        this.internalId = Objects.requireNonNullElseGet(internalId, InternalProjectId::create);
        this.externalStorageProjectMappingId = Objects.requireNonNullElseGet(externalStorageProjectMappingId,
                ExternalStorageProjectMappingId::create);
        // Fails with an IllegalStateException for a null or empty list. This keeps the non-empty
        // rule that getPrimaryPublicId relies on.
        throwIfNullOrEmpty(publicIds);
        this.publicIds = publicIds;
        // A null list of code scopes becomes an empty list, so callers never see null.
        this.codeScopes = CollectionUtils.emptyIfNull(codeScopes);
        this.externalStorageBackend = externalStorageBackend;
    }

    /**
     * Creates a project configuration with a single catch-all code scope using the given legacy profile.
     */
    @VisibleForTesting
    public ProjectConfiguration(String name, PublicProjectId publicId, @Nullable String profile) {
        this.name = name;
        this.internalId = InternalProjectId.create();
        this.externalStorageProjectMappingId = ExternalStorageProjectMappingId.create();
        this.externalStorageBackend = null;

        this.codeScopes = List.of(CodeScope.createCatchAllCodeScope(profile));
        this.publicIds = List.of(publicId);
    }

    /** Initializes the review agent IDs if they are missing in the serialized data. */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Streams written without the reviewAgentIds field leave it null, so it is reset to an
        // empty set to keep it non-null.
        in.defaultReadObject();
        if (reviewAgentIds == null) {
            reviewAgentIds = new LinkedHashSet<>();
        }
    }

    /** Returns the name of the project. */
    public String getName() {
        return name;
    }

    /** Sets the name of the project. */
    public void setName(String name) {
        this.name = name;
    }

    /** Sets preselected UI branch of this project. */
    @TestOnly
    public void setPreselectedUIBranch(String preselectedUIBranch) {
        this.preselectedUIBranch = preselectedUIBranch;
    }

    /**
     * Returns the public IDs of the project. For now, only returns the public name (not the {@link #internalId
     * internal} one).
     */
    public UnmodifiableList<PublicProjectId> getPublicIds() {
        return CollectionUtils.asUnmodifiable(publicIds);
    }

    /** Get the primary public ID (there can be multiple public IDs of a project). */
    public PublicProjectId getPrimaryPublicId() {
        // Never throws for an empty list, because both the constructors and setPublicIds reject
        // empty lists.
        return publicIds.getFirst();
    }

    /** Sets public IDs of the project. */
    public void setPublicIds(List<PublicProjectId> publicIds) {
        throwIfNullOrEmpty(publicIds);
        this.publicIds = publicIds;
    }

    private static void throwIfNullOrEmpty(@Nullable List<PublicProjectId> publicIds) {
        // checkState throws IllegalStateException, not IllegalArgumentException.
        Preconditions.checkState(!CollectionUtils.isNullOrEmpty(publicIds),
                "At least one public ID needs to be provided.");
    }

    /** Returns the ID of the parent project, if there is one for this project. */
    public @Nullable IProjectId getParentProjectId() {
        return parentProjectId;
    }

    /** Returns the external storage project mapping ID. */
    public ExternalStorageProjectMappingId getExternalStorageProjectMappingId() {
        CCSMAssert.isNotNull(externalStorageProjectMappingId,
                "External storage project mapping ID was not initialized!");
        return externalStorageProjectMappingId;
    }

    /** Returns a human-readable description. */
    public @Nullable String getDescription() {
        return description;
    }

    /** A human-readable description. */
    public void setDescription(@Nullable String description) {
        this.description = description;
    }

    /** Returns the map of project properties (Name) -> (Value). */
    public Map<String, String> getProperties() {
        return properties;
    }

    /** A map of project properties \ (Name) --> (Value). */
    public void setProperties(Map<String, String> properties) {
        this.properties = Objects.requireNonNull(properties, "Properties cannot be null");
    }

    /** Returns the internal project ID. */
    public InternalProjectId getInternalId() {
        // Throws a NullPointerException if the ID is null. The JSON constructor fills it in, so
        // only directly assigned nulls can reach this.
        return Objects.requireNonNull(internalId, "Internal project ID should only be nullable for frontend.");
    }

    /** Returns the name of the analysis profile to be used. */
    public @Nullable String getAnalysisProfileName(CodeScopeName codeScopeName) {
        return getCodeScopeByName(codeScopeName).getProfile();
    }

    /** Sets the name of the analysis profile to be used. */
    public void setAnalysisProfileName(@Nullable String profile, CodeScopeName codeScopeName) {
        CodeScope scope = getCodeScopeByName(codeScopeName);
        // Every code scope must keep either a profile name or an embedded profile. Clearing the
        // name is only allowed once an embedded profile is in place.
        if (profile == null) {
            // one of the two has to be non-null
            CCSMAssert.isNotNull(scope.getEmbeddedProfile());
        }

        scope.setProfile(profile);
    }

    /**
     * Returns the analysis profile embedded in the code scope configuration. This must only be called for the default
     * code scope.
     */
    @Deprecated
    public @Nullable AnalysisProfile getEmbeddedDefaultProfile() {
        return getEmbeddedProfile(CodeScopeAware.DEFAULT_CODE_SCOPE);
    }

    /** Returns the analysis profile embedded in the code scope configuration. */
    public @Nullable AnalysisProfile getEmbeddedProfile(CodeScopeName codeScopeName) {
        return getCodeScopeByName(codeScopeName).getEmbeddedProfile();
    }

    /** Sets an analysis profile to be embedded in the code scope configuration. */
    @Deprecated
    public void setEmbeddedDefaultProfile(@Nullable AnalysisProfile embeddedProfile) {
        setEmbeddedProfile(embeddedProfile, CodeScopeAware.DEFAULT_CODE_SCOPE);
    }

    public void setEmbeddedProfile(@Nullable AnalysisProfile embeddedProfile, CodeScopeName codeScopeName) {
        getCodeScopeByName(codeScopeName).setEmbeddedProfile(embeddedProfile);
    }

    public List<CodeScope> getCodeScopes() {
        return codeScopes;
    }

    public SequencedSet<CodeScopeName> getCodeScopeNames() {
        // The LinkedHashSet keeps the order of the code scopes and drops duplicate names.
        return codeScopes.stream().map(CodeScope::getName).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private CodeScope getCodeScopeByName(CodeScopeName codeScopeName) {
        CodeScope detectedCodeScope = getCodeScope(codeScopeName);
        // An unknown scope name fails this assertion instead of returning null.
        CCSMAssert.isNotNull(detectedCodeScope, "expected code scope '%s' to not be null".formatted(codeScopeName));
        return detectedCodeScope;
    }

    private @Nullable CodeScope getCodeScope(CodeScopeName codeScopeName) {
        // If several scopes share a name, the first one in list order wins.
        return codeScopes.stream().filter(scope -> scope.getName().equals(codeScopeName)).findFirst().orElse(null);
    }

    /** Returns the (immutable) list of connector configurations. */
    public UnmodifiableList<ConnectorConfiguration> getConnectors() {
        return CollectionUtils.asUnmodifiable(connectors);
    }

    private Stream<ConnectorConfiguration> streamConnectors() {
        return connectors.stream();
    }

    public <E extends Exception> IStreamWithException<ConnectorConfiguration, E> streamConnectorsWithException(
            Class<E> exceptionClass) {
        return IStreamWithException.wrap(streamConnectors()).withException(exceptionClass);
    }

    /** Returns the (immutable) list of connector configurations for one type. */
    public List<ConnectorConfiguration> getConnectorsByType(IConnectorEnum<?> connectorType) {
        return CollectionUtils.filter(getConnectors(),
                config -> config.getType().equals(connectorType.getReadableName()));
    }

    /** Returns the (immutable) list of connector configurations whose type has the given (readable) name. */
    public List<ConnectorConfiguration> getConnectorsByName(String connectorName) {
        return CollectionUtils.filter(getConnectors(), config -> config.getType().equals(connectorName));
    }

    /** Returns the (immutable) list of connector configurations that have names contained in the given set. */
    public List<ConnectorConfiguration> getConnectorsByNames(Set<String> connectorNames) {
        return CollectionUtils.filter(getConnectors(), config -> connectorNames.contains(config.getType()));
    }

    /** Returns the connector configuration with the given identifier. */
    public ConnectorConfiguration getConnectorByIdentifier(String identifier) {
        // getOnlyElement throws when no connector, or more than one connector, has this
        // identifier.
        return Iterables.getOnlyElement(CollectionUtils.filter(getConnectors(),
                config -> config.getIdentifier().equals(identifier)));
    }

    /** Returns a map of all connector configurations by their identifiers. */
    public Map<String, ConnectorConfiguration> getAllConnectorsByIdentifier() {
        Map<String, ConnectorConfiguration> connectorsByIdentifier = new HashMap<>();
        for (ConnectorConfiguration connector : getConnectors()) {
            // Connectors whose identifier option is unset are left out. If two connectors share an
            // identifier, the later one in the list replaces the earlier one.
            String identifier = connector.getOptionValue(connector.getIdentifierOptionName());
            if (identifier != null) {
                connectorsByIdentifier.put(identifier, connector);
            }
        }
        return connectorsByIdentifier;
    }

    /** Adds a connector configuration. */
    public void addConnector(ConnectorConfiguration configuration) {
        connectors.add(configuration);
    }

    /**
     * Sets a metric threshold configuration.
     *
     * @param metricThresholdConfiguration
     *         may be {@code null} to disable thresholds.
     */
    public void setMetricThresholdConfiguration(
            @Nullable MetricThresholdConfiguration metricThresholdConfiguration) {
        this.metricThresholdConfiguration = metricThresholdConfiguration;
    }

    /** Getter */
    public @Nullable String getExternalStorageBackend() {
        return externalStorageBackend;
    }

    /**
     * Setter
     */
    public void setExternalStorageBackend(@Nullable String externalStorageBackend) {
        this.externalStorageBackend = externalStorageBackend;
    }

    /** Getter */
    public Set<String> getReviewAgentIds() {
        // Returns a read-only view. Changes have to go through setReviewAgentIds.
        return CollectionUtils.asUnmodifiable(reviewAgentIds);
    }

    /** Setter */
    public void setReviewAgentIds(Set<String> reviewAgentIds) {
        this.reviewAgentIds = reviewAgentIds;
    }

    /** Returns error message in case one of the identifiers are invalid, otherwise {@link Optional#empty()}. */
    public Optional<String> validateIdentifiers() {
        // All problems are collected and returned as one comma-separated message, instead of
        // stopping at the first.
        StringJoiner errorMessageJoiner = new StringJoiner(", ");

        for (PublicProjectId publicId : publicIds) {
            ServiceUtils.getErrorMessageForInvalidIdentifiers(publicId.toString(), "ID"). //
                    ifPresent(errorMessageJoiner::add);
        }
        // Detects repeated IDs. For example, [a, b, a] gives a set of size 2 against a list size
        // of 3, so an error is added.
        if (new HashSet<>(publicIds).size() != publicIds.size()) {
            errorMessageJoiner.add("Primary project ID and all alternative project IDs must differ.");
        }
        ServiceUtils.getErrorMessageForInvalidIdentifiers(getName(), "Name").ifPresent(
                errorMessageJoiner::add);
        if (parentProjectId != null) {
            ServiceUtils.getErrorMessageForInvalidIdentifiers(getName(), "Name"). //
                    ifPresent(errorMessageJoiner::add);
        }
        if (externalStorageProjectMappingId != null) {
            ServiceUtils.getErrorMessageForInvalidIdentifiers(externalStorageProjectMappingId.toString(),
                            "External Storage Project Mapping ID")
                    .ifPresent(errorMessageJoiner::add);
        }
        if (externalStorageBackend != null) {
            ServiceUtils.getErrorMessageForInvalidIdentifiers(externalStorageBackend, "External Storage Backend"). //
                    ifPresent(errorMessageJoiner::add);
        }

        // An empty joiner means no check added a message.
        if (errorMessageJoiner.length() > 0) {
            return Optional.of(errorMessageJoiner.toString());
        }

        return Optional.empty();
    }

    /** Returns the branching configuration for the project. */
    public @Nullable ProjectBranchingConfiguration getBranchingConfiguration() {
        return branchingConfiguration;
    }

    /** Sets the branching configuration for the project. */
    public void setBranchingConfiguration(@Nullable ProjectBranchingConfiguration branchingConfiguration) {
        this.branchingConfiguration = branchingConfiguration;
    }

    /** Sets the default branching configuration. */
    public void setDefaultBranchingConfiguration() {
        setBranchingConfiguration(createDefaultBranchingConfiguration());
    }

    /** Creates the default branching configuration. */
    private static ProjectBranchingConfiguration createDefaultBranchingConfiguration() {
        ProjectBranchingConfiguration branchingConfiguration = new ProjectBranchingConfiguration();
        // Two entries are added. The second pattern ".*" matches every branch name, including
        // those already matched by the first.
        branchingConfiguration.addBranchConfiguration(new ProjectBranchingConfiguration.BranchConfiguration(
                "main|master|trunk|release.*", "1 year"));
        branchingConfiguration.addBranchConfiguration(new ProjectBranchingConfiguration.BranchConfiguration(".*",
                "3 months"));

        return branchingConfiguration;
    }

    /**
     * Checks the validity of this configuration.
     *
     * @throws ProjectConfigurationException
     *         if the project configuration is invalid.
     */
    public void validate(IndexLayer indexLayer, @Nullable String username, boolean hasExternalStorageBackend)
            throws ProjectConfigurationException, StorageException {
        validate(indexLayer, username, hasExternalStorageBackend, ConnectorChangeSet.ALL_CONNECTORS_CHANGED);
    }

    /**
     * Checks the validity of this configuration.
     *
     * @throws ProjectConfigurationException
     *         if the project configuration is invalid.
     */
    public void validate(IndexLayer indexLayer,
                         @Nullable String username,
                         boolean hasExternalStorageBackend, ConnectorChangeSet changeSet)
            throws ProjectConfigurationException, StorageException {

        // The default code scope is required. Its absence is reported before any index access.
        CodeScope defaultCodeScope = getCodeScope(CodeScopeAware.DEFAULT_CODE_SCOPE);
        if (defaultCodeScope == null) {
            throw new ProjectConfigurationException("Default code scope is missing.");
        }

        CodeScopeAware<AnalysisProfile> analysisProfilePerScope = getAnalysisProfilePerScope(
                indexLayer.openGlobalIndex(AnalysisProfileIndex.class));

        // Validation works on a serialized clone so that embedding profiles and clearing profile
        // names below never change this instance.
        ProjectConfiguration projectConfiguration = SerializationUtils.cloneBySerialization(this);
        CCSMAssert.isNotNull(projectConfiguration);

        // ensure that we only work with profiles we already have
        for (CodeScopeName codeScopeName : analysisProfilePerScope.getCodeScopeNames()) {
            // Embed first, then clear the name. setAnalysisProfileName(null, ...) asserts that an
            // embedded profile exists, so reversing these two lines would fail that assertion.
            projectConfiguration.setEmbeddedProfile(analysisProfilePerScope.getValue(codeScopeName), codeScopeName);
            projectConfiguration.setAnalysisProfileName(null, codeScopeName);
        }

        // The check is made on the clone, which carries the same branching configuration as this
        // instance.
        if (projectConfiguration.branchingConfiguration == null) {
            throw new ProjectConfigurationException("Branching configuration missing.");
        }
        projectConfiguration.branchingConfiguration.checkConsistency();

        // Validates this instance's parent ID, which the clone shares.
        validateParentProject(indexLayer);

        List<ConnectorDescriptorBase> connectors = retrieveConnectors(indexLayer, username, projectConfiguration,
                true, hasExternalStorageBackend, changeSet);
        validateRepositoryConnectorConfiguration(connectors);
        validateIssueTrackerConnectorConfiguration(connectors);
    }

    /** Checks if the specified parent project id is valid. */
    private void validateParentProject(IndexLayer indexLayer) throws StorageException, ProjectConfigurationException {
        IProjectId parentProjectId = getParentProjectId();
        if (parentProjectId == null) {
            return;
        }
        ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
        ProjectInfo parentProjectInfo = projectIndex.resolveProject(parentProjectId);
        // Only one level of nesting is allowed: a project that already has a parent cannot itself
        // be a parent.
        if (parentProjectInfo.getParentProjectId().isPresent()) {
            throw new ProjectConfigurationException(
                    "Can't use project that has a parent project itself as the parent project.");
        }
    }

    /** Selects the repository connectors from the given connector descriptors. */
    private static List<ICommitTreeConnectorDescriptor> selectRepositoryConnectors(
            List<ConnectorDescriptorBase> connectorDescriptors) {
        return CollectionUtils.filterAndMap(connectorDescriptors,
                ICommitTreeConnectorDescriptor.class::isInstance,
                ICommitTreeConnectorDescriptor.class::cast);
    }

    private void validateRepositoryConnectorConfiguration(List<ConnectorDescriptorBase> connectorDescriptors)
            throws ProjectConfigurationException {
        List<ICommitTreeConnectorDescriptor> repositoryConnectors = selectRepositoryConnectors(connectorDescriptors);
        // Without repository connectors, neither default branches nor the preselected UI branch
        // are checked.
        if (repositoryConnectors.isEmpty()) {
            // no repositories defined => abort
            return;
        }
        validateDefaultBranchCompatibility(repositoryConnectors);
        validatePreselectedUIBranch(repositoryConnectors);
    }

    private static void validateIssueTrackerConnectorConfiguration(List<ConnectorDescriptorBase> connectors)
            throws ProjectConfigurationException {
        long connectorsWithIssueCreationEnabled = connectors.stream()
                .filter(IIssueCreatingIssueTrackerConnectorDescriptor.class::isInstance)
                .map(IIssueCreatingIssueTrackerConnectorDescriptor.class::cast)
                .filter(IIssueCreatingIssueTrackerConnectorDescriptor::isIssueCreationEnabled)
                .count();
        // Zero or one connector with issue creation enabled is accepted.
        if (connectorsWithIssueCreationEnabled > 1) {
            throw new ProjectConfigurationException(
                    "Only one issue tracker connector per project may have issue creation enabled");
        }
    }

    /** Validates if the default branches between repositories are compatible. */
    private static void validateDefaultBranchCompatibility(List<ICommitTreeConnectorDescriptor> repositoryConnectors)
            throws ProjectConfigurationException {
        List<ICommitTreeConnectorDescriptor> branchingEnabledConnectors =
                selectBranchingEnabledConnectors(repositoryConnectors);
        // With fewer than two branching-enabled connectors there is nothing that could conflict.
        if (branchingEnabledConnectors.size() < 2) {
            // no need to validate since at most one connector has branching enabled
            return;
        }

        Set<String> defaultBranches = extractTransformedDefaultBranches(branchingEnabledConnectors);
        // For example, one connector whose default branch becomes "main" and another whose branch
        // becomes "master" give {main, master}, so an error is raised.
        if (defaultBranches.size() > 1) {
            throw new ProjectConfigurationException(createBranchInconsistencyMessage(defaultBranches));
        }
    }

    /** Validates if the specified preselected UI branch matches the repository connectors. */
    @VisibleForTesting
    public void validatePreselectedUIBranch(List<ICommitTreeConnectorDescriptor> repositoryConnectors)
            throws ProjectConfigurationException {
        String preselectedUIBranchName = getPreselectedUIBranch();
        // A null preselected UI branch needs no check.
        if (preselectedUIBranchName == null) { // That's the default value!
            return;
        }

        // The first connector that has the branch ends the search successfully. An exception from
        // any connector checked before that aborts the whole validation, even if a later connector
        // would match.
        for (ICommitTreeConnectorDescriptor descriptor : repositoryConnectors) {
            try {
                boolean hasPreselectedUIBranch = descriptor.hasPreselectedUIBranch(preselectedUIBranchName);
                if (!hasPreselectedUIBranch) {
                    continue;
                }

            } catch (ConnectorValidationException connectorValidationException) {
                throw new ProjectConfigurationException(
                        "Could not validate preselected UI branch due to exception in '"
                                + ((ConnectorDescriptorBase) descriptor).getName() + "': "
                                + connectorValidationException.getMessage(), connectorValidationException);
            }

            // We found a matching connector.
            return;
        }

        //  No matching connector found => throw exception.
        throw new ProjectConfigurationException(
                "There is no branch that matches the preselected UI branch '" + preselectedUIBranchName
                        + "'. Has the specified branch been transformed?");
    }

    /** Selects branching-enabled connectors. */
    private static List<ICommitTreeConnectorDescriptor> selectBranchingEnabledConnectors(
            List<ICommitTreeConnectorDescriptor> repositoryConnectors) {
        return CollectionUtils.filter(repositoryConnectors,
                ICommitTreeConnectorDescriptor::isBranchingEnabled);
    }

    /** Extracts transformed default branches from connectors. */
    private static Set<String> extractTransformedDefaultBranches(
            List<ICommitTreeConnectorDescriptor> branchingEnabledConnectors) {
        return CollectionUtils.mapToSet(branchingEnabledConnectors, ProjectConfiguration::getTransformedDefaultBranch);
    }

    /** Gets the transformed default branch for a connector. */
    private static String getTransformedDefaultBranch(ICommitTreeConnectorDescriptor connector) {
        // Default branches are compared after each connector's branch transformation. Two
        // different raw names that transform to the same value therefore count as consistent.
        return connector.getTransformedDefaultBranchName();
    }

    /** Creates an appropriate error message for branch inconsistencies. */
    private static String createBranchInconsistencyMessage(Set<String> defaultBranches) {
        return "Since Melnevo offers a unified view of multiple repository connectors, their respective default branch settings need to be consistent over the scope of a single project. Resolve this error by using a single, consistent value for all default branches configured in your project. Please choose one of %s".formatted(
                defaultBranches);
    }

    /**
     * Retrieves all connectors defined in the given {@link ProjectConfiguration} and validates them.
     */
    public static List<ConnectorDescriptorBase> retrieveConnectors(IndexLayer indexLayer, @Nullable String username,
                                                                   ProjectConfiguration projectConfig, boolean validateConnectors,
                                                                   boolean hasExternalStorageBackend)
            throws ProjectConfigurationException, StorageException {
        return retrieveConnectors(indexLayer, username, projectConfig, validateConnectors, hasExternalStorageBackend,
                ConnectorChangeSet.ALL_CONNECTORS_CHANGED);
    }

    /**
     * Retrieves all connectors defined in the given {@link ProjectConfiguration} and validates them.
     */
    private static List<ConnectorDescriptorBase> retrieveConnectors(IndexLayer indexLayer,
                                                                    @Nullable String username,
                                                                    ProjectConfiguration projectConfig,
                                                                    boolean validateConnectors,
                                                                    boolean hasExternalStorageBackend, ConnectorChangeSet changeSet)
            throws ProjectConfigurationException, StorageException {
        //@formatter:off
        ConfigurationInitializationContext context = new ConfigurationInitializationContext(
                username,
                indexLayer,
                indexLayer.openGlobalIndex(ExternalCredentialsIndex.class),
                ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION,
                changeSet
        );
        //@formatter:on

        List<Callable<ConnectorDescriptorBase>> connectorDescriptorCallables = getConnectorValidations(projectConfig,
                validateConnectors, context);
        try {
            List<ConnectorDescriptorBase> connectorDescriptors = CollectionUtils.mapWithException(
                    EXECUTOR_SERVICE.invokeAll(connectorDescriptorCallables), Future::get);
            if (validateConnectors) {
                ConnectorUtils.validateConnectorConsistency(connectorDescriptors);
            }
            return connectorDescriptors;
        } catch (ProjectConfigurationException e) {
            throw e;
        } catch (ExecutionException e) {
            // A ProjectConfigurationException thrown inside a callable reaches the caller as its
            // own instance, not as a cause, so its message stays intact.
            if (e.getCause() instanceof ProjectConfigurationException) {
                throw (ProjectConfigurationException) e.getCause();
            }
            throw new ProjectConfigurationException(e.getCause());
        } catch (Exception e) {
            // Any other failure, including an interruption while waiting in invokeAll, is reported
            // as a configuration problem.
            throw new ProjectConfigurationException(e);
        }
    }

    /**
     * Generate {@link Callable} for each {@link ConnectorDescriptorBase} that validates the configured Connector.
     */
    private static List<Callable<ConnectorDescriptorBase>> getConnectorValidations(ProjectConfiguration projectConfig,
                                                                                   boolean validateConnectors, ConfigurationInitializationContext context) {
        List<Callable<ConnectorDescriptorBase>> connectorDescriptorCallables = new ArrayList<>();
        List<ConnectorConfiguration> connectors = projectConfig.getConnectors();
        for (int i = 0; i < connectors.size(); i++) {
            // The loop variable is copied into an effectively final local so the lambda can
            // capture it. The index is passed on so a validation error can refer to the
            // connector's position.
            int connectorIndex = i;
            ConnectorConfiguration connector = connectors.get(connectorIndex);
            connectorDescriptorCallables.add(() -> {
                ConnectorDescriptorBase connectorDescriptor = ConnectorUtils.loadConnector(connector, context,
                        projectConfig.internalId);

                // Loading always happens, because the descriptor is needed for the later checks.
                // Validation runs only when requested and when the change set marks this connector
                // for validation.
                if (validateConnectors && context.shouldValidateConnector(connector.getIdentifier())) {
                    ConnectorUtils.validateConnector(connectorDescriptor);
                }
                return connectorDescriptor;
            });
        }
        return connectorDescriptorCallables;
    }

    /**
     * Returns a version of this config with a public parent ID
     */
    public ProjectConfiguration withPublicParentId(ProjectIndex projectIndex) throws StorageException {

        // Returns this same instance, not a copy, when nothing has to change. Callers must not
        // assume they get a fresh object.
        if (parentProjectId == null) {
            return this;
        }

        if (!parentProjectId.isInternal()) {
            return this;
        }

        // An internal parent ID that cannot be resolved is kept as it is.
        Optional<ProjectInfo> projectInfo = projectIndex.tryResolveProject(parentProjectId);
        if (projectInfo.isEmpty()) {
            return this;
        }

        ProjectConfiguration projectConfiguration = this.copyProjectConfiguration();
        // Only the copy gets the public parent ID. This instance keeps its internal one.
        projectConfiguration.parentProjectId = projectInfo.get().getPrimaryPublicId();

        return projectConfiguration;
    }

    /**
     * Returns a version of this config with an internal parent ID
     */
    public ProjectConfiguration withInternalParentId(IndexLayer indexLayer) throws StorageException {
        if (parentProjectId == null) {
            return this;
        }

        if (parentProjectId.isInternal()) {
            return this;
        }

        ProjectConfiguration configurationCopy = this.copyProjectConfiguration();
        // Only the copy gets the resolved internal ID.
        configurationCopy.parentProjectId = indexLayer.resolveToInternalProjectId(parentProjectId);

        return configurationCopy;
    }

    /**
     * Creates a copy of this project configuration.
     */
    @VisibleForTesting
    /* package */ ProjectConfiguration copyProjectConfiguration() {
        // The copy goes through the JSON constructor, so the public IDs are checked again. The ID
        // objects and the code scope list are passed on as they are.
        ProjectConfiguration projectConfiguration = new ProjectConfiguration(name, internalId,
                externalStorageProjectMappingId, publicIds, codeScopes, externalStorageBackend);
        projectConfiguration.description = description;
        projectConfiguration.metricThresholdConfiguration = metricThresholdConfiguration;
        projectConfiguration.branchingConfiguration = branchingConfiguration;
        // The copy gets its own connector list holding the same connector objects.
        projectConfiguration.connectors.addAll(connectors);
        // The copy gets its own set, so changing its review agents does not affect this instance.
        projectConfiguration.reviewAgentIds = new LinkedHashSet<>(reviewAgentIds);
        return projectConfiguration;
    }

    /**
     * Loads the analysis profile from the store.
     */
    public CodeScopeAware<AnalysisProfile> getAnalysisProfilePerScope(AnalysisProfileIndex profileIndex)
            throws StorageException, ProjectConfigurationException {
        // The names are distinct, so each profile is requested from the index once.
        List<String> analysisProfileNames = getAnalysisProfileNames().stream().toList();

        List<AnalysisProfile> analysisProfiles = profileIndex.getProfiles(analysisProfileNames, true);

        CodeScopeAware<AnalysisProfile> profilePerCodeScope = CodeScopeAware.empty();
        for (CodeScope codeScope : codeScopes) {
            // Profiles are matched by name, preferring the scope's profile name over its embedded
            // profile's name. A scope with no matching loaded profile fails the whole lookup.
            AnalysisProfile analysisProfile = analysisProfiles.stream()
                    .filter(profile -> profile.getName().equals(getProfile(codeScope))).findFirst().orElseThrow(
                            () -> new ProjectConfigurationException(
                                    "no analysis profile found for code scope '%s'".formatted(
                                            codeScope.getName())));

            profilePerCodeScope.setValue(codeScope.getName(), analysisProfile);
        }
        return profilePerCodeScope;
    }

    /**
     * @return the list of code scope names for a given analysis profile name
     */
    public List<CodeScopeName> getCodeScopeNamesForAnalysisProfile(String analysisProfileName) {
        return codeScopes.stream().filter(codeScope -> {
            // Every code scope must have an embedded profile here, otherwise the assertion fails.
            CCSMAssert.isNotNull(codeScope.getEmbeddedProfile());
            return codeScope.getEmbeddedProfile().getName().equals(analysisProfileName);
        }).map(CodeScope::getName).toList();
    }

    /**
     * @return the set of all programming languages that at least one analysis profile considers configured for the
     *         current project.
     */
    public Set<ELanguage> getConfiguredLanguages() {
        return getConfigured(AnalysisProfile::getLanguages);
    }

    /**
     * @return the set of all analysis tools that at least one analysis profile considers configured for the
     *         current project.
     */
    public Set<EAnalysisTool> getConfiguredTools() {
        return getConfigured(AnalysisProfile::getTools);
    }

    /** Utility method to get all configured items based on the provided item accessor. */
    private <T> Set<T> getConfigured(Function<AnalysisProfile, UnmodifiableSet<T>> itemAccessor) {
        // The union is taken over all scopes, so an item configured in any scope is included.
        Set<T> configuredItems = new HashSet<>();

        for (CodeScope codeScope : codeScopes) {
            AnalysisProfile embeddedProfile = codeScope.getEmbeddedProfile();
            // Scopes without an embedded profile add no languages or tools.
            if (embeddedProfile == null) {
                continue;
            }

            configuredItems.addAll(itemAccessor.apply(embeddedProfile));
        }
        return configuredItems;
    }

    /**
     * @return all distinct, non-null names of the analysis profiles configured for this project.
     */
    public SequencedSet<String> getAnalysisProfileNames() {
        // The names keep the order of the code scopes. Two scopes using the same profile yield
        // that name once.
        return codeScopes.stream().map(ProjectConfiguration::getProfile).filter(Objects::nonNull)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Returns the name of the analysis profile within the given code scope, obtained from name of the embedded profile,
     * if present.
     */
    private static @Nullable String getProfile(CodeScope codeScope) {
        // The profile name takes precedence over the embedded profile. If both are null,
        // requireNonNull throws a NullPointerException.
        if (codeScope.getProfile() == null) {
            return Objects.requireNonNull(codeScope.getEmbeddedProfile()).getName();
        }
        return codeScope.getProfile();
    }
}
