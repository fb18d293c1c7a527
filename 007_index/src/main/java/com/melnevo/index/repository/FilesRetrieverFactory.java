/*
 * Builds a files retriever for a connector type in two steps. A first switch covers Artifactory,
 * the two file-system kinds, S3, SVN and TFS. Its default branch hands every other connector to a
 * Git-family switch. Connectors matched by neither switch yield null. Compared with the branch
 * factory, the order of the two switches is reversed, and the non-Git cases open the server option
 * index only when they need it.
 */
package com.melnevo.index.repository;

import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.authenticate.github.index.GitHubInstallationIndex;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.artifact_store.artifactory.ArtifactoryFilesRetriever;
import com.melnevo.index.repository.artifact_store.s3.S3FilesRetriever;
import com.melnevo.index.repository.filesystem.FileSystemFilesRetriever;
import com.melnevo.index.repository.filesystem.multiversion.MultiVersionFileSystemFilesRetriever;
import com.melnevo.index.repository.git.GitFilesRetriever;
import com.melnevo.index.repository.git.azure_devops.AzureDevOpsGitFilesRetriever;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudDataRetriever;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerFilesRetriever;
import com.melnevo.index.repository.git.gerrit.GerritFilesRetriever;
import com.melnevo.index.repository.git.gitea.GiteaFilesRetriever;
import com.melnevo.index.repository.git.github.GitHubDataRetriever;
import com.melnevo.index.repository.git.gitlab.GitLabFilesRetriever;
import com.melnevo.index.repository.git.scm_manager.ScmManagerFilesRetriever;
import com.melnevo.index.repository.sap.abapsystem.AbapFilesRetriever;
import com.melnevo.index.repository.svn.SVNFilesRetriever;
import com.melnevo.index.repository.tfs.TfsFilesRetriever;

import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Creates {@link IFilesRetriever}s for different {@link ERepositoryConnector}s
 */
public class FilesRetrieverFactory {

	/** Returns a {@link IFilesRetriever} for the given {@link ERepositoryConnector}. */
	public static @Nullable IFilesRetriever getFilesRetriever(ERepositoryConnector repositoryConnector,
			GlobalStorageSystem storageSystem, Logger interactionLogger) throws StorageException {
		IFilesRetriever retriever;
		switch (repositoryConnector) {
			case ARTIFACTORY:
				retriever = new ArtifactoryFilesRetriever(interactionLogger);
				break;
			case FILE_SYSTEM:
				// FILE_SYSTEM gets a files retriever here, although the branch factory has none
				// for it.
				retriever = new FileSystemFilesRetriever(storageSystem.openGlobalIndex(ServerOptionIndex.class));
				break;
			case MULTI_VERSION_FILE_SYSTEM:
				// Each file-system case opens the server option index itself, because this switch
				// has no shared index setup.
				retriever = new MultiVersionFileSystemFilesRetriever(storageSystem.openGlobalIndex(ServerOptionIndex.class));
				break;
			case S3:
				retriever = new S3FilesRetriever();
				break;
			case SVN:
				retriever = new SVNFilesRetriever();
				break;
			case TFS:
				retriever = new TfsFilesRetriever();
				break;
			default:
				// Every connector not listed above ends up here, and a null from the helper
				// becomes this method's result.
				retriever = getGitBasedFilesRetriever(repositoryConnector, storageSystem, interactionLogger);
				break;
		}
		return retriever;
	}

	private static @Nullable IFilesRetriever getGitBasedFilesRetriever(ERepositoryConnector repositoryConnector,
			GlobalStorageSystem storageSystem, Logger interactionLogger) throws StorageException {
		// These two indexes are opened for every connector that reaches the helper, including ones
		// that end in the null default.
		ServerOptionIndex serverOptionIndex = storageSystem.openGlobalIndex(ServerOptionIndex.class);
		AccessTokenIndex accessTokenIndex = storageSystem.openGlobalIndex(AccessTokenIndex.class);
		IFilesRetriever retriever;
		switch (repositoryConnector) {
			case AZURE_DEVOPS_GIT:
				retriever = new AzureDevOpsGitFilesRetriever(serverOptionIndex, interactionLogger);
				break;
			case BITBUCKET:
				// Bitbucket Cloud receives the whole storage system in addition to the two
				// indexes.
				retriever = new BitbucketCloudDataRetriever(accessTokenIndex, serverOptionIndex, storageSystem);
				break;
			case BITBUCKET_SERVER:
				retriever = new BitbucketServerFilesRetriever(serverOptionIndex, interactionLogger);
				break;
			case GERRIT:
				retriever = new GerritFilesRetriever(serverOptionIndex);
				break;
			case GIT:
				retriever = new GitFilesRetriever(serverOptionIndex);
				break;
			case GITHUB:
				// Only GitHub needs the installation index, so it is opened inside this case
				// rather than up front as in the branch factory.
				GitHubInstallationIndex githubInstallationIndex = storageSystem.openGlobalIndex(GitHubInstallationIndex.class);
				retriever = new GitHubDataRetriever(githubInstallationIndex, accessTokenIndex, serverOptionIndex, interactionLogger);
				break;
			case GITLAB:
				retriever = new GitLabFilesRetriever(serverOptionIndex, interactionLogger);
				break;
			case SCM_MANAGER:
				retriever = new ScmManagerFilesRetriever(serverOptionIndex, interactionLogger);
				break;
			case ABAP_GIT:
				retriever = new AbapFilesRetriever(serverOptionIndex);
				break;
			case GITEA:
				retriever = new GiteaFilesRetriever(serverOptionIndex, interactionLogger);
				break;
			// Connectors listed in neither switch end here, and the null is passed back through
			// the public method to the caller.
			default:
				retriever = null;
				break;
		}
		return retriever;
	}
}
