/*
 * Sets up a project's connector for external analysis data kept in a directory tree. The
 * descriptor fixes its options in setGeneratedOptions, and that call also sets the path pattern
 * that later steps require. setConnectorParameters then passes the base path and that pattern to
 * the trigger as named parameters, which the repository info reads back. checkConnection runs the
 * server's file system access check on the base path before it tests a client, and the descriptor
 * names the retriever, persister and content updater step classes the trigger runs.
 */
package com.melnevo.index.repository.artifact_store.external_storage.file_system;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.AccountCredentials;
import com.melnevo.core.analysis.configuration.model.option.AutoToggleOption;
import com.melnevo.core.analysis.trigger.ChangePersisterAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.FileSystemAccessOption;
import com.melnevo.index.external.input.external_storage.FileSystemExternalStorageConfiguration;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase;
import com.melnevo.index.repository.artifact_store.external_storage.ExternalStorageConfiguratorBase;
import com.melnevo.index.repository.artifact_store.external_storage.ExternalStorageConstants;
import com.melnevo.index.repository.artifact_store.external_storage.IExternalStorageConnectorDescriptor;
import com.melnevo.index.repository.artifact_store.revision_interpretation.CompoundCommitResolverDescriptor;
import com.melnevo.index.repository.artifact_store.revision_interpretation.ERevisionInterpretationFactory;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.ExternalStorageProjectMappingId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.jspecify.annotations.Nullable;

/**
 * Builds its connector descriptor from the base path of the given configuration, so every instance
 * is tied to exactly one directory.
 */
