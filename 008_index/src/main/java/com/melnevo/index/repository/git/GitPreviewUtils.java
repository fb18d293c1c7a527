/*
 * Clones a configured Git repository into the server's clone directory, fetches from its remote,
 * and reads either the recursive file list or up to ten commit messages of a branch, for
 * previewing a connector setup. The public entry points that take an ExternalAccount first derive
 * the protocol from the URI and build a credentials provider, then delegate to overloads that take
 * the provider. Each of those opens the repository through cloneAndSetUpRepository in
 * try-with-resources, so it is closed after the branch is walked. Branch refs are resolved through
 * GitBranchRetriever with the same location and provider, and a branch that cannot be found
 * becomes a RepositoryException.
 */
package com.melnevo.index.repository.git;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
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

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.EGitProtocol;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Utilities for previewing files and commit messages of a Git repository.
 */
public final class GitPreviewUtils {

    /**
     * Obtains the {@link EGitProtocol} from the given Git repository URI string.
     */
    public static EGitProtocol getGitProtocol(URI location) throws ProjectConfigurationException {
        // The URI is matched as a string, and an empty result is turned into an exception, so
        // callers either get a protocol or a ProjectConfigurationException that names the
        // location.
        Optional<EGitProtocol> optionalProtocol = EGitProtocol.fromUri(location.toString());

        if (optionalProtocol.isEmpty()) {
            throw new ProjectConfigurationException("Unknown/unsupported protocol for GIT repo at: " + location);
        }
        return optionalProtocol.get();
    }

    /**
     * Creates a {@link MelnevoGitCredentialsProvider} suitable for cloning a repository of the given {@link EGitProtocol} with
     * the given credentials.
     *
     * @param serverOptionIndex persistent storage for the server options
     * @param protocol          the protocol of the repository
     * @param credentials       the credentials to use (may be <code>null</code> if they are not relevant to the given protocol)
     * @param sshKeyId          the SSH Key id to use (may be <code>null</code> if they are not relevant to the given protocol)
     * @return a credentials provider for the repository with the given protocol. Returns <code>null</code> if no credentials are necessary.
     * @throws RepositoryException repository exception if SSH key retrieval fails.
     */
    public static MelnevoGitCredentialsProvider getCredentialsProvider(
            ServerOptionIndex serverOptionIndex, EGitProtocol protocol, @Nullable ExternalAccount credentials, String sshKeyId) throws RepositoryException {
        // For the git protocol no provider is built at all; the null is passed on as the provider
        // by the callers in this class.
        if (protocol == EGitProtocol.GIT) {
            return null;
        }

        // Without credentials an empty provider is returned instead of null, and the SSH key
        // lookup below is skipped.
        if (credentials == null) {
            /** plain anonymous access (for Gerrit) */
            return MelnevoGitCredentialsProvider.createEmptyProvider();
        }

        /** basic authentication (for HTTP) or private key authentication (for SSH) */
        GitPrivateKeyOption privateKeyOption = getPrivateKey(serverOptionIndex, sshKeyId);
        // The private key option may be null when no SSH key id is set, so the same provider type
        // covers both username/password and key-based access.
        return new MelnevoGitCredentialsProvider(credentials.username, credentials.password, privateKeyOption);
    }

