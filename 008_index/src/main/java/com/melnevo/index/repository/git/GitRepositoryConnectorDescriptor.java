/*
 * Describes a Git repository connector: its configuration options, its validation against a local
 * or remote repository, and the indices and trigger parameters it sets up for analysis. The
 * repository URI is built from the external account URI plus a path suffix, and its protocol
 * chooses between reading a local repository directly and running an ls-remote with the resolved
 * credentials and optional SSH key. The remote branch listing is memoized per descriptor, so
 * validation and the UI branch check share one fetch. Index names from createGitRepositoryIndices
 * must match the placeholder names resolved in setCommonParametersForGitConnectors, since both
 * derive them from the same repository identifier.
 */
package com.melnevo.index.repository.git;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility;
import com.melnevo.core.analysis.trigger.ChangePersisterAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.options.FileSystemAccessOption;
import com.melnevo.index.repository.base.CredentialsBasedRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranchesIndex;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.EGitProtocol;
import org.solmerio.engine.index.shared.GitRefUtils;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.api.LsRemoteCommand;
import org.eclipse.jgit.api.TransportCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.RefSpec;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * A descriptor for git connectors.
 */
@ConnectorDescriptor
public class GitRepositoryConnectorDescriptor extends CredentialsBasedRepositoryConnectorDescriptorBase {

	/**
	 * Whether files stored via Git LFS are included.
	 *
	 * @see GitLfsClient
	 */
	@ConfigExposed(name = INCLUDE_GIT_LFS, description = "Whether files stored using Git Large File Storage (LFS) should be included in the Melnevo analysis.", visibility = EConfigVisibility.ADVANCED)
	private boolean includeGitLfs = false;

	/**
	 * Regexes in decreasing priority; validate checks that they compile, and
	 * setConnectorParameters passes them on as the "important-branch-pattern" trigger parameter.
	 */
	@ConfigExposed(name = IMPORTANT_BRANCHES, description = "Important branches are preferred in addition to the default branch when assigning commits to branches. "
			+ "List of regular expressions with decreasing priority, e.g. develop, release/.*", multilineText = true, visibility = EConfigVisibility.ADVANCED)
	public List<String> importantBranchPatterns = new ArrayList<>();

	@ConfigExposed(name = INCLUDE_SUBMODULES_OPTION, description = "Whether to transparently analyze submodules. "
			+ "Warning: If Melnevo's credentials have access to repositories beyond this project, "
			+ "a user with write access could add a submodule pointing to a restricted repository, "
			+ "granting them indirect read access to that code through Melnevo.", visibility = EConfigVisibility.ADVANCED)
	private boolean includeSubModules = false;

	/**
	 * Passed unchanged as the "sub-module-recursion-depth" trigger parameter; no range is enforced
	 * here.
	 */
	@ConfigExposed(name = SUBMODULE_RECURSION_DEPTH_OPTION, description = "The maximum recursion depth when analyzing submodules.", visibility = EConfigVisibility.ADVANCED)
	private int subModuleRecursionDepth = 10;

	/**
	 * Null or empty means no SSH key is used; otherwise getPrivateKeyOption must find a matching
	 * "git.privatekey" server option, or connecting fails.
	 */
	@ConfigExposed(name = SSH_PRIVATE_KEY_ID_OPTION, description = "The ID of the SSH private key to use when connecting to the server. "
			+ "Must match the ID of a Git Private Key configured under Admin > Settings > Git.", visibility = EConfigVisibility.ADVANCED)
	private @Nullable String privateKeyId;

	/**
	 * Each entry has the form "ref_spec -> extraction_pattern"; validate checks every entry with
	 * validateRefSpecMappingPattern, and the getters split entries the same way.
	 */
	@ConfigExposed(name = ADDITIONAL_USER_REQUESTED_REF_SPEC_MAPPINGS_OPTION, description = "Use patterns in the form of `"
			+ "+refs/builds/tags/*:refs/remotes/origin/builds/tags/* -> refs/remotes/origin/builds/tags/./.\\.(.*)"
			+ "` to fetch additional ref specs. The last part specifies a capture group which will be used to determine the displayed name "
			+ "of the fetched refs.", visibility = EConfigVisibility.EXPERT, multilineText = true)
	private List<String> additionalUserRequestedRefSpecMappings = Collections.emptyList();

