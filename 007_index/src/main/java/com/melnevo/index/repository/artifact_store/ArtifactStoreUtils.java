/*
 * Builds artifact store repository infos from connector options and finds the newest archive paths
 * on the default branch. fetchFilesFromArtifactStore attaches the project configuration, lists
 * items through the client, drops items matching the info's exclude patterns, and keeps only the
 * default-branch paths that share the latest resolved timestamp. The two create methods fill a
 * fresh info for previews, with extraction failures ignored. getClientForProtocol builds the S3
 * client and reads a credentials process from the server options only when the backend asks for
 * one.
 */
package com.melnevo.index.repository.artifact_store;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.external.input.external_storage.EExternalStorageBackendProtocol;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;
import com.melnevo.index.repository.IFilesRetriever;
import com.melnevo.index.repository.artifact_store.artifactory.ArtifactoryRepositoryInfo;
import com.melnevo.index.repository.artifact_store.s3.S3ArtifactStore;
import com.melnevo.index.repository.artifact_store.s3.S3RepositoryInfo;
import com.melnevo.index.s3.CredentialsProcess;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.ParameterizedMessage;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.Pair;

/** Utils for the artifact store repository. */
public class ArtifactStoreUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Caps how many extraction error messages are kept for logging; failures beyond this cap are
	 * still skipped, just not recorded.
	 */
	private static final int EXCEPTION_COLLECTION_LIMIT = 10;

	/** Completes the provided RepositoryInfo, so that it can be used for previews. */
	private static void initializeRepositoryInfoForPreview(ArtifactStoreRepositoryInfoBase info,
			ConnectorConfiguration connectorConfiguration, CommitTreeIndex foreignCommitTreeIndex) {
		initializeRepositoryInfoFromConnectorOptions(info, connectorConfiguration);
		info.setIncludeAndExcludePatterns(connectorConfiguration);
		// Previews tolerate paths whose timestamp cannot be extracted, because this flag is handed
		// to the path-interpreting timestamp resolver.
		info.setIgnoreExtractionFailures(true);
		// Falls back to an empty in-memory commit tree index, so loadForeignCommitTree in the info
		// can still load a tree instead of dereferencing null when a timestamp pattern is set.
		info.setForeignCommitTreeIndex(Objects.requireNonNullElseGet(foreignCommitTreeIndex, () -> new CommitTreeIndex(new InMemoryStore())));
		info.initializeInMemoryIndexes();
	}

	/**
	 * Options are looked up by their display names, and each value is stored as returned, so later
	 * null checks in the info decide whether that extraction runs.
	 */
	private static void initializeRepositoryInfoFromConnectorOptions(ArtifactStoreRepositoryInfoBase info,
			ConnectorConfiguration connectorConfiguration) {
		info.setRepositoryOrBucketName(connectorConfiguration);
		info.setBranchExtractionPattern(
				connectorConfiguration.getOptionValue("Branch Extraction Pattern"));
		info.setTimestampExtractionPattern(
				connectorConfiguration.getOptionValue("Timestamp Extraction Pattern"));
		info.setTimestampInterpretation(
				connectorConfiguration.getOptionValue("Timestamp Interpretation"));
		info.setPrefixExtractionPattern(
				connectorConfiguration.getOptionValue("Prefix Extraction Pattern"));
	}


	/** Retrieves the files from the artifact store. */
	public static <T extends ArtifactStoreRepositoryInfoBase> Collection<String> fetchFilesFromArtifactStore(
			IFilesRetriever.ProjectMetaInfo projectMetaInfo, ConnectorConfiguration connectorConfiguration, T info,
			SimpleArtifactStoreClientBase<T> client) throws RepositoryException, ProjectConfigurationException {
		// Without an existing project the info keeps any configuration it already had, and if none
		// was ever set, connector lookup during revision interpretation sees an empty list.
		if (projectMetaInfo.projectExists()) {
			info.setProjectConfiguration(projectMetaInfo.getProjectConfiguration());
		}
		String defaultBranchName = connectorConfiguration.getOptionValue("Default branch name");
		SimpleArtifactStoreClientBase.ItemQueryResultData archiveFiles = findItems(client, info);

		// Mutates the client's result list in place. When every exclude pattern is empty, the
		// predicate matches nothing and all items stay.
		archiveFiles.results.removeIf(info.getZipExcludePredicate());

		return getLatestArchivePathsOnBranch(archiveFiles.results, info, defaultBranchName);
	}

	private static <T extends ArtifactStoreRepositoryInfoBase> SimpleArtifactStoreClientBase.ItemQueryResultData findItems(
			SimpleArtifactStoreClientBase<T> client, T info) throws RepositoryException, ProjectConfigurationException {
		try {
			// A reschedule request is surfaced to callers as a RepositoryException, so they handle
			// only the declared exception types.
			return client.findItems(info, 0);
		} catch (RescheduleRequestedException e) {
			throw new RepositoryException(e);
		}
	}

	private static List<String> getLatestArchivePathsOnBranch(List<SimpleArtifactStoreClientBase.ItemData> archiveFiles, ArtifactStoreRepositoryInfoBase info, String defaultBranchName)
			throws RepositoryException {
		// Without a timestamp extraction pattern this resolver uses item creation timestamps
		// instead of parsing the path.
		IArtifactStoreTimestampResolver timestampResolver = info.createTimestampResolver();

		List<String> archivePaths = new ArrayList<>();
		// Starting at zero means items with negative timestamps are always skipped, while zero
		// timestamps are kept. Example: timestamps 5, 3, 5, 7 give [a], then 3 is skipped, then
		// [a, c], then 7 clears the list to [d].
		long latestTimestamp = 0;
		Collection<String> extractionErrors = new ArrayList<>(EXCEPTION_COLLECTION_LIMIT);
		for (SimpleArtifactStoreClientBase.ItemData archiveFile : archiveFiles) {
			String fullPath = archiveFile.getFullPath();

			String pathBranch;
			try {
				// With no branch pattern every item gets the default branch name, so none is
				// dropped by the branch filter below.
				pathBranch = info.determineBranchName(fullPath, defaultBranchName);
			} catch (ExtractionFailedException e) {
				if (extractionErrors.size() < EXCEPTION_COLLECTION_LIMIT) {
					extractionErrors.add(e.getMessage());
				}
				continue;
			}

			if (!pathBranch.equals(defaultBranchName)) {
				continue;
			}

			Optional<Pair<String, CommitDescriptor>> revisionAndTimestamp = timestampResolver.resolveRevisionAndTimestamp(archiveFile, pathBranch);

			// Items whose revision cannot be resolved are dropped without being counted as
			// extraction errors.
			if (revisionAndTimestamp.isEmpty()) {
				continue;
			}

			long currentTimestamp = revisionAndTimestamp.get().getSecond().getTimestamp();

			if (currentTimestamp < latestTimestamp) {
				continue;
			}

			// Strictly newer items reset the collected paths, while items with an equal timestamp
			// are appended, so ties at the latest time are all returned.
			if (currentTimestamp > latestTimestamp) {
				archivePaths.clear();
				latestTimestamp = currentTimestamp;
			}
			archivePaths.add(fullPath);
		}
		if (!extractionErrors.isEmpty()) {
			Consumer<Message> warnOrErrorLogger;
			// Failed extractions are logged as errors only when nothing survived, since that
			// suggests a misconfigured pattern; otherwise they are logged as warnings.
			if (archivePaths.isEmpty()) {
				LOGGER.error("No files matched the given patterns. Maybe the connector is not configured correctly?");
				warnOrErrorLogger = LOGGER::error;
			} else {
				warnOrErrorLogger = LOGGER::warn;
			}
			warnOrErrorLogger.accept(new ParameterizedMessage(
					"Some extractions failed (only showing the first {} messages):\n{}",
					EXCEPTION_COLLECTION_LIMIT, String.join("\n", extractionErrors)));
		}
		return archivePaths;
	}

	/** Creates an S3 repository info. */
	public static S3RepositoryInfo createS3RepositoryInfo(ConnectorConfiguration connectorConfiguration, CommitTreeIndex foreignCommitTreeIndex) {
		S3RepositoryInfo info = new S3RepositoryInfo();
		// The credentials process setting is applied before the shared preview initialization,
		// which then sets the name, patterns and indexes.
		info.setUseCredentialsProcess(connectorConfiguration);

		initializeRepositoryInfoForPreview(info, connectorConfiguration, foreignCommitTreeIndex);

		return info;
	}

	/** Creates an Artifactory repository info. */
	public static ArtifactoryRepositoryInfo createArtifactoryRepositoryInfo(
			ConnectorConfiguration connectorConfiguration, CommitTreeIndex foreignCommitTreeIndex) {
		ArtifactoryRepositoryInfo info = new ArtifactoryRepositoryInfo();

		initializeRepositoryInfoForPreview(info, connectorConfiguration, foreignCommitTreeIndex);

		return info;
	}

	/** Creates an artifact store client for the given protocol. */
	public static SimpleArtifactStoreClientBase<?> getClientForProtocol(ExternalStorageBackend externalStorageBackend,
			ExternalCredentials credentials, IndexLayer indexLayer)
			throws StorageException, RepositoryException, ProjectConfigurationException {
		// Only the S3 protocol is handled here; every other protocol ends in the not-supported
		// exception.
		switch (externalStorageBackend.backendProtocol()) {
			case S3:
				CredentialsProcess credentialsProcess = null;
				if (externalStorageBackend.useS3CredentialsProcess()) {
					// The global server option index is opened only when the backend requests an
					// S3 credentials process; otherwise null is passed to the client factory.
					ServerOptionIndex serverOptionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
					credentialsProcess = CredentialsProcess.readFromServerOptions(serverOptionIndex);
				}
				SimpleArtifactStoreClientBase<?> client = S3ArtifactStore.createS3ArtifactStore(credentials, credentialsProcess);
				return client;
			default:
				throw createProtocolNotSupportedException(externalStorageBackend.backendProtocol());
		}
	}

	/** Creates a new RepositoryException indicating that the {@link EExternalStorageBackendProtocol} is unsupported. */
	public static RepositoryException createProtocolNotSupportedException(EExternalStorageBackendProtocol backendProtocol) {
		return new RepositoryException("Backend protocol " + backendProtocol.name() + " is not yet supported.");
	}
}
