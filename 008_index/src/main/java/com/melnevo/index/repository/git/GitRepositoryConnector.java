/*
 * Builds a Git repository connector from a descriptor and creates connections that carry the
 * account's credentials. The descriptor constructor fills the base parameters (code, test-code and
 * branch patterns, branching, path suffix, polling interval) and the Git parameters (submodules,
 * SSH key id, important branches, refspecs, connector type), and stores the account identifier.
 * createConnection later reads these to turn the account's URL into a URI with the path suffix and
 * to load the optional private key. The static helpers normalize user-entered URLs and look up SSH
 * keys, and they rethrow storage failures as RepositoryException.
 */
package com.melnevo.index.repository.git;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.options.RepositoryCloneOption;
import com.melnevo.index.repository.base.AccountBasedRepositoryConnectorBase;
import com.melnevo.index.repository.base.RepositoryConnectorBaseParameterStep;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.Optional;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.IncludeExcludePatternSupportBase;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.shared.EGitProtocol;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Git repository
 */
public class GitRepositoryConnector extends AccountBasedRepositoryConnectorBase<GitRepositoryConnection> {
    /** Git parameters */
    @StepParameterObject
    protected GitRepositoryConnectorParameterStep gitParameters = new GitRepositoryConnectorParameterStep();

    public GitRepositoryConnector() {
        // gitParameters keeps the default step created at the field; in this class,
        // accountIdentifier and baseParameters are assigned only by the descriptor constructor.
        super();
    }

    public GitRepositoryConnector(GitRepositoryConnectorDescriptor gitConnectorDescriptor, GitIndices gitConnectionIndices,
                           IBranchingLayer branchPointerIndexBranchingLayer) throws ConnectorValidationException {
        // The test-code matcher depends on the descriptor's pattern type, while code patterns are
        // always matched as Ant patterns.
        IncludeExcludePatternSupportBase testCodePatternSupport = getIncludeExcludePatternSupport(gitConnectorDescriptor);

        baseParameters = RepositoryConnectorBaseParameterStep.builder(
                        gitConnectorDescriptor.getConnectorIdentifier(),
                        gitConnectorDescriptor.getDefaultBranchName())
                .withCodePattern(
                        new IncludeExcludeAntPatternSupport(gitConnectorDescriptor.codeIncludePatterns, gitConnectorDescriptor.codeExcludePatterns)
                )
                .withTestCodePatternType(gitConnectorDescriptor.testCodePatternType)
                .withTestCodePattern(testCodePatternSupport)
                .withBranchPattern(gitConnectorDescriptor.branchIncludePatterns, gitConnectorDescriptor.branchExcludePatterns)
                .withBranchingEnabled(gitConnectorDescriptor.branchingEnabled)
                .withPathSuffix(gitConnectorDescriptor.getPathSuffix())
                .withPollingInterval(gitConnectorDescriptor.pollingInterval)
                .build();
        accountIdentifier = gitConnectorDescriptor.getAccountIdentifier();
        // Only the keys of the additional refspec mappings are passed on as the refspecs the user
        // requested.
        this.gitParameters = GitRepositoryConnectorParameterStep.builder(gitConnectionIndices, branchPointerIndexBranchingLayer)
                .withIsIncludeSubModules(gitConnectorDescriptor.isIncludeSubModules())
                .withSshKeyIdentifier(gitConnectorDescriptor.getPrivateKeyId())
                .withSubModuleRecursionDepth(gitConnectorDescriptor.getSubModuleRecursionDepth())
                .withImportantBranchPatterns(gitConnectorDescriptor.importantBranchPatterns)
                .withUserRequestedRefSpecs(gitConnectorDescriptor.getAdditionalRefSpecMappings().keySet())
                .withConnectorType(gitConnectorDescriptor.getRepositoryType())
                .build();
    }

    private static @NonNull IncludeExcludePatternSupportBase getIncludeExcludePatternSupport(GitRepositoryConnectorDescriptor gitConnectorDescriptor) {
        // The switch covers ANT and REGEX without a default, so a null pattern type throws a
        // NullPointerException here.
        IncludeExcludePatternSupportBase testCodePatternSupport = switch (gitConnectorDescriptor.testCodePatternType) {
            case ANT -> new IncludeExcludeAntPatternSupport(
                    gitConnectorDescriptor.testCodeIncludePatterns, gitConnectorDescriptor.testCodeExcludePatterns
            );
            case REGEX -> new IncludeExcludeRegexSupport(
                    gitConnectorDescriptor.testCodeIncludePatterns, gitConnectorDescriptor.testCodeExcludePatterns
            );
        };
        return testCodePatternSupport;
    }

