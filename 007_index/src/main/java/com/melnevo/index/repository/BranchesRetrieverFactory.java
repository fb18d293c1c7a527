/*
 * Chooses and builds a branch retriever for a repository connector type. The public entry reads
 * the connector's path suffix option and tries the Git-family switch first. Only when that switch
 * yields null does it fall through to a second switch for Artifactory, multi-version file system,
 * S3, SVN and TFS. Anything else yields null. The Git-family helper opens three global indexes
 * from the storage system before it switches, and gives each retriever only the ones it uses.
 */
package com.melnevo.index.repository;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.authenticate.github.index.GitHubInstallationIndex;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.artifact_store.artifactory.ArtifactoryBranchRetriever;
import com.melnevo.index.repository.artifact_store.s3.S3BranchRetriever;
import com.melnevo.index.repository.filesystem.multiversion.MultiVersionFileSystemBranchRetriever;
import com.melnevo.index.repository.git.GitBranchRetriever;
import com.melnevo.index.repository.git.azure_devops.AzureDevOpsGitBranchRetriever;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudDataRetriever;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerBranchRetriever;
import com.melnevo.index.repository.git.gerrit.GerritBranchRetriever;
import com.melnevo.index.repository.git.gitea.GiteaBranchRetriever;
import com.melnevo.index.repository.git.github.GitHubDataRetriever;
import com.melnevo.index.repository.git.gitlab.GitLabBranchRetriever;
import com.melnevo.index.repository.git.scm_manager.ScmManagerBranchRetriever;
import com.melnevo.index.repository.sap.abapsystem.AbapBranchRetriever;
import com.melnevo.index.repository.svn.SVNBranchRetriever;
import com.melnevo.index.repository.tfs.TfsBranchRetriever;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

public class BranchesRetrieverFactory {

	/**
	 * Gets a branch retriever that can retrieve the list of branches from that connector, or null if the connector
	 * is not supported.
	 */
	public static IBranchRetriever getBranchRetriever(ConnectorConfiguration connectorConfiguration,
			ERepositoryConnector repositoryConnector, GlobalStorageSystem storageSystem, Logger interactionLogger)
			throws StorageException {
		// Read once here and passed to the Git-family helper, where only the Gerrit and plain Git
		// retrievers use it.
		String pathSuffix = connectorConfiguration.getOptionValue("Path suffix");

		// Git-family connectors are resolved first, and a null from the helper is the signal to
		// try the second switch. Because the helper opens its indexes before switching, a
		// StorageException can surface for any connector, not only Git-based ones.
		IBranchRetriever branchRetriever =
				getGitBasedBranchRetriever(repositoryConnector, pathSuffix, storageSystem, interactionLogger);
		if (branchRetriever != null) {
			return branchRetriever;
		}

		IBranchRetriever retriever;
		// None of these non-Git retrievers takes the storage system or an index, and only
		// Artifactory receives the interaction logger.
		switch (repositoryConnector) {
			case ARTIFACTORY:
				retriever = new ArtifactoryBranchRetriever(interactionLogger);
				break;
			case MULTI_VERSION_FILE_SYSTEM:
				retriever = new MultiVersionFileSystemBranchRetriever();
				break;
			case S3:
				retriever = new S3BranchRetriever();
				break;
			case SVN:
				retriever = new SVNBranchRetriever();
				break;
			case TFS:
				retriever = new TfsBranchRetriever();
				break;
			// Connectors handled by neither switch, such as FILE_SYSTEM, end here, and the factory
			// returns null for them.
			default:
				retriever = null;
				break;
		}
		return retriever;
	}

	private static IBranchRetriever getGitBasedBranchRetriever(ERepositoryConnector repositoryConnector,
			String pathSuffix, GlobalStorageSystem storageSystem, Logger interactionLogger) throws StorageException {
		// All three indexes are opened on every call, even when the switch picks a retriever that
		// uses none of them or falls to the null default.
		ServerOptionIndex serverOptionIndex = storageSystem.openGlobalIndex(ServerOptionIndex.class);
		AccessTokenIndex accessTokenIndex = storageSystem.openGlobalIndex(AccessTokenIndex.class);
		GitHubInstallationIndex githubInstallationIndex = storageSystem.openGlobalIndex(GitHubInstallationIndex.class);

		IBranchRetriever retriever;
		switch (repositoryConnector) {
			case ABAP_GIT:
				retriever = new AbapBranchRetriever(serverOptionIndex);
				break;
			case AZURE_DEVOPS_GIT:
				retriever = new AzureDevOpsGitBranchRetriever(serverOptionIndex, interactionLogger);
				break;
			case BITBUCKET:
				// Bitbucket Cloud is the only retriever here that also receives the whole storage
				// system.
				retriever = new BitbucketCloudDataRetriever(accessTokenIndex, serverOptionIndex, storageSystem);
				break;
			case BITBUCKET_SERVER:
				retriever = new BitbucketServerBranchRetriever(interactionLogger);
				break;
			case GERRIT:
				retriever = new GerritBranchRetriever(serverOptionIndex, pathSuffix);
				break;
			case GIT:
				retriever = new GitBranchRetriever(serverOptionIndex, pathSuffix);
				break;
			case GITHUB:
				// GitHub is the only case that uses the installation index.
				retriever = new GitHubDataRetriever(githubInstallationIndex, accessTokenIndex, serverOptionIndex, interactionLogger);
				break;
			case GITLAB:
				retriever = new GitLabBranchRetriever(interactionLogger);
				break;
			case SCM_MANAGER:
				retriever = new ScmManagerBranchRetriever(interactionLogger);
				break;
			case GITEA:
				retriever = new GiteaBranchRetriever(interactionLogger);
				break;
			default:
				retriever = null;
				break;
		}
		return retriever;
	}
}