	public static final String SKIP_VOTING_EMPTY_MERGE_REQUEST_NAME = "Skip Voting on merge requests without relevant changes";
	@ConfigExposed(name = SKIP_VOTING_EMPTY_MERGE_REQUEST_NAME, visibility = EConfigVisibility.EXPERT, description = "If this is true, Melnevo does not vote on merge requests that do not contain any relevant changes."
			+ "That also results in Melnevo not producing any findings badge in the merge request.")
	public boolean skipVotingForEmptyMergeRequests = false;

	public static final String IMPORTANT_BRANCHES = "Important Branches";
	public static final String SSH_PRIVATE_KEY_ID_OPTION = "SSH Private Key ID";
	private static final String INCLUDE_SUBMODULES_OPTION = "Include Submodules";
	private static final String INCLUDE_GIT_LFS = "Include files stored via Git LFS";
	private static final String SUBMODULE_RECURSION_DEPTH_OPTION = "Submodule recursion depth";
	public static final String ADDITIONAL_USER_REQUESTED_REF_SPEC_MAPPINGS_OPTION = "Fetch additional ref specs";
	/**
	 * Lazily computed branch and ref listing of the configured repository, shared by
	 * validateRemoteRepository and
	 * hasPreselectedUIBranchBeforeBranchTransformationUnlikeDefaultBranch so the repository is
	 * queried once per descriptor.
	 */
	private final SupplierWithException<GitBranchRefInfo, ConnectorValidationException> gitBranchRefInfo;

	@Override
	public URI getRepositoryUri() throws ConnectorValidationException {
		// Joins the account URI and the optional path suffix with a slash, skipping empty parts,
		// then rewrites the result with GitUtils.rewriteGitAtUrl before parsing it.
		String concatenated = concatenateNonEmptyWithSlash(resolveExternalAccount().uri, getPathSuffix());
		String normalized = GitUtils.rewriteGitAtUrl(concatenated);
		return parseUri(normalized);
	}

	public GitRepositoryConnectorDescriptor() {
		// Only this public constructor calls autoExpose; the protected one used by subclasses does
		// not.
		this(ERepositoryConnector.GIT);
		autoExpose();
	}

	protected GitRepositoryConnectorDescriptor(ERepositoryConnector type) {
		// Passes "master" as the second base-constructor argument.
		super(type, "master");
		// The lambda resolves getRepositoryUri only when first invoked, so configuration set after
		// construction is still used.
		gitBranchRefInfo = SupplierWithException.memoize(() -> getGitBranchRefInfo(getRepositoryUri()));

		// Branches matching "_anon.*" or "renovate/.*" are excluded by default; callers can still
		// change branchExcludePatterns later.
		branchExcludePatterns.add("_anon.*");

		branchExcludePatterns.add("renovate/.*");
	}

	@Override
	protected void configureIndices(IIndexCreator indexCreator) {
		super.configureIndices(indexCreator);
		// Creates the three Git-specific indices under this connector's identifier, on top of
		// those from the base class.
		createGitRepositoryIndices(indexCreator, connectorIdentifier);
	}

	@Override
	protected void configureTriggers(ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		super.configureTriggers(triggerCreator);

		setExternalLinkTemplates(triggerCreator);
	}

	@TestOnly
	public void setPrivateKeyIdForTesting(String privateKeyId) {
		this.privateKeyId = privateKeyId;
	}

	@TestOnly
	public void setImportantBranchPatterns(List<String> importantBranchPatterns) {
		this.importantBranchPatterns = importantBranchPatterns;
	}

	private void setExternalLinkTemplates(ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		triggerCreator.addMetaIndexExternalLinkTemplates(getConnectorIdentifier(), getCommitLinkTemplate(),
				getCommitInMergeRequestLinkTemplate());
	}

