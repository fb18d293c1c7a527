/*
 * Builds Git repository connections from an account's external credentials plus Git-specific step
 * parameters. A connector is either created empty or filled from a descriptor, indices and a
 * branching layer, which populate both the base parameters and the Git parameters.
 * createConnection turns the credential URI and configured path suffix into a URI, looks up the
 * optional SSH private key option, and passes everything to a new GitRepositoryConnection. The key
 * lookup and URL normalization helpers are static and public, so they work without a connector
 * instance.
 */
package com.melnevo.index.repository.git;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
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

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.shared.EGitProtocol;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Melnevo repository connector for Git repositories. */
public class GitRepositoryConnector extends AccountBasedRepositoryConnectorBase<GitRepositoryConnection> {

	/**
	 * The Git specific parameters of this connector, such as the SSH key id,
	 * sub module handling and additional ref specs.
	 */
	@StepParameterObject
	protected GitRepositoryConnectorParameterStep gitParameters = new GitRepositoryConnectorParameterStep();

	/**
	 * Leaves gitParameters as the fresh instance from its field initializer.
	 */
	public GitRepositoryConnector() {
		super();
	}

	public GitRepositoryConnector(GitRepositoryConnectorDescriptor gitConnectorDescriptor,
			GitIndices gitConnectionIndices,
			IBranchingLayer branchPointerIndexBranchingLayer) throws ConnectorValidationException {
		super();
		// Copies the descriptor's code, test code and branch include/exclude patterns, branching
		// flag, path suffix and polling interval into the base parameters; createConnection later
		// appends that path suffix to the credential URI.
		baseParameters = RepositoryConnectorBaseParameterStep.builder(gitConnectorDescriptor.getConnectorIdentifier(),
						gitConnectorDescriptor.getDefaultBranchName())
				.withCodePattern(new IncludeExcludeAntPatternSupport(gitConnectorDescriptor.codeIncludePatterns,
						gitConnectorDescriptor.codeExcludePatterns))
				.withTestCodePattern(new IncludeExcludeAntPatternSupport(gitConnectorDescriptor.testCodeIncludePatterns,
						gitConnectorDescriptor.testCodeExcludePatterns))
				.withBranchPattern(gitConnectorDescriptor.branchIncludePatterns,
						gitConnectorDescriptor.branchExcludePatterns)
				.withBranchingEnabled(gitConnectorDescriptor.branchingEnabled)
				.withPathSuffix(gitConnectorDescriptor.getPathSuffix())
				.withPollingIntervalSeconds(gitConnectorDescriptor.pollingIntervalSeconds)
				.build();
		this.accountIdentifier = gitConnectorDescriptor.getAccountIdentifier();
		// Only the keys of the additional ref spec mappings become user-requested ref specs. The
		// indices passed to the builder supply the server option index that the SSH key and clone
		// directory lookups read from.
		this.gitParameters = GitRepositoryConnectorParameterStep.builder(gitConnectionIndices,
						branchPointerIndexBranchingLayer)
				.withIsIncludeSubModules(gitConnectorDescriptor.isIncludeSubModules())
				.withSshKeyIdentifier(gitConnectorDescriptor.getPrivateKeyId())
				.withSubModuleRecursionDepth(gitConnectorDescriptor.getSubModuleRecursionDepth())
				.withImportantBranchPatterns(gitConnectorDescriptor.importantBranchPatterns)
				.withUserRequestedRefSpecs(gitConnectorDescriptor.getAdditionalRefSpecMappings().keySet())
				.build();
	}

	@Override
	public GitRepositoryConnection createConnection(IProfilingMonitor profilingMonitor, ICancelable cancelable)
			throws RepositoryException {
		// The URI of these credentials, not a descriptor field, is the base of the connection URL.
		ExternalCredentials externalCredentials = getExternalCredentials();
		try {
			GitCredentials gitCredentials = new GitCredentials(externalCredentials,
					adjustGitUrlAndConvertToUri(
							externalCredentials.uri,
							getBaseParameters().getPathSuffix()
					),
					this.getPrivateKeyOption()
			);
			return new GitRepositoryConnection(getBaseParameters(), gitParameters, gitCredentials, cancelable);
		} catch (ProjectConfigurationException e) {
			// URL parsing failures surface as ProjectConfigurationException and are wrapped, so
			// callers only see RepositoryException.
			throw new RepositoryException(e);
		}
	}

