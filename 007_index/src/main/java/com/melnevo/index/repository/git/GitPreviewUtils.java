package com.melnevo.index.repository.git;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.options.RepositoryCloneOption;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.EGitProtocol;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;

/**
 * Util methods for git connector preview service
 */
public class GitPreviewUtils {

	public static EGitProtocol getGitProtocol(URI location) throws ProjectConfigurationException {
		Optional<EGitProtocol> optionalProtocol = EGitProtocol.fromUri(location.toString());
		if (optionalProtocol.isEmpty()) {
			throw new ProjectConfigurationException("Unknown/unsupported protocol for GIT repo at: " + location);
		}
		return optionalProtocol.get();
	}

	public static MelnevoGitCredentialsProvider getCredentialsProvider(ServerOptionIndex serverOptionIndex,
																		 EGitProtocol protocol,
																		 @Nullable ExternalCredentials credentials,
																		 String sshPrivateKeyId) throws RepositoryException {
		// The plain git protocol carries no credentials, so no provider is returned at all, not
		// even an empty one.
		if (protocol == EGitProtocol.GIT) {
			return null;
		}
		// No credentials still gives a provider, but an empty one, for protocols other than plain
		// git.
		if (credentials == null) {
			return GitUtils.createEmptyCredentialsProvider();
		}

		return GitUtils.createCredentialsProvider(credentials.username, credentials.password,
				getPrivateKey(serverOptionIndex, sshPrivateKeyId));
	}