	/**
	 * Static so other connectors can create the same indices; the names must stay in step with
	 * setCommonParametersForGitConnectors, which resolves placeholders to exactly these three
	 * names.
	 */
	public static void createGitRepositoryIndices(IIndexCreator indexCreator, String repositoryIdentifier) {
		indexCreator.createProjectIndex(GitRepositoryInfoIndex.class,
				GitRepositoryInfoIndex.createIndexName(repositoryIdentifier));
		indexCreator.createProjectIndex(GitBranchPointerIndex.class,
				GitBranchPointerIndex.createIndexName(repositoryIdentifier));
		indexCreator.createProjectIndex(CrossRepositoryMergeRequestSourceBranchesIndex.class,
				CrossRepositoryMergeRequestSourceBranchesIndex.createIndexName(repositoryIdentifier));
	}

	@Override
	protected void setConnectorParameters(TriggerBuilder triggerBuilder, ITriggerCreator triggerCreator)
			throws ProjectConfigurationException {
		// Resolves the index-name placeholders first, so the triggers point at the indices made by
		// createGitRepositoryIndices for this connector identifier.
		setCommonParametersForGitConnectors(triggerBuilder, connectorIdentifier);
		triggerBuilder.setTriggerParameter("include-git-lfs", includeGitLfs);
		triggerBuilder.setTriggerParameter("include-sub-modules", includeSubModules);
		triggerBuilder.setTriggerParameter("sub-module-recursion-depth", subModuleRecursionDepth);
		// The SSH key parameter is only set when an ID is configured, so triggers never see a null
		// key.
		if (privateKeyId != null) {
			triggerBuilder.setTriggerParameter("git-ssh-private-key", privateKeyId);
		}
		triggerBuilder.setTriggerParameter("important-branch-pattern", ITriggerParameter.of(importantBranchPatterns));
		// Passes only the ref-spec halves of the mappings; the extraction patterns are read
		// through getAdditionalRefSpecMappings.
		triggerBuilder.setTriggerParameter("user-requested-ref-specs",
				ITriggerParameter.of(getUserRequestedRefSpecs()));
		triggerBuilder.setTriggerParameter("connector-type", getRepositoryType().name());
		// The base class adds its parameters after the Git-specific ones.
		super.setConnectorParameters(triggerBuilder, triggerCreator);
	}

	/**
	 * Sets common parameters for all triggers that are configured by git connector descriptors and resolves indices with
	 * the given prefix.
	 */
	public static void setCommonParametersForGitConnectors(TriggerBuilder trigger, String repositoryIdentifier) {
		trigger.resolveIndexNamePlaceholder("git-repository-infos-placeholder",
				GitRepositoryInfoIndex.createIndexName(repositoryIdentifier));
		trigger.resolveIndexNamePlaceholder("git-branch-pointers-placeholder",
				GitBranchPointerIndex.createIndexName(repositoryIdentifier));
		trigger.resolveIndexNamePlaceholder("cross-repo-merge-request-source-branches-placeholder",
				CrossRepositoryMergeRequestSourceBranchesIndex.createIndexName(repositoryIdentifier));
	}

	@Override
	public Class<? extends ChangeRetrieverAnalysisStep> getChangeRetrieverTriggerName() {
		return GitChangeRetriever.class;
	}

	@Override
	protected Class<? extends ChangePersisterAnalysisStep> getChangePersisterTriggerName() {
		return GitChangePersister.class;
	}

	@Override
	protected Class<? extends ChangeProcessorAnalysisStep> getContentUpdaterTriggerName() {
		return GitContentUpdater.class;
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// Checks run in a fixed order: base checks, important-branch regexes, repository
		// reachability and default branch, and finally the ref-spec mappings, so a repository
		// error is reported before any mapping error.
		super.validate();

		ConnectorUtils.validateAndReturnPatterns(importantBranchPatterns, IMPORTANT_BRANCHES);

		URI uri = getRepositoryUri();

		try {
			EGitProtocol gitProtocol = GitUtils.getProtocolFromUri(uri).orElseThrow(
					() -> new ConnectorValidationException(
							String.format("Parsed URL (%s) does not have a valid git protocol", uri)));

            // FILE repositories are opened directly from disk; SSH, HTTP and HTTPS are checked
            // with a remote ref listing; any other protocol fails the assertion.
            switch (gitProtocol) {
                case FILE -> validateLocalRepository(uri);
                case SSH, HTTP, HTTPS -> validateRemoteRepository(uri);
                default -> CCSMAssert.fail("Unsupported protocol!");
            }
        } catch(JGitInternalException e) {
            throw new ConnectorValidationException(e);
        } catch (RepositoryException e) {
            // RepositoryException messages are turned into clearer ConnectorValidationException
            // messages by the handler, which always throws.
            handleExceptionDuringRepositoryValidation(e, uri);
        }

		for (String refSpecMapping : additionalUserRequestedRefSpecMappings) {
			validateRefSpecMappingPattern(refSpecMapping);
		}
	}

