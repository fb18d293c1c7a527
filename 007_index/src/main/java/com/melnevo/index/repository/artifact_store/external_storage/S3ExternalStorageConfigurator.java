/*
 * Hooks S3 external storage into project creation: when a new project has an external storage
 * backend, a private S3 connector descriptor is filled with generated options and added to that
 * project. Registration installs the configurator under a fixed UUID and, only when the storage
 * lookup reports overwrite enabled, a credentials provider for the overwrite name. Each hook call
 * builds a fresh configurator and runs it in a set order: read the backend, set the project id,
 * init the descriptor, apply the generated options, optionally validate, then configure the
 * project. getGeneratedRepositoryInfo reuses the same option generation without a proxy to produce
 * S3 repository info.
 */
package com.melnevo.index.repository.artifact_store.external_storage;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsProviderRegistry;
import com.melnevo.core.accounts.IExternalCredentialsProvider;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationHooks;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.option.AccountCredentials;
import com.melnevo.core.analysis.configuration.model.option.AutoToggleOption;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackendIndex;
import com.melnevo.index.external.input.external_storage.ExternalStorageLookup;
import com.melnevo.index.report.EReportFormat;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.artifact_store.ArtifactStoreUtils;
import com.melnevo.index.repository.artifact_store.revision_interpretation.CompoundCommitResolverDescriptor;
import com.melnevo.index.repository.artifact_store.revision_interpretation.ERevisionInterpretationFactory;
import com.melnevo.index.repository.artifact_store.s3.S3RepositoryConnectorDescriptor;
import com.melnevo.index.repository.artifact_store.s3.S3RepositoryInfo;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.ExternalStorageProjectMappingId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NullMarked;

/**
 * Holds one descriptor per instance, and instances are only created inside this class, one per
 * hook call or info request.
 */
@NullMarked
public class S3ExternalStorageConfigurator {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Key under which configureProject is registered with the configuration hooks.
     */
    private static final UUID PROJECT_CONFIGURATOR_UUID = UUID.fromString("3358c022-5ed0-4ba0-9b0a-576e72dd141b");
    /**
     * Because configureProject and getGeneratedRepositoryInfo each make a new configurator, option
     * state set on this descriptor never carries over between projects.
     */
    private final S3ExternalStorageConnectorDescriptor descriptor = new S3ExternalStorageConnectorDescriptor();

    private S3ExternalStorageConfigurator() {
    }

    /**
     * Production entry point that wires the registration to the process-wide singletons.
     */
    static void registerProjectConfigurationHooks() {
        registerProjectConfigurationHooks(
                ProjectConfigurationHooks.getInstance(), ExternalStorageLookup.getInstance(), ExternalCredentialsProviderRegistry.getInstance()
        );
    }

    /**
     * Same registration with injectable hooks, lookup and credentials registry.
     */
    @VisibleForTesting
    static void registerProjectConfigurationHooks(
            ProjectConfigurationHooks projectConfigurationHooks,
            ExternalStorageLookup externalStorageLookup, ExternalCredentialsProviderRegistry externalCredentialsProviderRegistry
    ) {
        projectConfigurationHooks.registerConfigurator(PROJECT_CONFIGURATOR_UUID, S3ExternalStorageConfigurator::configureProject);

        // The overwrite provider is added only when the lookup says overwrite is enabled at
        // registration time.
        if (externalStorageLookup.isOverwriteEnabled()) {
            externalCredentialsProviderRegistry.registerProvider(createCredentialsOverwriteProvider(externalStorageLookup));
        }
    }

    private static void configureProject(
            ProjectCreationProxy proxy, ConfigurationInitializationContext context, boolean validateProject
    ) throws ProjectConfigurationException {
        new S3ExternalStorageConfigurator().configureExternalStorageConnection(proxy, context, validateProject);
    }

    private void configureExternalStorageConnection(
            ProjectCreationProxy proxy, ConfigurationInitializationContext context, boolean validateProject
    ) throws ProjectConfigurationException {
        // An empty result means the project has no external storage, so no connector is added and
        // validation is skipped.
        Optional<ExternalStorageBackend> externalStorageBackend = readExternalStorageBackend(proxy, context);
        if (externalStorageBackend.isEmpty()) {
            return;
        }

        // The project id is set and the context applied before setGeneratedOptions, which then
        // overwrites the descriptor's option fields with fixed and backend-derived values.
        descriptor.setProjectId(proxy.getInternalId());
        descriptor.init(context);
        descriptor.setGeneratedOptions(proxy, externalStorageBackend.get());

        // Both checks run only on request: first that no user connector already uses the generated
        // identifier, then the descriptor's own validation, and either failure stops the method
        // before configureProject.
        if (validateProject) {
            validateRepositoryIdentifierIsUnused(proxy, descriptor.getConnectorIdentifier());
            descriptor.validate();
        }

        descriptor.configureProject(proxy);
    }

