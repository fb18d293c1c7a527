package com.melnevo.index.repository.git;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.index.repository.base.CredentialsBasedRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranchesIndex;

import java.io.IOException;
import java.net.URI;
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

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.CommonUtils;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.shared.EGitProtocol;
import org.solmerio.engine.index.shared.GitRefUtils;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.RefSpec;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Descriptor for git repositories.
 */
@ConnectorDescriptor
public class GitRepositoryConnectorDescriptor extends CredentialsBasedRepositoryConnectorDescriptorBase {

	@ConfigExposed(name = IMPORTANT_BRANCHES, description = "Important branches are preferred in addition to the " +
			"default branch when assigning commits to branches. List of regular expressions with decreasing " +
			"priority, e.g. develop, release/.*", multilineText = true, visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	public List<String> importantBranchPatterns = new ArrayList<>();

	@ConfigExposed(name = INCLUDE_SUBMODULES_OPTION, description = "Whether to transparently analyze " +
			"submodules.", visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	private boolean includeSubModules = false;

	@ConfigExposed(name = SUBMODULE_RECURSION_DEPTH_OPTION, description = "The maximum recursion depth when " +
			"analyzing submodules.", visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	private int subModuleRecursionDepth = 10;

	@ConfigExposed(name = SSH_PRIVATE_KEY_ID_OPTION, description = "The ID of the SSH private key to use when" +
			" connecting to the server. Must match the ID of a Git Private Key configured under Admin > Settings >" +
			" Git.", visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	private @Nullable String privateKeyId;

	@ConfigExposed(name = ADDITIONAL_USER_REQUESTED_REF_SPEC_MAPPINGS_OPTION, description
			= "Use patterns in the form of `+refs/builds/tags/*:refs/remotes/origin/builds/tags/* -> refs/remotes/origin/builds/tags/."
			+ "/.\\.(.*)` to fetch additional ref specs. The last part specifies a capture group which will be used to determine "
			+ "the displayed name of the fetched refs.", visibility = ConfigExposed.EConfigVisibility.EXPERT, multilineText = true)
	private List<String> additionalUserRequestedRefSpecMappings = Collections.emptyList();

	public static final String SKIP_VOTING_EMPTY_MERGE_REQUEST_NAME = "Skip Voting on merge requests without " +
			"relevant changes";

	@ConfigExposed(name = SKIP_VOTING_EMPTY_MERGE_REQUEST_NAME, visibility = ConfigExposed.EConfigVisibility.EXPERT, description =
			"If this is true, " +
					"Melnevo does not vote on merge requests that do not contain any relevant changes." +
					"That also results in Melnevo not producing any findings badge in the merge request.")
	public boolean skipVotingForEmptyMergeRequests = false;

	/** Option ID for the important branches pattern list. */
	public static final String IMPORTANT_BRANCHES = "Important Branches";

	/** Option ID for the private key ID. */
	public static final String SSH_PRIVATE_KEY_ID_OPTION = "SSH Private Key ID";

	/** Option ID for the include submodules flag. */
	private static final String INCLUDE_SUBMODULES_OPTION = "Include Submodules";

	/** Option ID for the recursion depth for recursing submodules. */
	private static final String SUBMODULE_RECURSION_DEPTH_OPTION = "Submodule recursion depth";

	/**
	 * Option ID for additional ref specs which the user wants to have included in the
	 * repository analysis. The source ref spec is split into a branch/tag name alias using
	 * a regex that defines a capture group that contains the name on which the ref spec is mapped.
	 */
	public static final String ADDITIONAL_USER_REQUESTED_REF_SPEC_MAPPINGS_OPTION =
			"Fetch additional ref specs";

	/** Memoized supplier for the git branch ref info. */
	private final SupplierWithException<GitBranchRefInfo, ConnectorValidationException> gitBranchRefInfo =
			SupplierWithException.memoize(() -> getGitBranchRefInfo(getRepositoryUri()));

	@Override
	public URI getRepositoryUri() throws ConnectorValidationException {
		ExternalCredentials externalCredentials = resolveExternalCredentials();
		// The path suffix is appended to the credential's base URI with a single slash, and empty
		// parts are skipped. Git "@" style URLs are then rewritten into a form that parseUri
		// accepts.
		String rawRepositoryUrl = concatenateNonEmptyWithSlash(externalCredentials.uri, getPathSuffix());
		String rewrittenUrl = GitUtils.rewriteGitAtUrl(rawRepositoryUrl);
		return parseUri(rewrittenUrl);
	}

	/** Constructor. */
	public GitRepositoryConnectorDescriptor() {
		this(ERepositoryConnector.GIT);
		// autoExpose runs only in the public constructor, after the subclass constructor has
		// finished. Subclasses using the protected constructor must handle exposure themselves.
		autoExpose();
	}

	/** Constructor for subclasses. */
	@SuppressWarnings("WeakerAccess")
	protected GitRepositoryConnectorDescriptor(ERepositoryConnector type) {
		// "master" is the initial default branch name. validate later checks that it exists in the
		// repository.
		super(type, "master");

		// Anonymous and renovate branches are excluded by default. Users can edit this list
		// afterwards.
		branchExcludePatterns.add("_anon.*");
		branchExcludePatterns.add("renovate/.*");
	}

	@Override
	protected void configureIndices(IIndexCreator indexCreator) {
		super.configureIndices(indexCreator);
		createGitRepositoryIndices(indexCreator, repositoryIdentifier);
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

	private void setExternalLinkTemplates(ITriggerCreator descriptor) throws ProjectConfigurationException {
		descriptor.addMetaIndexExternalLinkTemplates(getConnectorIdentifier(), getCommitLinkTemplate(),
				getCommitInMergeRequestLinkTemplate());
	}

	/** Create initial git repository indices, consistent identifiers. */
	public static void createGitRepositoryIndices(IIndexCreator indexCreator, String repositoryIdentifier) {
		indexCreator.createProjectIndex(GitRepositoryInfoIndex.class,
				GitRepositoryInfoIndex.createIndexName(repositoryIdentifier));
		indexCreator.createProjectIndex(GitBranchPointerIndex.class,
				GitBranchPointerIndex.createIndexName(repositoryIdentifier));
		indexCreator.createProjectIndex(CrossRepositoryMergeRequestSourceBranchesIndex.class,
				CrossRepositoryMergeRequestSourceBranchesIndex.createIndexName(repositoryIdentifier));
	}

	@Override
	protected void setCommonParameters(TriggerBuilder triggerBuilder, ITriggerCreator triggerCreator)
			throws ProjectConfigurationException {
		// The index renames must be applied to the same builder before the remaining parameters
		// and the superclass parameters are set.
		setCommonParametersForGitConnectors(triggerBuilder, repositoryIdentifier);

		triggerBuilder.setTriggerParameter("include-sub-modules", includeSubModules);
		triggerBuilder.setTriggerParameter("sub-module-recursion-depth", subModuleRecursionDepth);

		// The key parameter is left out entirely when no ID is set, so trigger steps see it as
		// absent rather than null.
		if (privateKeyId != null) {
			triggerBuilder.setTriggerParameter("git-ssh-private-key", privateKeyId);
		}

		triggerBuilder.setTriggerParameter("important-branch-pattern",
				ITriggerParameter.of(importantBranchPatterns));

		triggerBuilder.setTriggerParameter("user-requested-ref-specs",
				ITriggerParameter.of(getUserRequestedRefSpecs()));

		// The superclass parameters are applied last, after the git-specific ones.
		super.setCommonParameters(triggerBuilder, triggerCreator);
	}

	/** Assign custom repository sub index names to project specific sub indices. */
	public static void setCommonParametersForGitConnectors(TriggerBuilder trigger, String repositoryIdentifier) {
		// required as block parameter id differs from melnevo indices id
		trigger.renameIndex("git-repository-infos", GitRepositoryInfoIndex.createIndexName(repositoryIdentifier));
		trigger.renameIndex("git-branch-pointers", GitBranchPointerIndex.createIndexName(repositoryIdentifier));
		trigger.renameIndex("cross-repo-merge-request-source-branches",
				CrossRepositoryMergeRequestSourceBranchesIndex.createIndexName(repositoryIdentifier));
	}

	@Override
	protected Class<? extends ChangeRetrieverAnalysisStep> getChangeRetrieverBlockName() {
		return GitChangeRetriever.class;
	}

	@Override
	protected Class<? extends ChangeProcessorAnalysisStep> getContentUpdaterBlockName() {
		return GitContentUpdater.class;
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();

		// The important branch patterns are compiled before anything touches the repository, so a
		// bad regex is reported even when the repository cannot be reached.
		compileImportantBranchPatterns(importantBranchPatterns);
		URI uri = getRepositoryUri();
		try {
			// An empty Optional means the URI scheme is not a git protocol. GIT falls into the
			// default branch and fails the assertion, so only FILE, HTTP, HTTPS and SSH are
			// validated.
			EGitProtocol gitProtocol = GitUtils.getProtocolFromUri(uri)
					.orElseThrow(
							() -> new ConnectorValidationException(
									String.format("Parsed URL (%s) does not have a valid git protocol", uri)));
			switch (gitProtocol) {
				case FILE -> validateLocalRepository(uri);
				case HTTP, HTTPS, SSH -> validateRemoteRepository(uri);
				default -> CCSMAssert.fail("Unsupported protocol!");
			}
		} catch (JGitInternalException e) {
			throw new ConnectorValidationException(e);
		} catch (RepositoryException e) {
			// Repository failures are rewritten into user-facing messages. The ref spec mappings
			// below are then never checked, because this call always throws.
			handleExceptionDuringRepositoryValidation(e, uri);
		}

		// Each mapping is checked separately, and the first invalid one aborts validation.
		for (String refSpecMapping : additionalUserRequestedRefSpecMappings) {
			validateRefSpecMappingPattern(refSpecMapping);
		}
	}

	private static void handleExceptionDuringRepositoryValidation(Exception e, URI uri)
			throws ConnectorValidationException {
		String message = e.getMessage();
		// Both message checks run in order. If both substrings appear, the second message replaces
		// the first. The substring match assumes the exception carries a non-null message.
		if (message.contains("invalid advertisement of <!DOCTYPE html>")) {
			message = String.format("'%s' must be the root of a Git repository.", uri);
		}
		if (message.contains("git-upload-pack not found")) {
			message = "URL does not seem to point to a valid Git repository: " + e.getMessage();
		}
		throw new ConnectorValidationException(message, e);
	}

	/**
	 * Compiles important branch patterns and returns them but throws a {@link ConnectorValidationException} if a
	 * pattern cannot be compiled.
	 */
	public static PatternList compileImportantBranchPatterns(List<String> importantBranchPatterns)
			throws ConnectorValidationException {
		try {
			return new PatternList(
					CollectionUtils.mapWithException(importantBranchPatterns, CommonUtils::compilePattern));
		} catch (SolmeRioException e) {
			throw new ConnectorValidationException(
					"Invalid regular expression in Important Branches " + ": " + e.getMessage(), e);
		}
	}

	@Override
	protected void validateDefaultBranchName() {
		// validation is done by other methods
	}

	private void validateLocalRepository(URI uri) throws RepositoryException, ConnectorValidationException {
		try (Repository repository = getLocalRepository()) {
			Path repositoryPath =
					Objects.requireNonNull(Paths.get(repository.getDirectory().toURI()));
			// A repository's directory may be its .git folder, while the configured URI names the
			// working tree. Comparing the parent keeps the isSameFile check from failing for a
			// correctly configured root.
			if (repositoryPath.getFileName().equals(Paths.get(".git"))) {
				// The repository directory is the .git folder, so compare against its parent.
				repositoryPath = repositoryPath.getParent();
			}

			Path configuredPath = Paths.get(uri);
			// isSameFile resolves links and relative forms, and it throws IOException when either
			// path does not exist. That IOException is rewrapped below as a RepositoryException.
			if (!Files.isSameFile(repositoryPath, configuredPath)) {
				throw new RepositoryException("URL '" + configuredPath + "' does not point to the root of the Git " +
						"repository at '" + repositoryPath + "'. Please note that sub-paths of a repository aren't " +
						"supported.");
			}
			GitBranchRefInfo gitBranchRefInfo = getLocalRepositoryBranchRefInfoFromRepository(repository, uri);
			validateDefaultBranchName(gitBranchRefInfo, uri);
		} catch (IOException e) {
			throw new RepositoryException("Error occurred during validating Git repository: " + e.getMessage(), e);
		}
	}

	@Override
	protected boolean validateRevision(String revision) {
		return GitRefUtils.isCommitHashOrHeadRef(revision);
	}

	/**
	 * Validate that the configured repository exists and provides a default branch.
	 *
	 * @param repositoryUri
	 * 		URL of the repository.
	 */
	protected void validateRemoteRepository(URI repositoryUri) throws RepositoryException, ConnectorValidationException {
		GitBranchRefInfo gitBranchRefInfo = this.gitBranchRefInfo.get();
		validateDefaultBranchName(gitBranchRefInfo, repositoryUri);
	}

	/**
	 * Validates the user-specified ref spec mapping. A mapping must fulfill the following criteria:
	 * <ul>
	 *    <li> It must be composed of a valid ref spec and a capture group pattern, separated by an arrow {@code ->}.</li>
	 *    <li>The capture group pattern must contain a capture group that defines the output alias for the ref spec.</li>
	 * </ul>
	 * @param value the string representation of the mapping
	 * @throws ConnectorValidationException if the mapping does not fulfill the criteria
	 */
	@VisibleForTesting
	public static void validateRefSpecMappingPattern(String value) throws ConnectorValidationException {
		Pair<String, String> mappingParts;
		try {
			// splitRefSpecMapping signals a malformed mapping through CCSMAssert. That
			// AssertionError is caught and turned into a validation error, so a bad user value is
			// reported instead of failing the server.
			mappingParts = splitRefSpecMapping(value);
		} catch (AssertionError e) {
			throw new ConnectorValidationException(e);
		}

		try {
			// Only the constructor's argument check is used here. A ref spec JGit cannot parse
			// throws IllegalArgumentException, and the constructed object is thrown away.
			new RefSpec(mappingParts.getFirst());
		} catch (IllegalArgumentException e) {
			throw new ConnectorValidationException("Invalid ref spec '" + value + "'.", e);
		}

		try {
			Pattern pattern = Pattern.compile(mappingParts.getSecond());
			if (!containsCaptureGroup(pattern)) {
				throw new ConnectorValidationException("Ref spec mapping contains an extraction pattern without " +
						"a capture group: '" + pattern.pattern() + "'.");
			}
		} catch (PatternSyntaxException e) {
			throw new ConnectorValidationException("Ref spec mapping contains an invalid extraction pattern: '"
					+ mappingParts.getSecond() + "'.", e);
		}
	}

	private static boolean containsCaptureGroup(Pattern pattern) {
		// groupCount depends only on the compiled pattern, so matching against the empty string is
		// enough to count its capture groups. Non-capturing groups like (?:...) are not counted.
		return pattern.matcher("").groupCount() > 0;
	}

	private static Pair<String, String> splitRefSpecMapping(String value) {
		// String.split drops trailing empty strings, so "a->" gives length 1 and is rejected. A
		// second "->" gives length 3 and is also rejected. Both halves are trimmed, so spaces
		// around the arrow are allowed.
		String[] split = value.split("->");
		CCSMAssert.isTrue(split.length == 2, "Ref spec mapping must contain exactly one '->' to " +
				"indicate how the refs should be interpreted in Melnevo.");
		return new Pair<>(split[0].trim(), split[1].trim());
	}

	private static GitBranchRefInfo getGitBranchRefInfo(URI uri, LsRemoteGitProxy proxy,
														MelnevoGitCredentialsProvider createCredentialsProvider)
			throws GitAPIException, IOException {
		Collection<Ref> refs =
				GitUtils.configureCommand(uri, createCredentialsProvider,
						proxy.lsRemote().setRemote(uri.toString()),
						ICancelable.neverCanceled()).call();
		return GitBranchRefInfo.create(refs);
	}

	/**
	 * Creates a map from additional ref specs which the user requested to be included in the analysis
	 * to patterns for extracting aliases that will be used in the display output.
	 *
	 * @return a map of ref specs to aliases
	 */
	public Map<String, Pattern> getAdditionalRefSpecMappings() {
		// If two mappings share the same ref spec, the later one's pattern wins. Each pattern is
		// compiled again here, so this relies on validate having already rejected malformed
		// mappings; an invalid entry throws from the split assertion or from Pattern.compile.
		return additionalUserRequestedRefSpecMappings.stream()
				.map(GitRepositoryConnectorDescriptor::splitRefSpecMapping)
				.collect(Collectors.toMap(
						ImmutablePair::getFirst,
						mapping -> Pattern.compile(mapping.getSecond()),
						(a, b) -> b,
						HashMap::new));
	}

	/**
	 * Returns the set of refs the user has requested to be fetched, which is specified by
	 * using a mapping in the form of {@link #ADDITIONAL_USER_REQUESTED_REF_SPEC_MAPPINGS_OPTION}.
	 *
	 * @return a set of ref specs to pull into the Git repository
	 */
	public Set<String> getUserRequestedRefSpecs() {
		// This is a set, so a ref spec that appears in several mappings is fetched once.
		return additionalUserRequestedRefSpecMappings.stream()
				.map(GitRepositoryConnectorDescriptor::splitRefSpecMapping)
				.map(ImmutablePair::getFirst)
				.collect(Collectors.toSet());
	}

	private void validateDefaultBranchName(GitBranchRefInfo gitBranchRefInfo, URI repositoryUri)
			throws RepositoryException {
		// A null or empty name is rejected before the lookup, with suggestions taken from the HEAD
		// ref.
		if (StringUtils.isEmpty(defaultBranchName)) {
			throw new RepositoryException("Default branch name may not be empty! " +
					createDefaultBranchSuggestionMessage(gitBranchRefInfo));
		}

		if (!gitBranchRefInfo.containsRefForBranchName(defaultBranchName)) {
			throw new RepositoryException(
					String.format("The branch '%s' does not exist in the repository '%s'. %s",
							defaultBranchName, repositoryUri, createDefaultBranchSuggestionMessage(gitBranchRefInfo)));
		}
	}

	private static String createDefaultBranchSuggestionMessage(GitBranchRefInfo gitBranchRefInfo) {
		List<String> branchNamesForHeadRef = gitBranchRefInfo.getBranchNamesMatchingHeadRef();
		// No branch matches HEAD, for example with a detached or missing HEAD in a non-mirror
		// clone, so no concrete names can be suggested.
		if (branchNamesForHeadRef.isEmpty()) {
			return "Melnevo is unable to determine suggestions for the default branch. " +
					"Git repository HEAD ref seems to be in an inconsistent state. " +
					"When using a manually cloned Git please use the --mirror flag.";
		} else {
			return "Consider using one of these default branches which match the HEAD ref of the repository: " +
					StringUtils.concat(branchNamesForHeadRef, ", ");
		}
	}

	@Override
	protected Predicate<String> validUriProtocol() {
		// Matching is exact and case-sensitive against each EGitProtocol's protocol string.
		return urlProtocol -> Arrays.stream(EGitProtocol.values()).anyMatch(gitProtocol -> gitProtocol.getProtocol().equals(urlProtocol));
	}

	@Override
	protected Optional<String> fallbackUriProtocol() {
		// A URI without a scheme is treated as a local file path.
		return Optional.of(EGitProtocol.FILE.getProtocol());
	}

	/**
	 * @return the includeSubModules
	 */
	public boolean isIncludeSubModules() {
		return this.includeSubModules;
	}

	/** Retrieve the id of a private key that should be used to perform the checkout. */
	public @Nullable String getPrivateKeyId() {
		return this.privateKeyId;
	}

	/**
	 * Returns the recursion depth to use when analyzing sub repositories.
	 */
	public int getSubModuleRecursionDepth() {
		return subModuleRecursionDepth;
	}

	/**
	 * Returns the template which can be used to create a link to a commit.
	 */
	protected String getCommitLinkTemplate() throws ConnectorValidationException {
		// by default, don't configure a link template.
		// subclasses can override this if they know how to set up the
		// parameters correctly.
		return "";
	}

	/**
	 * Returns the template which can be used to create a link to a commit in a merge request.
	 */
	protected String getCommitInMergeRequestLinkTemplate() throws ConnectorValidationException {
		// by default, don't configure a link template.
		// subclasses can override this if they know how to set up the
		// parameters correctly.
		return "";
	}

	@Override
	public boolean hasPreselectedUIBranchBeforeBranchTransformationUnlikeDefaultBranch(
			String preselectedUIBranchBeforeTransform) throws ConnectorValidationException {
		// This reuses the memoized ref info, so a failed lookup rethrows the stored validation
		// error and does not contact the repository again.
		return this.gitBranchRefInfo.get().containsRefForBranchName(preselectedUIBranchBeforeTransform);
	}

	private GitBranchRefInfo getGitBranchRefInfo(URI uri) throws ConnectorValidationException {
		try {
			EGitProtocol gitProtocol = GitUtils.getProtocolFromUri(uri)
					.orElseThrow(
							() -> new ConnectorValidationException(
									String.format("Parsed URL (%s) does not have a valid git protocol", uri)));
			return switch (gitProtocol) {
				// The repository opened here is never closed, unlike in validateLocalRepository,
				// which uses try-with-resources.
				case FILE -> getLocalRepositoryBranchRefInfoFromRepository(getLocalRepository(), uri);
				// HTTPS passes false for createLocalDummy, while HTTP and SSH pass true.
				case HTTP, HTTPS, SSH -> getRemoteRepositoryBranchRefInfo(gitProtocol != EGitProtocol.HTTPS, uri);
				case GIT -> throw new IllegalArgumentException("Unsupported protocol!");
			};
		} catch (Exception exception) {
			// handleExceptionDuringRepositoryValidation always throws, so this return is never
			// reached. It exists only to satisfy the compiler. All exceptions, including a missing
			// protocol, end up as ConnectorValidationException.
			handleExceptionDuringRepositoryValidation(exception, uri);
			return null;
		}
	}

	private Repository getLocalRepository() throws RepositoryException, ConnectorValidationException {
		return GitUtils.getExistingLocalRepository(getRepositoryUri());
	}

	/**
	 * An empty ref list is rejected here. Otherwise the default branch check would report a
	 * missing branch instead of an empty repository.
	 */
	private static GitBranchRefInfo getLocalRepositoryBranchRefInfoFromRepository(Repository repository, URI uri)
			throws IOException, RepositoryException {
		List<Ref> refs = repository.getRefDatabase().getRefs();
		if (refs.isEmpty())
			throw new RepositoryException(String.format("There are no branches in the repository %s. Is the repository empty?", uri));
		return GitBranchRefInfo.create(refs);
	}

	private GitBranchRefInfo getRemoteRepositoryBranchRefInfo(boolean createLocalDummy, URI uri)
			throws Exception {
		try (LsRemoteGitProxy proxy = new LsRemoteGitProxy(repositoryIdentifier, createLocalDummy)) {
			ExternalCredentials externalCredentials = resolveExternalCredentials();
			MelnevoGitCredentialsProvider credentialsProvider =
					GitUtils.createCredentialsProvider(externalCredentials.username, externalCredentials.password,
							getPrivateKeyOption());
			return getGitBranchRefInfo(uri, proxy, credentialsProvider);
		}
	}

	private @Nullable GitPrivateKeyOption getPrivateKeyOption() throws ConnectorValidationException {
		// Both null and an empty ID mean no SSH key is used, so no server option lookup happens.
		if (StringUtils.isEmpty(privateKeyId)) {
			return null;
		}
		try {
			GitPrivateKeyOption privateKeyOption = ServerOptionRegistry.getInstance()
					.getServerMultiOption("git.privatekey", privateKeyId,
							GitPrivateKeyOption.class, getContext().getGlobalStorageSystem()
									.openGlobalIndex(ServerOptionIndex.class));
			// A configured ID with no matching stored key fails validation instead of silently
			// connecting without a key.
			if (privateKeyOption == null) {
				throw new ConnectorValidationException("Could not find private key for id '" + privateKeyId + "'.");
			}
			return privateKeyOption;
		} catch (StorageException e) {
			throw new ConnectorValidationException("Failed to retrieve private key for id '" + privateKeyId + "'.", e);
		}
	}
}