	private static void handleExceptionDuringRepositoryValidation(Exception e, URI uri)
			throws ConnectorValidationException {
		String message = e.getMessage();

		// An HTML page in the ref advertisement becomes a hint that the URL must be the repository
		// root.
		if (message.contains("invalid advertisement of <!DOCTYPE html>")) {
			message = String.format("'%s' must be the root of a Git repository.", uri);
		}
		// A missing git-upload-pack service becomes a hint that the URL is not a Git repository;
		// the original message is kept at the end.
		if (message.contains("git-upload-pack not found")) {
			message = "URL does not seem to point to a valid Git repository: " + e.getMessage();
		}

		throw new ConnectorValidationException(message, e);
	}

	@Override
	protected void validateDefaultBranchName() {
		// this cannot be done without a remote access to Git, we do it later with a memoized call
	}

	private void validateLocalRepository(URI uri) throws RepositoryException, ConnectorValidationException {
		// File-system access is checked against the server option before the repository is opened.
		validateFileSystemAccess(uri);

		try (Repository repository = getLocalRepository()) {
			Path repositoryPath = Objects.requireNonNull(Paths.get(repository.getDirectory().toURI()));
			// When JGit reports the ".git" directory, its parent is taken as the working-tree root
			// so it can be compared with the configured path.
			if (repositoryPath.getFileName().equals(Paths.get(".git"))) {
				repositoryPath = repositoryPath.getParent();
			}
			Path configuredPath = Paths.get(uri);
			// Files.isSameFile resolves both paths, so a configured sub-directory of the
			// repository is rejected; for example, URL /repos/app/src against a repository at
			// /repos/app fails.
			if (!Files.isSameFile(repositoryPath, configuredPath)) {
				throw new RepositoryException(
						"URL '" + configuredPath + "' does not point to the root of the Git repository at '"
								+ repositoryPath + "'. Please note that sub-paths of a repository aren't supported.");
			}

			// Uses refs read directly from this open repository, not the memoized supplier.
			validateDefaultBranchName(getLocalRepositoryBranchRefInfoFromRepository(repository, uri), uri);
		}
		catch (IOException e) {
			// IO failures, including those from isSameFile, are wrapped so validate routes them
			// through the message handler.
			throw new RepositoryException("Error occurred during validating Git repository: " + e.getMessage(), e);
		}
	}

	@Override
	protected boolean validateRevision(String revision) {
		// Only commit hashes or HEAD refs are accepted as revisions.
		return GitRefUtils.isCommitHashOrHeadRef(revision);
	}


	private static void validateGitLfsConnection(URI uri, String username, String password)
			throws ConnectorValidationException {
		// The client is closed by try-with-resources after a single connection check; IO and
		// repository failures share one message, and a URI that cannot be derived gets its own.
		try (GitLfsClient client = new GitLfsClient(uri, username, password)) {
			client.checkConnection();
		} catch (IOException | RepositoryException e) {
			throw new ConnectorValidationException("Could not connect to the Git LFS server.", e);
		} catch (URISyntaxException e) {
			throw new ConnectorValidationException("Melnevo was unable to deduct the URI for the Git LFS server.", e);
		}
	}

