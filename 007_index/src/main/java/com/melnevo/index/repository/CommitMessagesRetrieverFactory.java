/*
 * Builds commit messages retrievers from a fixed immutable map that links each supported connector
 * type to an initializer. The initializer is a constructor reference or a small lambda. A lookup
 * miss becomes a BadRequestException whose message names every supported connector. A hit calls
 * the stored initializer with the storage system and interaction logger, so each call creates a
 * new retriever.
 */
package com.melnevo.index.repository;

import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.index.repository.git.GitCommitMessagesRetriever;
import com.melnevo.index.repository.git.azure_devops.AzureDevOpsGitCommitMessagesRetriever;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudDataRetriever;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerCommitMessagesRetriever;
import com.melnevo.index.repository.git.gerrit.GerritCommitMessagesRetriever;
import com.melnevo.index.repository.git.github.GitHubDataRetriever;
import com.melnevo.index.repository.git.gitlab.GitLabCommitMessagesRetriever;
import com.melnevo.index.repository.git.scm_manager.ScmManagerCommitMessagesRetriever;
import com.melnevo.index.repository.sap.abapsystem.AbapCommitMessagesRetriever;
import com.melnevo.index.repository.svn.SVNCommitMessageRetriever;
import com.melnevo.index.repository.tfs.TFSCommitMessagesRetriever;

import jakarta.ws.rs.BadRequestException;

import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Maps {@link ERepositoryConnector repository connector} to corresponding {@link ICommitMessagesRetriever commit
 * messages retriever}.
 */
public class CommitMessagesRetrieverFactory {

	/** Mapping between the connector of the repository and its corresponding commit message retriever */
	private static final Map<ERepositoryConnector, CommitMessagesRetrieverInitializer> SUPPORTED_SYSTEMS = Map.ofEntries(
			Map.entry(ERepositoryConnector.ABAP_GIT, AbapCommitMessagesRetriever::new),
			Map.entry(ERepositoryConnector.AZURE_DEVOPS_GIT, AzureDevOpsGitCommitMessagesRetriever::new),
			Map.entry(ERepositoryConnector.BITBUCKET, BitbucketCloudDataRetriever::new),
			Map.entry(ERepositoryConnector.BITBUCKET_SERVER, BitbucketServerCommitMessagesRetriever::new),
			Map.entry(ERepositoryConnector.GERRIT, GerritCommitMessagesRetriever::new),
			Map.entry(ERepositoryConnector.GIT, GitCommitMessagesRetriever::new),
			Map.entry(ERepositoryConnector.GITHUB, GitHubDataRetriever::new),
			Map.entry(ERepositoryConnector.GITLAB, GitLabCommitMessagesRetriever::new),
			Map.entry(ERepositoryConnector.SCM_MANAGER, ScmManagerCommitMessagesRetriever::new),
			Map.entry(ERepositoryConnector.SVN, (storageSystem, logger) -> new SVNCommitMessageRetriever()),
			Map.entry(ERepositoryConnector.TFS, (storageSystem, logger) -> new TFSCommitMessagesRetriever())
	);

	/**
	 * Returns a {@link ICommitMessagesRetriever} for the given {@link ERepositoryConnector}.
	 *
	 * @throws BadRequestException if the repository type is currently not supported.
	 */
	public static ICommitMessagesRetriever getCommitMessagesRetriever(ERepositoryConnector repositoryConnector,
			GlobalStorageSystem storageSystem, Logger interactionLogger) throws StorageException {
		// Connectors absent from the map, for example FILE_SYSTEM, S3, ARTIFACTORY or GITEA, come
		// back as null here.
		CommitMessagesRetrieverInitializer commitMessagesRetrieverInitializer =
				SUPPORTED_SYSTEMS.get(repositoryConnector);
		if (commitMessagesRetrieverInitializer == null) {
			// A miss is reported as a client error (HTTP 400) instead of a null return, unlike the
			// branch and files factories.
			throw new BadRequestException("Unsupported Version Control System: " + repositoryConnector.getReadableName() +
					"\n  Current supported Version Control Systems: " + listSupportedSystems());
		}
		// Any StorageException from the initializer reaches the caller unchanged; the SVN and TFS
		// entries ignore both arguments.
		return commitMessagesRetrieverInitializer.init(storageSystem, interactionLogger);
	}

	/** Human-readable list of the {@link #SUPPORTED_SYSTEMS} */
	private static String listSupportedSystems() {
		// Map.ofEntries leaves iteration order unspecified, so the order of the names is not
		// fixed; the list is never empty because the map holds eleven entries.
		return SUPPORTED_SYSTEMS.keySet()
				.stream()
				.map(ERepositoryConnector::getReadableName)
				.collect(Collectors.joining(", "));
	}

	/**
	 * Initializes a commit messages retriever for a specific repository connector.
	 */
	@FunctionalInterface
	private interface CommitMessagesRetrieverInitializer {

		/**
		 * Matches constructors taking a storage system and a logger, which lets the map hold plain
		 * constructor references; retrievers with no-argument constructors are wrapped in lambdas
		 * that drop both parameters.
		 */
		ICommitMessagesRetriever init(GlobalStorageSystem storageSystem, Logger interactionLogger)
				throws StorageException;

	}
}