    private static @Nullable GitPrivateKeyOption getPrivateKey(ServerOptionIndex serverOptionIndex, String sshKeyId)
            throws RepositoryException {
        // An empty id means no key was configured; returning null avoids a registry lookup.
        if (StringUtils.isEmpty(sshKeyId)) {
            return null;
        }
        try {
            // Reads the "git.privatekey" multi-option with this id from the given option index; a
            // StorageException is wrapped so callers handle only RepositoryException.
            return (GitPrivateKeyOption) ServerOptionRegistry.getInstance().getServerMultiOption("git.privatekey", sshKeyId,
                    GitPrivateKeyOption.class, serverOptionIndex);
        } catch (StorageException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * Reads the SSH key id from the connector option "SSH Private Key ID" and builds the provider
     * before delegating; an unknown URI scheme surfaces here as ProjectConfigurationException.
     */
    public static List<String> retrieveFilesFromGit(
            @NonNull URI location,
            @NonNull ConnectorConfiguration connectorConfiguration,
            @NonNull ServerOptionIndex serverOptionIndex,
            @Nullable ExternalAccount credentials,
            boolean isGerrit
    ) throws RepositoryException, ProjectConfigurationException {


        return retrieveFilesFromGit(location, connectorConfiguration, serverOptionIndex,
                getCredentialsProvider(serverOptionIndex, getGitProtocol(location), credentials, connectorConfiguration.getOptionValue("SSH Private Key ID")), isGerrit);
    }

    public static List<String> retrieveFilesFromGit(URI location, ConnectorConfiguration connectorConfiguration, ServerOptionIndex serverOptionIndex,
                                                    MelnevoGitCredentialsProvider credentialsProvider, boolean isGerrit
    ) throws RepositoryException {
        // The repository is closed whether listing succeeds or throws.
        try (Repository repo = cloneAndSetUpRepository(location, connectorConfiguration, serverOptionIndex, credentialsProvider, isGerrit)) {
            // The branch listed is always the connector's "Default branch name" option, not a name
            // supplied by the caller.
            String branchName = connectorConfiguration.getOptionValue("Default branch name");
            return collectFilesFromRepoHeadOnBranch(repo, branchName, location, credentialsProvider);
        }
    }

    private static List<String> collectFilesFromRepoHeadOnBranch(Repository repo,
                                                                 String branchName, URI location, MelnevoGitCredentialsProvider credentialsProvider) throws RepositoryException {
        // The ref comes from GitBranchRetriever using the remote location, while its object id is
        // parsed in the local clone, so the fetch done in cloneAndSetUpRepository must already
        // have brought that commit in.
        Ref branch = GitBranchRetriever.getRefForGitBranch(branchName, location, credentialsProvider)
                .orElseThrow(() -> new RepositoryException("Branch '" + branchName + "' could not be found in the repository"));
        try(RevWalk walk = new RevWalk(repo)) {
            List<String> files = new ArrayList<>();
            RevCommit commit = walk.parseCommit(branch.getObjectId());
            RevTree tree = commit.getTree();
            try (TreeWalk treeWalk = new TreeWalk(repo)) {
                treeWalk.addTree(tree);
                // Recursive mode descends into subtrees, so the list holds full paths of the
                // entries inside directories rather than the directory entries themselves.
                treeWalk.setRecursive(true);
                while (treeWalk.next()) {
                    files.add(treeWalk.getPathString());
                }
            }
            return files;
        } catch (IOException e) {
            // Failures while parsing the commit or walking the tree are rethrown as
            // RepositoryException.
            throw new RepositoryException(e);
        }
    }

    public static List<String> retrieveCommitMessagesFromGit(String branchName,
                                                             URI location,
                                                             ConnectorConfiguration connectorConfiguration,
                                                             ServerOptionIndex serverOptionIndex,
                                                             ExternalAccount credentials, boolean isGerrit
    ) throws RepositoryException, ProjectConfigurationException {
        EGitProtocol protocol = getGitProtocol(location);
        MelnevoGitCredentialsProvider credentialsProvider = getCredentialsProvider(serverOptionIndex, protocol, credentials,
                connectorConfiguration.getOptionValue("SSH Private Key ID"));
        return retrieveCommitMessagesFromGit(branchName, location, connectorConfiguration, serverOptionIndex, credentialsProvider, isGerrit);
    }

    private static List<String> retrieveCommitMessagesFromGit(String branchName,
                                                              URI location,
                                                              ConnectorConfiguration connectorConfiguration,
                                                              ServerOptionIndex serverOptionIndex,
                                                              MelnevoGitCredentialsProvider credentialsProvider,
                                                              boolean isGerrit) throws RepositoryException {
        try (Repository repo = cloneAndSetUpRepository(location, connectorConfiguration, serverOptionIndex, credentialsProvider, isGerrit)) {
            // Unlike the file listing, the branch here is the one named by the caller.
            return collectCommitsFromRepoHeadOnBranch(repo, branchName, location, credentialsProvider);
        }
    }

    private static List<String> collectCommitsFromRepoHeadOnBranch(Repository repo,
                                                                   String branchName, URI location, MelnevoGitCredentialsProvider credentialsProvider) throws RepositoryException {
        Ref branch = GitBranchRetriever.getRefForGitBranch(branchName, location, credentialsProvider)
                .orElseThrow(() -> new RepositoryException("Branch '" + branchName + "' could not be found in the repository"));
        try (RevWalk walk = new RevWalk(repo)) {
            ArrayList<String> commits = new ArrayList<>();
            RevCommit commit = walk.parseCommit(branch.getObjectId());
            // The walk starts at the branch head and then visits its ancestors in the RevWalk's
            // order.
            walk.markStart(commit);
            for (RevCommit rev : walk) {
                // The size check comes before adding, so at most ten messages are returned: a
                // branch with 3 commits yields 3, one with 50 yields the first ten the walk
                // visits.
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

    private static Path getClonePathForGit(
            URI location,
            ServerOptionIndex serverOptionIndex, boolean isGerrit, Long gerritMinimumCreationTimestamp, boolean isAbap) throws RepositoryException {
        try {
            // A StorageException while reading the clone directory option is wrapped as
            // RepositoryException.
            Path repositoryCloneDirectory = RepositoryCloneOption.getRepositoryCloneDirectory(
                    serverOptionIndex);
            return GitRepositoryBase.getLocalCloneLocation(repositoryCloneDirectory, location, isGerrit, gerritMinimumCreationTimestamp, isAbap);
        } catch (StorageException e) {
            throw new RepositoryException(e);
        }
    }

    private static Repository cloneAndSetUpRepository(URI location,
                                                      ConnectorConfiguration connectorConfiguration,
                                                      ServerOptionIndex serverOptionIndex,
                                                      MelnevoGitCredentialsProvider credentialsProvider, boolean isGerrit
    ) throws RepositoryException {
        // Stays null unless this is Gerrit and "Minimum Change Creation Date" is non-empty; a date
        // that yields no timestamp also leaves it null.
        Long gerritMinimumCreationTimestamp = null;
        if (isGerrit) {
            String optionValue = connectorConfiguration.getOptionValue("Minimum Change Creation Date");
            if (!StringUtils.isEmpty(optionValue)) {
                gerritMinimumCreationTimestamp = ConnectorUtils.getTimestampForEndDate(optionValue).orElse(null);
            }
        }
        Path gitClonePath = getClonePathForGit(location, serverOptionIndex, isGerrit, gerritMinimumCreationTimestamp, connectorConfiguration.isRepositoryType(ERepositoryConnector.ABAP_GIT));
        // Path.toUri gives a file URI, so this only matches when the location already points at
        // the computed local path; if nothing exists there, cloning is not attempted.
        if (gitClonePath.toUri().equals(location) && !Files.exists(gitClonePath)) {
            throw new RepositoryException("There is no git repository at the expected location: " + location);
        }

        String defaultBranch = connectorConfiguration.getOptionValue("Default branch name");

        // Clones or reuses the local copy on the default branch, then fetches from the remote;
        // neither step can be cancelled.
        Repository repo = GitUtils.cloneAndSetUpRepository(gitClonePath, location,
                credentialsProvider, ICancelable.neverCanceled(), defaultBranch);
        GitUtils.fetchFromRemote(repo, location, credentialsProvider, ICancelable.neverCanceled());
        return repo;
    }

    private GitPreviewUtils() {
        // Instantiation always fails, including through reflection.
        throw new UtilsInstantiationNotSupportedException();
    }
}