	/** Validate against remote repository. */
	protected void validateRemoteRepository(URI repositoryUri) throws RepositoryException, ConnectorValidationException {
		// Uses the memoized listing, so a later UI branch check does not repeat the remote call;
		// LFS is checked only when enabled, using the resolved account's username and password.
		validateDefaultBranchName(gitBranchRefInfo.get(), repositoryUri);
		ExternalAccount credentials = resolveExternalAccount();
		if (includeGitLfs) {
			validateGitLfsConnection(repositoryUri, credentials.username, credentials.password);
		}
	}

	/**
	 * Validate whether the {@code value} contains valid ref spec and whether there is a capture group. The format is
	 * expected to be in the format {@code ref_spec -> extraction_pattern}.
	 */
	@VisibleForTesting
	public static void validateRefSpecMappingPattern(String value) throws ConnectorValidationException {
		final Pair<String, String> mappingParts;
		try {
			// splitRefSpecMapping reports a bad format through an assertion, which is turned into
			// a validation error here.
			mappingParts = splitRefSpecMapping(value);
		} catch (AssertionError e) {
			throw new ConnectorValidationException(e);
		}
		try {
			// The JGit RefSpec constructor is used only to reject malformed ref specs; the object
			// is discarded.
			new RefSpec(mappingParts.getFirst());
		} catch (IllegalArgumentException e) {
			throw new ConnectorValidationException("Invalid ref spec '" + value + "'.", e);
		}
		try {
			Pattern pattern = Pattern.compile(mappingParts.getSecond());
			if (!containsCaptureGroup(pattern)) {
				throw new ConnectorValidationException(
						"Ref spec mapping contains an extraction pattern without a capture group: '" + pattern.pattern()
								+ "'.");
			}

		} catch (PatternSyntaxException e) {
			throw new ConnectorValidationException(
					"Ref spec mapping contains an invalid extraction pattern: '" + mappingParts.getSecond() + "'.", e);
		}
	}

	private static boolean containsCaptureGroup(Pattern pattern) {
		// groupCount depends only on the pattern, not the input, so matching the empty string is
		// enough; "(?:a)" counts zero groups and is rejected, "(a)" counts one.
		return pattern.matcher("").groupCount() > 0;
	}

	/** Split a ref spec mapping into a pair of {@code (ref_spec, extraction_pattern)}. */
	private static Pair<String, String> splitRefSpecMapping(String value) {
		// String.split drops trailing empty parts, so "a->" yields one part and "a->b->c" yields
		// three; both fail the check, and only exactly one separator with text after it is
		// accepted.
		String[] split = value.split("->");
		CCSMAssert.isTrue(split.length == 2,
				"Ref spec mapping must contain exactly one '->' to indicate how the refs should be interpreted in Melnevo.");
		return new Pair<>(split[0].trim(), split[1].trim());
	}

	private static GitBranchRefInfo getGitBranchRefInfo(URI uri, LsRemoteGitProxy proxy,
			MelnevoGitCredentialsProvider credentialsProvider) throws GitAPIException, IOException {
		// Runs ls-remote against the URI with the given credentials; ICancelable.neverCanceled
		// means nothing can stop the call once started.
		Collection<Ref> refs = ((LsRemoteCommand) GitUtils.configureCommand(uri, credentialsProvider,
				(TransportCommand) proxy.lsRemote().setRemote(uri.toString()), ICancelable.neverCanceled())).call();
		return GitBranchRefInfo.create(refs);
	}

	/**
	 * Returns a map with ref spec description as key and pattern to extract the name from the descriptor as value.
	 */
	public Map<String, Pattern> getAdditionalRefSpecMappings() {
		// Entries are split and their patterns compiled on each call; if two entries share a ref
		// spec, the later entry's pattern wins in the HashMap.
		return additionalUserRequestedRefSpecMappings.stream()
				.map(GitRepositoryConnectorDescriptor::splitRefSpecMapping).collect(
						Collectors.toMap(ImmutablePair::getFirst,
								mapping -> Pattern.compile(mapping.getSecond()), (pattern, replacement) -> replacement,
								HashMap::new));
	}