	/**
	 * Returns the {@link GitPrivateKeyOption} that this repository connector
	 * refers to or null if none is required.
	 */
	protected @Nullable GitPrivateKeyOption getPrivateKeyOption() throws RepositoryException {
		// An empty optional becomes null, which matches the method's nullable contract.
		return getPrivateKeyOption(gitParameters.getServerOptionIndex(), gitParameters.getSshKeyIdentifier(), accountIdentifier).orElse(null);
	}

	/**
	 * Returns the {@link GitPrivateKeyOption} with the given SSH key id or an
	 * empty optional if no SSH key id is given.
	 */
	public static Optional<GitPrivateKeyOption> getPrivateKeyOption(ServerOptionIndex serverOptionIndex, String sshKeyIdentifier, String accountIdentifier) throws RepositoryException {
		// Without a key id, no registry lookup is made and the connection gets no private key.
		if (StringUtils.isEmpty(sshKeyIdentifier)) {
			return Optional.empty();
		}
		try {
			// Reads the "git.privatekey" multi-option entry for this key id from the given server
			// option index. The result is cast to GitPrivateKeyOption.
			return Optional.of((GitPrivateKeyOption) ServerOptionRegistry.getInstance().getServerMultiOption(
					"git.privatekey", sshKeyIdentifier,
					GitPrivateKeyOption.class, serverOptionIndex));
		} catch (StorageException e) {
			// Storage failures during the lookup are rethrown as RepositoryException with the
			// original cause attached.
			throw new RepositoryException(
					"No SSH Key setting found with the id '" + accountIdentifier + "'. Were they deleted?", e);
		}
	}

	/** Returns the configured directory for repository clones. */
	protected Path getRepositoryCloneDirectory() throws RepositoryException {
		try {
			// Reads from the same server option index as the SSH key lookup.
			return RepositoryCloneOption.getRepositoryCloneDirectory(gitParameters.getServerOptionIndex());
		} catch (StorageException e) {
			throw new RepositoryException(
					"No working directory configured. Please configure one under Admin > Settings", e);
		}
	}

	/**
	 * Rewrites a {@code git@} url via {@link GitUtils#rewriteGitAtUrl(String)}
	 * and parses it as URI. Existing local paths without protocol get the file
	 * protocol prefix.
	 */
	public static URI adjustGitUrlAndConvertToUri(String url) throws ProjectConfigurationException {
		// Delegates to the two-argument variant with an empty path suffix.
		return adjustGitUrlAndConvertToUri(url, "");
	}

	/**
	 * Appends the path suffix to the url, rewrites a {@code git@} url via
	 * {@link GitUtils#rewriteGitAtUrl(String)} and parses it as URI. Existing
	 * local paths without protocol get the file protocol prefix.
	 */
	public static URI adjustGitUrlAndConvertToUri(String url, String pathSuffix) throws ProjectConfigurationException {
		// The suffix is appended before the git@ rewrite, so the rewrite sees the complete URL.
		String combinedUrl = concatenateUriAndPathSuffix(url, pathSuffix);
		String newUrl = GitUtils.rewriteGitAtUrl(combinedUrl);

		Optional<EGitProtocol> protocol = EGitProtocol.fromUri(newUrl);
		try {
			// The file prefix is added only when no protocol is recognized and the string names an
			// existing file or directory. For example, an existing local directory /srv/repos/app
			// gets the file prefix, while a path without protocol that does not exist is parsed
			// unchanged.
			if (protocol.isEmpty() && new File(newUrl).exists()) {
				return UrlUtils.parseUri(EGitProtocol.FILE.getUrlPrefix() + newUrl);
			}
			return UrlUtils.parseUri(newUrl);
		} catch (URISyntaxException e) {
			// Syntax errors become ProjectConfigurationException, which createConnection wraps
			// again as RepositoryException.
			throw new ProjectConfigurationException(e);
		}
	}

}