    @Override
    public GitRepositoryConnection createConnection(IProfilingMonitor profilingMonitor, ICancelable cancelable,
                                                    IParallelTaskExecutor parallelTaskExecutor) throws RepositoryException {
        // The account's URL is joined with the path suffix and normalized; a URL that cannot be
        // converted makes a ProjectConfigurationException, which is rethrown as
        // RepositoryException.
        ExternalAccount externalAccount = getExternalAccount();
        try {
            GitCredentials gitCredentials = new GitCredentials(externalAccount,
                    adjustGitUrlAndConvertToUri(
                            externalAccount.uri, getBaseParameters().getPathSuffix()
                    ),
                    getPrivateKeyOption()
            );
            return new GitRepositoryConnection(getBaseParameters(), gitParameters, gitCredentials, cancelable);
        } catch (ProjectConfigurationException e) {
            throw new RepositoryException(e);
        }
    }

    protected @Nullable GitPrivateKeyOption getPrivateKeyOption() throws RepositoryException {
        // An empty Optional becomes null, meaning no SSH key is used.
        return getPrivateKeyOption(gitParameters.getServerOptionIndex(), gitParameters.getSshKeyIdentifier(), accountIdentifier).orElse(null);
    }

    public static Optional<GitPrivateKeyOption> getPrivateKeyOption(
            ServerOptionIndex serverOptionIndex, String sshKeyIdentifier, String accountIdentifier) throws RepositoryException {
        // An empty key id yields an empty Optional without touching the option registry.
        if (StringUtils.isEmpty(sshKeyIdentifier)) {
            return Optional.empty();
        }

        try {
            return Optional.of((GitPrivateKeyOption) ServerOptionRegistry.getInstance().getServerMultiOption("git.privatekey", sshKeyIdentifier,
                    GitPrivateKeyOption.class, serverOptionIndex));
        } catch (StorageException e) {
            // A StorageException from the lookup is wrapped with a message asking whether the key
            // settings were deleted.
            throw new RepositoryException(
                    "No SSH Key setting found with the id '" + accountIdentifier + "'. Were they deleted?", e);
        }
    }

    protected Path getRepositoryCloneDirectory() throws RepositoryException {
        try {
            return RepositoryCloneOption.getRepositoryCloneDirectory(gitParameters.getServerOptionIndex());
        } catch (StorageException e) {
            // The clone directory comes from the server options, and a storage failure is reported
            // as a missing working directory.
            throw new RepositoryException("No working directory configured. Please configure one under Admin > Settings", e);
        }
    }

    /**
     * Adjusts the given URL like {@link #adjustGitUrlAndConvertToUri(String, String)}, without a path suffix.
     */
    public static URI adjustGitUrlAndConvertToUri(String url) throws ProjectConfigurationException {
        // Passes an empty suffix, so only the URL rewriting and the file-scheme handling apply.
        return adjustGitUrlAndConvertToUri(url, "");
    }

    /**
     * This method modifies the url to rewrite Git "at" (@) urls of the
     * form user@host:path/to/repo.git to URIs of the form ssh://user@host:port/path/to/repo.git
     * if shorthand is not used.
     *
     * @param url        the URL to modify
     * @param pathSuffix URL suffix defining the path below the repository to analyze. Optional.
     * @throws ProjectConfigurationException if the URL could not be converted this way
     */
    public static URI adjustGitUrlAndConvertToUri(String url, String pathSuffix) throws ProjectConfigurationException {
        // The suffix is appended before rewriting, so the shorthand rewrite sees the full URL.
        String combinedUrl = concatenateUriAndPathSuffix(url, pathSuffix);
        String newUrl = GitUtils.rewriteGitAtUrl(combinedUrl);
        var protocol = EGitProtocol.fromUri(newUrl);
        try {
            // The file prefix is added only when no known protocol matches and the string names an
            // existing local file or directory; a path that does not exist goes to parseUri
            // unchanged.
            if (protocol.isEmpty() && new File(newUrl).exists()) {
                newUrl = EGitProtocol.FILE.getUrlPrefix() + newUrl;
            }

            // A URISyntaxException from parsing is rethrown as ProjectConfigurationException,
            // which callers such as createConnection wrap again.
            return UrlUtils.parseUri(newUrl);
        } catch (URISyntaxException e) {
            throw new ProjectConfigurationException(e);
        }
    }
}