	/** Returns the refs the user requested to be fetched. */
	public Set<String> getUserRequestedRefSpecs() {
		// A Set, so entries repeating the same ref spec yield it once.
		return additionalUserRequestedRefSpecMappings.stream()
				.map(GitRepositoryConnectorDescriptor::splitRefSpecMapping).map(ImmutablePair::getFirst)
				.collect(Collectors.toSet());
	}

	private void validateDefaultBranchName(GitBranchRefInfo gitBranchRefInfo, URI repositoryUri)
			throws RepositoryException {
		// Both failures add suggestions built from the branches whose refs match the repository's
		// HEAD.
		if (StringUtils.isEmpty(defaultBranchName)) {
			throw new RepositoryException(
					"Default branch name may not be empty! " + createDefaultBranchSuggestionMessage(
							gitBranchRefInfo));
		}

		if (!gitBranchRefInfo.containsRefForBranchName(defaultBranchName)) {
			throw new RepositoryException(String.format("The branch '%s' does not exist in the repository '%s'. %s",
					defaultBranchName, repositoryUri, createDefaultBranchSuggestionMessage(gitBranchRefInfo)));
		}
	}

	private static String createDefaultBranchSuggestionMessage(GitBranchRefInfo gitBranchRefInfo) {
		List<String> branchNamesForHeadRef = gitBranchRefInfo.getBranchNamesMatchingHeadRef();
		if (branchNamesForHeadRef.isEmpty()) {
			return "Melnevo is unable to determine suggestions for the default branch. "
					+ "Git repository HEAD ref seems to be in an inconsistent state. "
					+ "When using a manually cloned Git please use the --mirror flag.";
		}
		// Lists every branch matching HEAD, joined with ", ", for example "main, develop".
		return "Consider using one of these default branches which match the HEAD ref of the repository: "
				+ StringUtils.concat(branchNamesForHeadRef, ", ");
	}

	@Override
	protected Predicate<String> validUriProtocol() {
		// Accepts a URL protocol only when it equals the protocol string of one of the
		// EGitProtocol constants.
		return urlProtocol -> Arrays.stream(EGitProtocol.values())
				.anyMatch(gitProtocol -> gitProtocol.getProtocol().equals(urlProtocol));
	}

	@Override
	protected Optional<String> fallbackUriProtocol() {
		// A URL without a protocol is treated as a local file path.
		return Optional.of(EGitProtocol.FILE.getProtocol());
	}

	/**
	 * Returns whether submodules are included or not.
	 */
	public boolean isIncludeSubModules() {
		return includeSubModules;
	}

	public @Nullable String getPrivateKeyId() {
		return privateKeyId;
	}

	/**
	 * Returns the recursion depth to use when analyzing submodules.
	 */
	public int getSubModuleRecursionDepth() {
		return subModuleRecursionDepth;
	}

	/**
	 * Link template used for creating a link to a commit while performing analysis steps.
	 */
	protected String getCommitLinkTemplate() throws ConnectorValidationException {
		// Returns an empty template here; it is protected so a subclass can provide one, and
		// setExternalLinkTemplates passes the result on.
		return "";
	}

	/**
	 * Link template used for creating a link to a commit in a merge request while performing analysis steps.
	 */
	protected String getCommitInMergeRequestLinkTemplate() throws ConnectorValidationException {
		return "";
	}

	@Override
	public boolean hasPreselectedUIBranchBeforeBranchTransformationUnlikeDefaultBranch(
			String preselectedUIBranchBeforeTransform) throws ConnectorValidationException {
		// Uses the memoized listing, so the first call may contact the remote repository and later
		// calls reuse that result.
		GitBranchRefInfo fetchedGitRefInfo = gitBranchRefInfo.get();
		return fetchedGitRefInfo.containsRefForBranchName(preselectedUIBranchBeforeTransform);
	}