    private static void validateRepositoryIdentifierIsUnused(
            ProjectCreationProxy proxy, String repositoryIdentifier
    ) throws ConnectorValidationException {

        // Compares the generated identifier for exact equality with every connector identifier
        // already in the new project's configuration.
        if (proxy.getNewProjectConfiguration().getConnectors().stream()
                .map(ConnectorConfiguration::getIdentifier)
                .anyMatch(repositoryIdentifier::equals)) {
            throw new ConnectorValidationException(
                    "Connector Identifier '%s' is reserved for external storage. Please choose another identifier.".formatted(
                            "external-analysis-data"));
        }
    }


    /**
     * Returns the external storage configuration for the given project, or an empty {@link Optional} if no external storage is configured.
     */
    private static Optional<ExternalStorageBackend> readExternalStorageBackend(
            ProjectCreationProxy proxy, ConfigurationInitializationContext context
    ) throws ProjectConfigurationException {
        // A StorageException from opening the global index or reading the backend is rethrown
        // wrapped in a ProjectConfigurationException.
        try {
            return ExternalStorageLookup.getInstance().getStorageBackend(
                    proxy.getNewProjectConfiguration().getInternalId(),
                    proxy.getNewProjectConfiguration().getExternalStorageBackend(),
                    context.getGlobalStorageSystem().openGlobalIndex(ExternalStorageBackendIndex.class)
            );
        } catch (StorageException e) {
            throw new ProjectConfigurationException(e);
        }
    }

    /**
     * Credentials provider that supplies the overwrite URI for the credentials overwrite name.
     */
    private static IExternalCredentialsProvider createCredentialsOverwriteProvider(
            ExternalStorageLookup externalStorageLookup
    ) {
        // Returns null for any credentials name other than the overwrite name, so this provider
        // answers only that one name.
        return credentialsName -> {
            if (!"##external-storage-overwrite##".equals(credentialsName)) {
                // Not the credentials overwrite name
                return null;
            }

            // Fails with IllegalStateException if the lookup has no overwrite URI when asked, even
            // though overwrite was enabled at registration.
            String overwriteUri = externalStorageLookup.getOverwriteUri().orElseThrow(() -> new IllegalStateException(
                    "Attempted to load credentials for overwrite even though no overwrite URI was provided"));
            return new ExternalCredentials("##external-storage-overwrite##", overwriteUri);
        };
    }

    /**
     * Returns the configuration generated for external storage.
     */
    public static S3RepositoryInfo getGeneratedRepositoryInfo(
            InternalProjectId internalProjectId, List<PublicProjectId> publicProjectIds,
            ExternalStorageProjectMappingId externalStorageProjectMappingId,
            ConfigurationInitializationContext context, ExternalStorageBackend externalStorageBackend
    ) {
        // No proxy exists here, so the ids are passed directly and setProjectId is not called.
        S3ExternalStorageConfigurator configurator = new S3ExternalStorageConfigurator();
        configurator.descriptor.init(context);
        configurator.descriptor.setGeneratedOptions(
                internalProjectId, publicProjectIds, externalStorageProjectMappingId, externalStorageBackend
        );
        // The connector's options are copied from the prepared descriptor, and the S3 repository
        // info is derived from that connector.
        ConnectorConfiguration connector = new ConnectorConfiguration(ERepositoryConnector.S3.getReadableName(),
                "Connector Identifier");
        connector.setOptionsFromDescriptor(configurator.descriptor);
        return ArtifactStoreUtils.createS3RepositoryInfo(connector, null);
    }

    /**
     * S3 connector descriptor whose options are fixed or derived from the backend instead of being
     * entered by a user.
     */
    private static final class S3ExternalStorageConnectorDescriptor extends S3RepositoryConnectorDescriptor {

        /**
         * The revision interpretation string that uses {@link ERevisionInterpretationFactory#TIMESTAMP} with
         * Unix epoch milliseconds.
         */
        private static final String TIMESTAMP_AS_UNIX_EPOCH_INTERPRETATION =
                ERevisionInterpretationFactory.TIMESTAMP.name() + ":millis";

        /**
         * The branch name that marks the branch option as unused.
         */
        private static final String DEFAULT_BRANCH_UNUSED = "##UNUSED##";

        /**
         * The revision interpretation string that uses the {@link ERevisionInterpretationFactory#CONNECTOR}.
         */
        private static final String REVISION_INTERPRETATION = ERevisionInterpretationFactory.CONNECTOR.name();

        @Override
        protected PairList<String, String> reportMappingDefaultValue() {
            PairList<String, String> reportMappings = new PairList<>();
            for (EReportFormat reportFormat : EReportFormat.values()) {
                reportMappings.add("**.zip/" + reportFormat.name() + "/**", reportFormat.toString());
            }
            return reportMappings;
        }

        /**
         * Overriding with an empty body means no HTTP connection check is made for the endpoint
         * URI.
         */
        @Override
        protected void validateHttpConnection(URI uri) {
            // The endpoint check is skipped for external storage.
        }

        /**
         * Takes the internal, public and external ids from the proxy and delegates to the private
         * overload.
         */
        public void setGeneratedOptions(ProjectCreationProxy proxy, ExternalStorageBackend externalStorage) {
            setGeneratedOptions(proxy.getInternalId(), proxy.getPublicIds(), proxy.getExternalId(), externalStorage);
        }

