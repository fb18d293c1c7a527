/*
 * Turns an external storage configuration into S3 connector options, so uploaded analysis data in
 * a bucket is read like a regular artifact store. getGeneratedRepositoryInfo builds a fresh
 * descriptor, initializes it with the context and fills its options from the project IDs and
 * storage settings. It then copies those options into a ConnectorConfiguration and converts that
 * into S3RepositoryInfo. The nested descriptor fixes most options to constants. Only the bucket,
 * credentials, key prefix, excluded metadata and archive patterns, and partition deletion come
 * from the inputs.
 */
package com.melnevo.index.repository.artifact_store.external_storage.s3;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.option.AccountCredentials;
import com.melnevo.core.analysis.configuration.model.option.AutoToggleOption;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.index.external.input.external_storage.S3ExternalStorageConfiguration;
import com.melnevo.index.report.EReportFormat;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.artifact_store.ArtifactStoreUtils;
import com.melnevo.index.repository.artifact_store.external_storage.ExternalStorageConfiguratorBase;
import com.melnevo.index.repository.artifact_store.external_storage.ExternalStorageConstants;
import com.melnevo.index.repository.artifact_store.external_storage.IExternalStorageConnectorDescriptor;
import com.melnevo.index.repository.artifact_store.revision_interpretation.CompoundCommitResolverDescriptor;
import com.melnevo.index.repository.artifact_store.revision_interpretation.ERevisionInterpretationFactory;
import com.melnevo.index.repository.artifact_store.s3.S3RepositoryConnectorDescriptor;
import com.melnevo.index.repository.artifact_store.s3.S3RepositoryInfo;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.ExternalStorageProjectMappingId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