	/**
	 * Retrieve the private key for the provided key identifier if it is not empty.
	 */
	private static @Nullable GitPrivateKeyOption getPrivateKey(ServerOptionIndex serverOptionIndex,
															   String sshPrivateKeyId) throws RepositoryException {
		// An empty or missing key ID means the user name and password are used without an SSH key.
		if (StringUtils.isEmpty(sshPrivateKeyId)) {
			return null;
		}

		try {
			return ServerOptionRegistry.getInstance()
					.getServerMultiOption(GitPrivateKeyOption.OPTION_ID, sshPrivateKeyId,
							GitPrivateKeyOption.class, serverOptionIndex);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Clone the repository at the given location and returns the list of files at the head of the default branch
	 */
	public static List<String> retrieveFilesFromGit(URI location, ConnectorConfiguration connectorConfiguration, ServerOptionIndex serverOptionIndex,
													@Nullable ExternalCredentials credentials, boolean isGerrit) throws RepositoryException, ProjectConfigurationException {
		EGitProtocol protocol = getGitProtocol(location);
		MelnevoGitCredentialsProvider credentialsProvider = getCredentialsProvider(serverOptionIndex, protocol,
				credentials, connectorConfiguration.getOptionValue("SSH Private Key ID"));

		return retrieveFilesFromGit(location, connectorConfiguration, serverOptionIndex, credentialsProvider, isGerrit);
	}

	/**
	 * Clone the repository at the given location and returns the list of files at the head of the default branch
	 */
	public static List<String> retrieveFilesFromGit(URI location, ConnectorConfiguration connectorConfiguration,
													ServerOptionIndex serverOptionIndex,
													MelnevoGitCredentialsProvider credentialsProvider,
													boolean isGerrit) throws RepositoryException {
		// Clone repository to the local clone location
		try (Repository repo = cloneAndSetUpRepository(location, connectorConfiguration, serverOptionIndex, credentialsProvider, isGerrit)) {
			// The tree is read from the remote ref of the branch, resolved against the local
			// clone.
			String branchName = connectorConfiguration.getOptionValue("Default branch name");
			return collectFilesFromRepoHeadOnBranch(repo, branchName, location, credentialsProvider);
		}
	}

	/**
	 * Collects the paths of all files in the tree of the head commit of the given branch
	 */
	private static List<String> collectFilesFromRepoHeadOnBranch(Repository repo, String branchName,
																 URI location,
																 MelnevoGitCredentialsProvider credentialsProvider)
			throws RepositoryException {
		// The branch ref is looked up on the remote, not in the local clone. The object it names
		// has to exist in the clone for the parse below to succeed.
		Ref branch = GitBranchRetriever.getRefForGitBranch(branchName, location, credentialsProvider)
				.orElseThrow(() -> new RepositoryException("Branch '" + branchName + "' could not be found " +
						"in the repository"));

		try (RevWalk walk = new RevWalk(repo)) {
			List<String> files = new ArrayList<>();
			RevCommit commit = walk.parseCommit(branch.getObjectId());
			RevTree tree = commit.getTree();
			try (TreeWalk treeWalk = new TreeWalk(repo)) {
				treeWalk.addTree(tree);
				treeWalk.setRecursive(true);
				// With recursive mode on, only file paths are listed; directories are walked into
				// but never returned themselves.
				while (treeWalk.next()) {
					files.add(treeWalk.getPathString());
				}
			}
			return files;
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Clone the repository at the given location and returns the list of the messages associated with the latest 10 
	 * comits at the provided branch
	 */
	public static List<String> retrieveCommitMessagesFromGit(String branchName, URI location,
															 ConnectorConfiguration connectorConfiguration, ServerOptionIndex serverOptionIndex,
															 ExternalCredentials credentials, boolean isGerrit)
			throws RepositoryException, ProjectConfigurationException {
		EGitProtocol protocol = getGitProtocol(location);
		MelnevoGitCredentialsProvider credentialsProvider = getCredentialsProvider(serverOptionIndex, protocol,
				credentials, connectorConfiguration.getOptionValue("SSH Private Key ID"));

		return retrieveCommitMessagesFromGit(branchName, location, connectorConfiguration,
				serverOptionIndex, credentialsProvider, isGerrit);
	}

	/**
	 * Clone the repository at the given location and returns the list of the messages associated with the latest 10 
	 * comits at the provided branch
	 */
	private static List<String> retrieveCommitMessagesFromGit(String branchName, URI location,
															  ConnectorConfiguration connectorConfiguration,
															  ServerOptionIndex serverOptionIndex,
															  MelnevoGitCredentialsProvider credentialsProvider,
															  boolean isGerrit) throws RepositoryException {
		// Clone repository to the local clone location
		try (Repository repo = cloneAndSetUpRepository(location, connectorConfiguration, serverOptionIndex, credentialsProvider, isGerrit)) {
			return collectCommitsFromRepoHeadOnBranch(repo, branchName, location, credentialsProvider);
		}
	}

	/**
	 * Determines the messages of the 10 most recent commits of the given branch
	 */
	private static List<String> collectCommitsFromRepoHeadOnBranch(Repository repo, String branchName, URI location,
																   MelnevoGitCredentialsProvider credentialsProvider)
			throws RepositoryException {
		Ref branch = GitBranchRetriever.getRefForGitBranch(branchName, location, credentialsProvider)
				.orElseThrow(() -> new RepositoryException("Branch '" + branchName + "' could not be found " +
						"in the repository"));

		try (RevWalk walk = new RevWalk(repo)) {
			ArrayList<String> commits = new ArrayList<>();
			RevCommit commit = walk.parseCommit(branch.getObjectId());
			walk.markStart(commit);
			for (RevCommit rev : walk) {
				// Stops after 10 messages, in the walk's default order starting from the branch
				// tip. A branch with fewer commits gives a shorter list.
				if (commits.size() == 10) {
					break;
				}
				commits.add(rev.getFullMessage());
			}
			walk.dispose();
			return commits;
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Return the local location where the provided remote repository shall be cloned to
	 */
	private static Path getClonePathForGit(URI location, ServerOptionIndex serverOptionIndex, boolean isGerrit,
										   Long gerritMinimumCreationTimestamp)
			throws RepositoryException {
		try {
			return GitRepositoryBase
					.getLocalCloneLocation(RepositoryCloneOption.getRepositoryCloneDirectory(serverOptionIndex),
							location,
							isGerrit, gerritMinimumCreationTimestamp);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	private static Repository cloneAndSetUpRepository(URI location, ConnectorConfiguration connectorConfiguration,
													  ServerOptionIndex serverOptionIndex,
													  MelnevoGitCredentialsProvider credentialsProvider,
													  boolean isGerrit) throws RepositoryException {
		// Stays null unless the repository is Gerrit and a minimum creation date is set; the value
		// feeds into the clone location.
		Long gerritMinimumCreationTimestamp = null;
		if (isGerrit) {
			String optionValue = connectorConfiguration.getOptionValue("Minimum Change Creation Date");
			if (!StringUtils.isEmpty(optionValue)) {
				gerritMinimumCreationTimestamp = ConnectorUtils.getTimestampForEndDate(optionValue).orElse(null);
			}
		}
		Path gitClonePath = getClonePathForGit(location, serverOptionIndex, isGerrit,
				gerritMinimumCreationTimestamp);

		// If the clone path is the same as the location, the location is a local repository, and
		// it must already exist because nothing can be cloned into it.
		if (gitClonePath.toUri().equals(location) && !Files.exists(gitClonePath)) {
			throw new RepositoryException(
					"There is no git repository at the expected location: " + location);
		}
		String defaultBranch = connectorConfiguration.getOptionValue("Default branch name");
		return GitUtils
				.cloneAndSetUpRepository(gitClonePath, location, credentialsProvider, ICancelable.neverCanceled(),
						defaultBranch);
	}
}