        private void setGeneratedOptions(
                InternalProjectId internalProjectId, List<PublicProjectId> projectIds,
                ExternalStorageProjectMappingId externalStorageProjectMappingId, ExternalStorageBackend externalStorage
        ) {
            // All settings below replace, rather than add to, the options left by init.
            LOGGER.traceEntry("Configuring external storage for project '{}'.", internalProjectId);
            // Fixes the connector to the identifier reserved for external storage, without
            // prefixing it, with credentials named by the backend, all code included, the branch
            // marked unused and no age cutoff for changes.
            this.isExternalStorage = true;
            this.connectorIdentifier = "external-analysis-data";
            this.prependConnectorIdentifier = AutoToggleOption.DISABLED;
            this.accountIdentifier = new AccountCredentials(externalStorage.credentialsName());
            this.codeIncludePatterns.clear();
            this.codeIncludePatterns.add("**");
            this.defaultBranchName = DEFAULT_BRANCH_UNUSED;
            this.ignoreChangesOlderThanDays = null;

            // The prefix pattern (.*) captures the whole key, and the repository pattern is left
            // empty.
            this.partitionPattern = ExternalStorageConstants.PARTITION_EXTRACTION_PATTERN;
            this.prefixExtractionPattern = "(.*)";
            this.branchExtractionPattern = ExternalStorageConstants.BRANCH_EXTRACTION_PATTERN;
            this.repositoryExtractionPattern = "";

            // Revision values are read by the connector interpretation, and timestamp values as
            // Unix epoch milliseconds.
            this.compoundCommitResolverDescriptor = new CompoundCommitResolverDescriptor(
                    Pair.createPair(ExternalStorageConstants.REVISION_EXTRACTION_PATTERN,
                            REVISION_INTERPRETATION),
                    Pair.createPair(ExternalStorageConstants.TIMESTAMP_EXTRACTION_PATTERN,
                            TIMESTAMP_AS_UNIX_EPOCH_INTERPRETATION)
            );

            // The Duration from the system property is truncated to whole seconds and cast to int;
            // for example 90.5 seconds becomes 90.
            this.pollingIntervalSeconds = (int) MelnevoSystemProperties.EXTERNAL_STORAGE_BACKEND_POLLING_INTERVAL.getValue().toSeconds();

            this.bucketName = externalStorage.repositoryOrBucketName();
            this.useCredentialsProcess = externalStorage.useS3CredentialsProcess();
            // Exactly one key prefix remains, so only this project's uploads are listed.
            this.keyPrefixes.clear();
            this.keyPrefixes.add(createKeyPrefix(externalStorageProjectMappingId, externalStorage.uploadPathPrefix()));
            // Whether partitions without new uploads are deleted is derived from the project's
            // public ids.
            this.deletePartitionsWithoutNewUploads =
                    ArtifactStoreRepositoryConnectorDescriptorBase.determineDeletePartitionsWithoutUploadsForExternalStorageBackend(
                            projectIds);
            // Only the metadata and archive subtrees under the project prefix are excluded, so
            // their keys are not read as uploads.
            this.includedKeyPatterns.clear();
            this.codeExcludePatterns.clear();
            this.excludedKeyPatterns.clear();
            this.excludedKeyPatterns.add(getMetadataKeyPattern(externalStorageProjectMappingId, externalStorage));
            this.excludedKeyPatterns.add(getArchiveKeyPattern(externalStorageProjectMappingId, externalStorage));

            LOGGER.debug("Initialized S3 external storage with options:\n{}", this::getAllOptions);
        }

        private static String getMetadataKeyPattern(
                ExternalStorageProjectMappingId externalStorageProjectMappingId,
                ExternalStorageBackend externalStorage
        ) {
            return StringUtils.ensureEndsWith(createKeyPrefix(externalStorageProjectMappingId,
                            externalStorage.uploadPathPrefix() + "__metadata__"), "/")
                    + "**";
        }

        private static String getArchiveKeyPattern(
                ExternalStorageProjectMappingId externalStorageProjectMappingId,
                ExternalStorageBackend externalStorage
        ) {
            // Built the same way as the metadata pattern, but with the __archive__ marker.
            return StringUtils.ensureEndsWith(createKeyPrefix(externalStorageProjectMappingId,
                            externalStorage.uploadPathPrefix() + "__archive__"), "/")
                    + "**";
        }

        /**
         * Yields the mapping id alone when the prefix is empty, otherwise the prefix with one
         * trailing slash ensured plus the id; for example "data" becomes "data/<id>".
         */
        private static String createKeyPrefix(
                ExternalStorageProjectMappingId externalStorageProjectMappingId, String uploadPathPrefix
        ) {

            String externalProjectId = externalStorageProjectMappingId.toString();
            if (StringUtils.isEmpty(uploadPathPrefix)) {
                return externalProjectId;
            }

            return StringUtils.ensureEndsWith(uploadPathPrefix, "/") + externalProjectId;
        }
    }

}