public class S3ExternalStorageConfigurator
        extends ExternalStorageConfiguratorBase<S3ExternalStorageConfiguration> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The base class gets a descriptor too, but getGeneratedRepositoryInfo creates and uses its
     * own instance.
     */
    public S3ExternalStorageConfigurator() {
        super(new S3ExternalStorageConnectorDescriptor());
    }

    public static S3RepositoryInfo getGeneratedRepositoryInfo(
            InternalProjectId internalProjectId,
            List<PublicProjectId> publicProjectIds,
            ExternalStorageProjectMappingId externalStorageProjectMappingId,
            ConfigurationInitializationContext context, S3ExternalStorageConfiguration s3ExternalStorageConfiguration) {

        S3ExternalStorageConnectorDescriptor descriptor = new S3ExternalStorageConnectorDescriptor();
        // init runs first, so the values assigned in setGeneratedOptions are the ones copied into
        // the connector below.
        descriptor.init(context);

        descriptor.setGeneratedOptions(internalProjectId, publicProjectIds, externalStorageProjectMappingId, s3ExternalStorageConfiguration);

        ConnectorConfiguration connector = new ConnectorConfiguration(ERepositoryConnector.S3.getReadableName(), "Connector Identifier");

        connector.setOptionsFromDescriptor(descriptor);

        return ArtifactStoreUtils.createS3RepositoryInfo(connector, null);
    }

    /**
     * Configures the repository connector descriptor to read from external storage.
     */
    protected static final class S3ExternalStorageConnectorDescriptor extends S3RepositoryConnectorDescriptor
            implements IExternalStorageConnectorDescriptor<S3ExternalStorageConfiguration> {

        /** Revision interpretation to use the timestamping feature for S3 storage projects. */
        private static final String TIMESTAMP_AS_UNIX_EPOCH_INTERPRETATION =
                ERevisionInterpretationFactory.TIMESTAMP.name() + ":millis";

        /** Used as default branch name. */
        private static final String DEFAULT_BRANCH_UNUSED = "##UNUSED##";

        /**
         * The revision interpretation to be used for resolving and collecting artifact dumps.
         */
        private static final String REVISION_INTERPRETATION = ERevisionInterpretationFactory.CONNECTOR.name();

        @Override
        protected PairList<String, String> reportMappingDefaultValue() {
            PairList<String, String> reportMappings = new PairList<>();
            for (EReportFormat reportFormat : EReportFormat.values()) {
                // Adds one entry per report format: the key pattern uses the enum name, and the
                // value uses the format's toString.
                reportMappings.add("**.zip/" + reportFormat.name() + "/**", reportFormat.toString());
            }
            return reportMappings;
        }

        @Override
        protected void validateHttpConnection(URI uri) {
            // the URI is not checked for external storage
        }

        @Override
        public void setGeneratedOptions(
                InternalProjectId internalProjectId,
                List<PublicProjectId> projectIds,
                ExternalStorageProjectMappingId externalStorageProjectMappingId,
                S3ExternalStorageConfiguration externalStorage) {
            
            LOGGER.traceEntry("Configuring external storage for project '{}'.", internalProjectId);
            // These assignments replace the descriptor's option fields in place; getAllOptions
            // later logs the result.
            isExternalStorage = true;
            connectorIdentifier = "external-analysis-data";
            prependConnectorIdentifier = AutoToggleOption.DISABLED;
            accountIdentifier = new AccountCredentials(externalStorage.credentialsName());
            // Each collection is cleared before adding. Calling this again therefore leaves
            // exactly the generated entries instead of appending duplicates.
            codeIncludePatterns.clear();
            codeIncludePatterns.add("**");
            // The branch name is a fixed marker constant, not taken from the storage
            // configuration.
            defaultBranchName = DEFAULT_BRANCH_UNUSED;
            ignoreChangesOlderThan = Duration.ZERO;
            partitionPattern = ExternalStorageConstants.PARTITION_EXTRACTION_PATTERN;
            prefixExtractionPattern = "(.*)";
            branchExtractionPattern = ExternalStorageConstants.BRANCH_EXTRACTION_PATTERN;
            repositoryExtractionPattern = "";
            // Commits are resolved from two extracted parts: the revision through the connector
            // interpretation, and the timestamp read as Unix epoch milliseconds.
            compoundCommitResolverDescriptor = new CompoundCommitResolverDescriptor(
                    Pair.createPair(ExternalStorageConstants.REVISION_EXTRACTION_PATTERN, REVISION_INTERPRETATION),
                    Pair.createPair(ExternalStorageConstants.TIMESTAMP_EXTRACTION_PATTERN,
                            TIMESTAMP_AS_UNIX_EPOCH_INTERPRETATION)
            );
            // Fails fast with a NullPointerException if the system property has no value.
            pollingInterval = Objects.requireNonNull(MelnevoSystemProperties.EXTERNAL_STORAGE_BACKEND_POLLING_INTERVAL.getValue());

            bucketName = externalStorage.bucketName();
            useCredentialsProcess = externalStorage.useS3CredentialsProcess();
            keyPrefixes.clear();
            // Exactly one key prefix is kept: upload prefix "uploads" and a mapping ID printing as
            // "m1" give "uploads/m1", and an empty prefix gives just "m1".
            keyPrefixes.add(createKeyPrefix(externalStorageProjectMappingId, externalStorage.uploadPathPrefix()));
            deletePartitionsWithoutNewUploads =
                    ArtifactStoreRepositoryConnectorDescriptorBase.determineDeletePartitionsWithoutUploadsForExternalStorageBackend(
                            projectIds);

            // The include and code exclude lists end up empty, and the key exclusions hold only
            // the two patterns added below.
            includedKeyPatterns.clear();
            codeExcludePatterns.clear();
            excludedKeyPatterns.clear();

            excludedKeyPatterns.add(getMetadataKeyPattern(externalStorageProjectMappingId, externalStorage));
            excludedKeyPatterns.add(getArchiveKeyPattern(externalStorageProjectMappingId, externalStorage));

            LOGGER.debug("Initialized S3 external storage with options:\n{}", this::getAllOptions);
        }

        private static String getMetadataKeyPattern(ExternalStorageProjectMappingId externalStorageProjectMappingId,
                                                    S3ExternalStorageConfiguration externalStorage) {

            return StringUtils.ensureEndsWith(
                    createKeyPrefix(
                            externalStorageProjectMappingId,
                            externalStorage.uploadPathPrefix() + "__metadata__"
                    ), "/") + "**";
        }

        private static String getArchiveKeyPattern(ExternalStorageProjectMappingId externalStorageProjectMappingId,
                                                   S3ExternalStorageConfiguration externalStorage) {

            return StringUtils.ensureEndsWith(
                    createKeyPrefix(
                            externalStorageProjectMappingId,
                            externalStorage.uploadPathPrefix() + "__archive__"
                    ), "/") + "**";
        }

        private static String createKeyPrefix(
                ExternalStorageProjectMappingId externalStorageProjectMappingId,
                String uploadPathPrefix) {
            // The mapping ID's toString becomes the last key segment.
            String externalProjectId = externalStorageProjectMappingId.toString();
            if (StringUtils.isEmpty(uploadPathPrefix)) {
                return externalProjectId;
            } else {
                // A slash is added only when missing, so "uploads" and "uploads/" both give
                // "uploads/m1" for ID "m1".
                return StringUtils.ensureEndsWith(uploadPathPrefix, "/") + externalProjectId;
            }
        }
    }

}