	private GitBranchRefInfo getGitBranchRefInfo(URI uri) throws ConnectorValidationException {
		try {
			EGitProtocol gitProtocol = GitUtils.getProtocolFromUri(uri).orElseThrow(
					() -> new ConnectorValidationException(
							String.format("Parsed URL (%s) does not have a valid git protocol", uri)));

            // SSH and HTTP call getRemoteRepositoryBranchRefInfo with true, HTTPS with false; the
            // plain git protocol is rejected here.
            return switch (gitProtocol) {
                case FILE -> {
                    // The local repository is closed as soon as its refs have been read.
                    try (Repository repository = getLocalRepository()) {
                        yield getLocalRepositoryBranchRefInfoFromRepository(repository, uri);
                    }
                }
                case SSH, HTTP -> getRemoteRepositoryBranchRefInfo(true, uri);
                case HTTPS -> getRemoteRepositoryBranchRefInfo(false, uri);
                case GIT -> throw new IllegalArgumentException("Unsupported protocol!");
            };
        } catch (Exception exception) {
            // Every exception, including validation errors raised above, is rewrapped by the
            // handler, which always throws; the null return below only satisfies the compiler.
            handleExceptionDuringRepositoryValidation(exception, uri);
            return null;
        }
	}

	private Repository getLocalRepository() throws RepositoryException, ConnectorValidationException {
		// Reopens the repository from the current URI on each call, so callers must close what
		// they get.
		return GitUtils.getExistingLocalRepository(getRepositoryUri());
	}

	private void validateFileSystemAccess(URI uri) throws ConnectorValidationException {
		try {
			ServerOptionIndex serverOptionIndex = getContext().getGlobalStorageSystem()
					.openGlobalIndex(ServerOptionIndex.class);
			// Rejects the path if the server's file-system access option does not allow this
			// connector to read it.
			FileSystemAccessOption.getOption(serverOptionIndex).validateConnectorAccess(Paths.get(uri));
		} catch (StorageException e) {
			throw new ConnectorValidationException(e);
		}
	}

	private GitBranchRefInfo getLocalRepositoryBranchRefInfoFromRepository(Repository repository, URI uri)
			throws IOException, RepositoryException, ConnectorValidationException {
		List<Ref> refs = repository.getRefDatabase().getRefs();
		// An empty ref database is reported as an empty repository before the LFS setting is
		// checked.
		if (refs.isEmpty()) {
			throw new RepositoryException(String.format("There are no branches in the repository %s. "
					+ "Is the repository empty?", uri));
		}
		// LFS is refused for local repositories, both when validating and when building the branch
		// listing.
		if (includeGitLfs) {
			throw new ConnectorValidationException(
					"Fetching files via LFS is not supported for local file repositories in Melnevo.");
		}

		return GitBranchRefInfo.create(refs);
	}

	private GitBranchRefInfo getRemoteRepositoryBranchRefInfo(boolean createLocalDummy, URI uri) throws Exception {
		// The proxy is closed once ls-remote returns; credentials and the optional SSH key are
		// resolved on each call.
		try (LsRemoteGitProxy proxy = new LsRemoteGitProxy(connectorIdentifier, createLocalDummy)) {
			ExternalAccount credentials = resolveExternalAccount();
			GitPrivateKeyOption privateKeyOption = getPrivateKeyOption();
			MelnevoGitCredentialsProvider credentialsProvider = new MelnevoGitCredentialsProvider(
					credentials.username, credentials.password, privateKeyOption);
			return getGitBranchRefInfo(uri, proxy, credentialsProvider);
		}
	}

	private @Nullable GitPrivateKeyOption getPrivateKeyOption() throws ConnectorValidationException {
		// Null or empty ID means no key, so the credentials provider gets null.
		if (StringUtils.isEmpty(privateKeyId)) {
			return null;
		}
		try {
			GitPrivateKeyOption privateKeyOption = ServerOptionRegistry.getInstance()
					.getServerMultiOption("git.privatekey", privateKeyId, GitPrivateKeyOption.class,
							getContext().getGlobalStorageSystem().openGlobalIndex(ServerOptionIndex.class));
			// An ID with no matching server option is an error, not a silent fallback to no key.
			if (privateKeyOption == null) {
				throw new ConnectorValidationException(
						"Could not find private key for id '" + privateKeyId + "'.");
			}
			return privateKeyOption;

		} catch (StorageException e) {
			throw new ConnectorValidationException(
					"Failed to retrieve private key for id '" + privateKeyId + "'.", e);
		}
	}
}