public class FileSystemExternalStorageConfigurator extends
		ExternalStorageConfiguratorBase<FileSystemExternalStorageConfiguration> {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Only the configuration's path is kept; the other settings are filled in later by
	 * setGeneratedOptions.
	 */
	public FileSystemExternalStorageConfigurator(FileSystemExternalStorageConfiguration configuration) {
		super(new FileSystemExternalStorageConfigurator.FileSystemExternalStorageConnectorDescriptor(configuration.path()));
	}

	/**
	 * Both the descriptor and the repository info build credentials here, so both sides label the
	 * same base path the same way.
	 */
	public static ExternalCredentials createFileSystemExternalStorageCredentials(String basePath) {
		return new ExternalCredentials("File System External Storage", basePath);
	}


	/**
	 * A connector descriptor for the file system artifact store backend.
	 */
	protected static class FileSystemExternalStorageConnectorDescriptor extends
			ArtifactStoreRepositoryConnectorDescriptorBase<FileSystemExternalStorageRepositoryInfo> implements
			IExternalStorageConnectorDescriptor<FileSystemExternalStorageConfiguration> {

		/**
		 * Pairs with the timestamp extraction pattern, so an extracted timestamp is read as
		 * milliseconds since the Unix epoch.
		 */
		private static final String TIMESTAMP_AS_UNIX_EPOCH_INTERPRETATION = ERevisionInterpretationFactory.TIMESTAMP
				.name() + ":millis";
		/**
		 * Placeholder default branch name for this backend, where branches come from the branch
		 * extraction pattern.
		 */
		private static final String DEFAULT_BRANCH_UNUSED = "##UNUSED##";
		/**
		 * Revisions matched by the revision extraction pattern are read with the connector's own
		 * interpretation.
		 */
		private static final String REVISION_INTERPRETATION = ERevisionInterpretationFactory.CONNECTOR.name();

		/**
		 * The base path for the file system access.
		 */
		private final String basePath;

		/**
		 * Ant pattern of the paths to include. Set when the generated options are configured.
		 */
		private @Nullable String includedPathsPattern;


		public FileSystemExternalStorageConnectorDescriptor(String basePath) {
			super(ERepositoryConnector.FILE_SYSTEM);
			this.basePath = basePath;
		}

		@Override
		protected void setConnectorParameters(TriggerBuilder triggerBuilder,
											  ConnectorDescriptorBase.ITriggerCreator triggerCreator)
				throws ProjectConfigurationException {

			triggerBuilder.setTriggerParameter(FileSystemExternalStorageRepositoryInfo.BASE_PATH_PARAMETER, basePath);
			triggerBuilder.setTriggerParameter(FileSystemExternalStorageRepositoryInfo.INCLUDED_PATHS_PATTERN_PARAMETER,
					Objects.requireNonNull(includedPathsPattern));

			super.setConnectorParameters(triggerBuilder, triggerCreator);
		}

		/**
		 * Overwrites the inherited options with fixed values for external storage, so any earlier
		 * option values are replaced. The only input-dependent values are the delete flag,
		 * computed from the project ids, and the include pattern, computed from the mapping id.
		 */
		@Override
		public void setGeneratedOptions(InternalProjectId internalProjectId, List<PublicProjectId> projectIds,
										ExternalStorageProjectMappingId externalStorageProjectMappingId, FileSystemExternalStorageConfiguration externalStorage) {
			LOGGER.traceEntry("Configuring external storage for project '{}'.", internalProjectId);

			isExternalStorage = true;
			connectorIdentifier = "external-analysis-data";
			// An account with an empty identifier; the credentials actually used come from
			// resolveExternalAccount.
			accountIdentifier = new AccountCredentials("");
			prependConnectorIdentifier = AutoToggleOption.DISABLED;
			// Each pattern list is cleared before the single "**" is added, so a repeated call
			// still leaves exactly one include pattern and no excludes.
			codeIncludePatterns.clear();
			codeIncludePatterns.add("**");
			codeExcludePatterns.clear();
			defaultBranchName = DEFAULT_BRANCH_UNUSED;
			// Zero age limit, passed on to ignoreChangesOlderThan.
			ignoreChangesOlderThan = Duration.ZERO;
			partitionPattern = ExternalStorageConstants.PARTITION_EXTRACTION_PATTERN;
			prefixExtractionPattern = "(.*)";
			branchExtractionPattern = ExternalStorageConstants.BRANCH_EXTRACTION_PATTERN;
			repositoryExtractionPattern = "";
			// The first pair extracts the revision and the second the upload timestamp, each with
			// its own interpretation.
			compoundCommitResolverDescriptor = new CompoundCommitResolverDescriptor(
					Pair.createPair(ExternalStorageConstants.REVISION_EXTRACTION_PATTERN, REVISION_INTERPRETATION),
					Pair.createPair(ExternalStorageConstants.TIMESTAMP_EXTRACTION_PATTERN,
							TIMESTAMP_AS_UNIX_EPOCH_INTERPRETATION));
			// Throws if the system property yields no polling interval, so a missing value fails
			// here instead of later.
			pollingInterval = Objects.requireNonNull(MelnevoSystemProperties.EXTERNAL_STORAGE_BACKEND_POLLING_INTERVAL
					.getValue());
			deletePartitionsWithoutNewUploads = determineDeletePartitionsWithoutUploadsForExternalStorageBackend(projectIds);

			includedPathsPattern = "**/" + externalStorageProjectMappingId + "/**";

			LOGGER.debug("Initialized file system external storage with options:\n{}", this::getAllOptions);
		}

		/**
		 * Both project indexes are named from the connector identifier, which setGeneratedOptions
		 * sets to "external-analysis-data".
		 */
		@Override
		protected void createArchiveIndex(ConnectorDescriptorBase.IIndexCreator indexCreator) {
			indexCreator.createProjectIndex(
					FileSystemArchiveIndex.class,
					FileSystemArchiveIndex.createIndexName(getConnectorIdentifier())
			);
			indexCreator.createProjectIndex(
					FileSystemCommitResolutionCacheIndex.class,
					FileSystemCommitResolutionCacheIndex.createIndexName(
							getConnectorIdentifier()
					)
			);
		}

		/**
		 * Replaces the placeholders in the trigger with the same names createArchiveIndex uses, so
		 * the steps open the indexes that were created.
		 */
		@Override
		protected void renameArchiveIndex(TriggerBuilder triggerBuilder) {
			triggerBuilder.resolveIndexNamePlaceholder("file-system-archive-content-placeholder",
					FileSystemArchiveIndex.createIndexName(getConnectorIdentifier()));
			triggerBuilder.resolveIndexNamePlaceholder("file-system-commit-resolution-cache-placeholder",
					FileSystemCommitResolutionCacheIndex.createIndexName(
							getConnectorIdentifier()
					));
		}

		/**
		 * The access check runs first, so a path the server option forbids fails before any client
		 * touches it. Storage, configuration and repository errors are all rethrown as one
		 * ConnectorValidationException.
		 */
		@Override
		protected void checkConnection() throws ConnectorValidationException {
			try {
				validatePathAccess();
				new FileSystemExternalStorageClient(basePath).testConnection(getRepositoryOrBucketName(), "");
			} catch (StorageException | ProjectConfigurationException | RepositoryException e) {
				throw new ConnectorValidationException(e);
			}
		}

		/**
		 * Reads the FileSystemAccessOption from the global server option index and checks the
		 * parsed base path against it. FileSystemExternalStorageConnection.createClient runs the
		 * same check at analysis time.
		 */
		private void validatePathAccess() throws StorageException, ConnectorValidationException {
			ServerOptionIndex serverOptionIndex = getContext()
					.getGlobalStorageSystem()
					.openGlobalIndex(ServerOptionIndex.class);
			Path basePathAsPath = FileSystemExternalStorageClient.parsePath(basePath);
			FileSystemAccessOption fileSystemAccessOption = FileSystemAccessOption.getOption(serverOptionIndex);
			fileSystemAccessOption.validateConnectorAccess(basePathAsPath);
		}

		@Override
		protected String getRepositoryOrBucketName() {
			// There is no bucket or repository name, and testConnection is passed this empty
			// value.
			return "";
		}

		@Override
		protected List<String> getExcludePatterns() {
			return Collections.emptyList();
		}

		/**
		 * Carries only the include pattern; the base path reaches the trigger separately as a step
		 * parameter.
		 */
		@Override
		protected FileSystemExternalStorageRepositoryInfo getRepositoryInfo() {
			return new FileSystemExternalStorageRepositoryInfo(Objects.requireNonNull(includedPathsPattern));
		}

		@Override
		protected ExternalCredentials resolveExternalAccount() throws ConnectorValidationException {
			return createFileSystemExternalStorageCredentials(basePath);
		}

		@Override
		protected SimpleArtifactStoreClientBase<FileSystemExternalStorageRepositoryInfo> getClient()
				throws ConnectorValidationException {
			// A new client is built on every call.
			return new FileSystemExternalStorageClient(basePath);
		}

		@Override
		protected Class<? extends ChangeRetrieverAnalysisStep> getChangeRetrieverTriggerName() {
			return FileSystemExternalStorageChangeRetriever.class;
		}

		@Override
		protected Class<? extends ChangePersisterAnalysisStep> getChangePersisterTriggerName() {
			return FileSystemExternalStorageChangePersister.class;
		}

		@Override
		protected Class<? extends ChangeProcessorAnalysisStep> getContentUpdaterTriggerName() {
			return FileSystemExternalStorageContentUpdater.class;
		}

	}

}
