package com.melnevo.index.repository.git;

import com.melnevo.index.repository.ERepositoryChangeType;
import com.melnevo.index.repository.RepositoryChangeSet;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EGitProtocol;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.system.SystemUtils;
import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.NoHeadException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.errors.LargeObjectException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.transport.FetchResult;
import org.eclipse.jgit.transport.ReceiveCommand;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.TagOpt;
import org.eclipse.jgit.transport.TrackingRefUpdate;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.jetbrains.annotations.VisibleForTesting;
import org.sonar.api.internal.apachecommons.io.FileUtils;

/** A git repository. */
public abstract class GitRepositoryBase {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String GIT_CONFIGURATION_PARAMETER_URL = "url";

	private static final String GIT_CONFIGURATION_SUBSECTION_ORIGIN = "origin";

	private static final String GIT_CONFIGURATION_SECTION_REMOTE = "remote";

	/// Missing ref pattern with regex capture group for the ref name.
	private static final Pattern MISSING_REF_PATTERN = Pattern
			.compile("Remote does not have (.*) available for fetch.");

	/**
	 * This is the list of reserved names on windows that paths in a git repository cannot include. A repository
	 * including files with these names can still be cloned into on linux. Appending an underscore '_' to these file
	 * names is a likely fix.
	 */
	private static final Set<String> RESERVED_WINDOWS_PATH_SEGMENT_NAMES = new CaseInsensitiveStringSet(
			Arrays.asList("CON", "PRN", "AUX", "CLOCK$", "NUL", "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7",
					"COM8", "COM9", "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9"));

	/** The connection data to this repository. */
	protected final GitRepositoryConnection connection;

	/** The location of this repository. */
	protected final URI location;

	/** The protocol being used for this repository. */
	protected final EGitProtocol protocol;

	/** The JGit wrapper to use. */
	protected final Repository repository;

	private final ISubModuleRegistry subModuleRegistry;

	/** Cancelable used to abort long-running git operations. May be <code>null</code> for test code. */
	private final ICancelable cancelable;

	/**
	 * Creates a new instance and sets up the local repository (cloning it for remote protocols).
	 *
	 * @throws RepositoryException if an error occurs when getting the repository.
	 */
	protected GitRepositoryBase(GitRepositoryConnection connection, URI location, ICancelable cancelable)
			throws RepositoryException {
		this.connection = connection;
		this.location = location;
		this.cancelable = cancelable;
		subModuleRegistry = createSubModuleRegistry();

		// The scheme is matched against the protocol names ignoring case. An unknown or missing
		// scheme is rejected before any clone starts.
		protocol = EnumUtils.valueOfIgnoreCase(EGitProtocol.class, location.getScheme());
		if (protocol == null) {
			throw new RepositoryException("No/unsupported protocol in repository location: " + location);
		}

		// This must run last, because setUp reads protocol, location, connection and cancelable.
		repository = setUp();
	}

	/** Constructor for testing. */
	protected GitRepositoryBase(GitRepositoryConnection connection) {
		this.connection = connection;

		protocol = null;
		location = null;
		cancelable = null;
		subModuleRegistry = null;
		repository = null;
	}

	/** Creates an {@link ISubModuleRegistry}. May be overwritten by unit tests to provide test-specific behavior. */
	protected abstract ISubModuleRegistry createSubModuleRegistry();

	/** Creates a submodule for the given URL and the given parent repository. */
	public Optional<GitSubModuleRepository> createSubModule(String url,
	                                                        Supplier<String> messageContextSupplier) {
		try {
			URI submoduleUrl = buildSubModuleUrl(url, location.toString());
			GitSubModuleRepository repository = new GitSubModuleRepository(connection, submoduleUrl, cancelable);
			repository.synchronize();
			return Optional.of(repository);
		} catch (RepositoryException | URISyntaxException e) {
			LOGGER.error("Could not open submodule for URL '" + url + "': " + e.getMessage() + "\nContext: " +
					messageContextSupplier.get(), e);
		}
		return Optional.empty();
	}

	/**
	 * Builds a special URI for a sub-module. The sub-module URL is either an absolute URL or a relative path. In both
	 * cases, switching the protocol (e.g. from http to https) is permitted.
	 * <ul>
	 * <li>Absolute URL (e.g. starting with <code>https://</code>): The URL is returned as-is. Since the connection
	 * config of a sub-repository is the same as that of the connection config of the parent repository it is assumed
	 * that authentication is possible.
	 * <li>Relative Path (does not contain a protocol): The relative path is transformed into an absolute URL by
	 * prefixing it with the URL of the parent repository. The protocol of the parent URL can be exchanged as long as
	 * the authentication still works. Usually, the parent repository is configured with a protocol that supports
	 * authentication.
	 * </ul>
	 */
	/* package */
	static URI buildSubModuleUrl(String submoduleUrl, String parentLocation)
			throws URISyntaxException, RepositoryException {
		Optional<EGitProtocol> protocol = EGitProtocol.fromUri(submoduleUrl);
		if (protocol.isEmpty()) {
			// Sub-module URL is a non-absolute URL, which is interpreted to be absolute relative to
			// the parent repository's URL.
			String baseLocation = StringUtils.ensureEndsWith(parentLocation, "/");
			return new URI(baseLocation + submoduleUrl).normalize();
		}

		// This orElseThrow assumes the parent location always has a known protocol. A file parent
		// lets the submodule URL through as-is, whatever protocol it uses.
		EGitProtocol parentProtocol = EGitProtocol.fromUri(parentLocation).orElseThrow();
		EGitProtocol submoduleProtocol = protocol.get();

		// Decide whether parent and submodule use the same protocol and hence only a plain
		// URL has to be created (e.g. http<->http or ssh<->ssh).
		if (parentProtocol == submoduleProtocol || parentProtocol == EGitProtocol.FILE) {
			return new URI(submoduleUrl);
		}

		if (submoduleProtocol == EGitProtocol.FILE) {
			throw new RepositoryException("May not switch to file protocol in submodules of non file repositories!");
		}

		// Only URLs that begin, ignoring case, with the protocol's own prefix can have that prefix
		// swapped below. Any other absolute form is returned unchanged.
		if (!submoduleUrl.toLowerCase().startsWith(submoduleProtocol.getUrlPrefix())) {
			return new URI(submoduleUrl);
		}

		if (submoduleProtocol == EGitProtocol.SSH) {
			// nobody has any idea how credentials will be provided or what their form might actually be.
			// let's just try the link as-is and see what happens
			return new URI(submoduleUrl);
		}

		// switch the protocol
		return new URI(
				parentProtocol.getUrlPrefix() + submoduleUrl.substring(submoduleProtocol.getUrlPrefix().length()));
	}

	/** Returns the URL of this repository. */
	public URI getLocation() {
		return location;
	}

	/** Returns the protocol to be used for accessing this repository. */
	public EGitProtocol getProtocol() {
		return protocol;
	}

	/** Returns the repository configuration. */
	public GitRepositoryConnection getConnection() {
		return connection;
	}

	/** Set up the repository or update it if it was already set up. */
	private Repository setUp() throws RepositoryException {
		Repository existingLocalRepository;
		switch (protocol) {
		case FILE:
			// File repositories are opened where they are and never cloned, matching the local
			// path that getLocalCloneLocation returns for them.
			existingLocalRepository = GitUtils.getExistingLocalRepository(getLocalDirectory().toUri());
			break;

		case HTTP:
		case HTTPS:
		case SSH:
			existingLocalRepository = GitUtils.cloneAndSetUpRepository(getLocalDirectory(), location,
					connection.getCredentials(), cancelable, getDefaultBranchNameForSetup());
			break;

		default:
			throw new RepositoryException("Unknown/unsupported protocol for git connector: " + protocol);
		}
		return existingLocalRepository;
	}

	/**
	 * The branch name to checkout after the complete setup of the repository is done.
	 */
	protected @Nullable String getDefaultBranchNameForSetup() {
		return connection.getDefaultBranchName();
	}

	/**
	 * Returns the local location (=the location the repository is cloned to) for the given repository that is located
	 * at the given URI
	 */
	public static Path getLocalCloneLocation(Path cloneDirectory, URI location, boolean isGerrit,
											 @Nullable Long gerritMinimumCreationTimestamp) {
		if (EnumUtils.valueOfIgnoreCase(EGitProtocol.class, location.getScheme()) == EGitProtocol.FILE) {
			// for local git repositories, no clone is performed. We thus already return
			// the local git directory here
			return Paths.get(location);
		}

		// we strip prefix / to prevent an empty segment in case of repository names that would start with /
		String cleanPath = StringUtils.stripPrefix(location.getPath(), "/").replaceAll("[^-_a-zA-Z0-9.]", "-");
		String encodedLocation = Digester.createMD5Digest(location.toString());
		String extension = ".git";
		if (isGerrit) {
			extension = ".gerrit";
		}
		// The timestamp is placed before the extension, for example "name-hash.1700.gerrit".
		// Clones with different minimum timestamps therefore get separate directories. Giving a
		// timestamp without gerrit fails the assertion.
		if (gerritMinimumCreationTimestamp != null) {
			CCSMAssert.isTrue(isGerrit, "Minimum creation timestamp only supported for gerrit!");
			extension = "." + gerritMinimumCreationTimestamp + extension;
		}
		return escapeReservedWindowsPathSegments(
				cloneDirectory.resolve(cleanPath + "-" + encodedLocation + extension).toAbsolutePath());
	}

	/**
	 * Appends an underscore '_' to the names of segments that are reserved in the Windows file system naming to support
	 * cloning on Windows file systems.
	 */
	@VisibleForTesting
	/* package */
	static Path escapeReservedWindowsPathSegments(Path path) {
		if (!SystemUtils.isWindows()) {
			// No need for this on linux.
			return path;
		}
		// Iterate over Path segments and re-build it, replacing reserved Windows path segment names.
		Path escapedPath = path.getRoot();
		for (Path element : path) {
			String elementName = element.toString();
			if (RESERVED_WINDOWS_PATH_SEGMENT_NAMES.contains(elementName)) {
				elementName = "_" + elementName;
			}
			if (escapedPath == null) {
				escapedPath = Paths.get(elementName);
			} else {
				escapedPath = escapedPath.resolve(elementName);
			}
		}
		return escapedPath;
	}

	/**
	 * Returns the local location this repository is cloned to.
	 * <p>
	 * We name the clone directory by a sanitized version of the repository location plus the MD5 hash of the repository
	 * location, so repositories with the same name will not be mixed up.
	 */
	public Path getLocalDirectory() {
		return getLocalCloneLocation(connection.getCloneDirectory(), location, connection.isGerritConnection(),
				connection.getGerritMinimalCreationTimestamp());
	}

	/**
	 * Initializes and synchronizes all submodules at the given recursion level for the given revisions.
	 */
	public void initAndSynchronizeSubModules(Collection<String> revisions, int recursionDepth)
			throws RepositoryException {
		subModuleRegistry.initAndSynchronizeSubModules(revisions, recursionDepth);
	}

	/**
	 * Fetches all branches/refs and tags of the repository. Repositories without a remote configuration are not
	 * fetched.
	 */
	public void synchronize() throws RepositoryException {
		synchronize(Collections.emptySet());
	}

	/**
	 * See {@link #synchronize()}. Additional refs to fetch can be given in the parameters.
	 */
	public void synchronize(Set<RefSpec> refSpecs) throws RepositoryException {
		if (!hasRemoteConfiguration()) {
			// local repositories have no remote to synchronize (and cannot use a fetch command)
			return;
		}

		// The write lock covers all the fetching, the native fetch and the validation, so
		// concurrent writers to the same git directory are kept out.
		try (GitWriteLockManager.GitDirectoryLock autoReleaseLock =
					 GitWriteLockManager.lockGitRepositoryForWriting(repository)) {

			Instant start = Instant.now();

			Set<TrackingRefUpdate> updatedRefs = new HashSet<>();

			// Explicit ref specs are fetched before the general fetch with tags. Their updates and
			// the general updates go into one set, so both are checked together for failed
			// updates.
			if (!refSpecs.isEmpty()) {
				LOGGER.debug(() -> "Fetching " + refSpecs.size() + " ref specs: " + refSpecs);
				updatedRefs.addAll(fetchRefs(refSpecs));
			}
			FetchCommand fetchCommand = createFetchCommand(cancelable);
			FetchResult fetchResult =
					fetchCommand.setTagOpt(TagOpt.FETCH_TAGS).call();
			updatedRefs.addAll(fetchResult.getTrackingRefUpdates());

			Instant end = Instant.now();
			LOGGER.info("Fetching all additional refSpecs took: {} ms", () -> ChronoUnit.MILLIS.between(start, end));

			// The native fetch check and handleUpdate run only when some ref actually changed. A
			// fetch with no changes skips commit tree expansion and the garbage collection
			// request.
			if (!updatedRefs.isEmpty()) {
				LOGGER.trace("Updated Refs: \n{}",
						() -> updatedRefs.stream().map(TrackingRefUpdate::toString).collect(Collectors.joining("\n")));
				runNativeFetchIfNecessary(updatedRefs);
				handleUpdate();
			}

			// This runs on every synchronize, even when nothing changed, and it uses only the
			// advertised refs of the general fetch, not those of the explicit ref specs.
			validateDefaultBranchName(fetchResult);
		} catch (GitAPIException | StorageException | IOException | ParseException e) {
			throw new RepositoryException("Could not synchronize repository: " + e.getMessage(), e);
		}
	}

	private void runNativeFetchIfNecessary(Collection<TrackingRefUpdate> updatedRefs) throws IOException {
		// A tracking update counts as failed when the local ref is missing afterwards or points
		// somewhere other than the update's new object id. Deletions are never counted as failed.
		Collection<TrackingRefUpdate> failedUpdates = collectFailedRefUpdates(repository, updatedRefs);
		if (failedUpdates.isEmpty()) {
			LOGGER.trace("No failed updates detected. Skipping native fetch.");
			return;
		}

		try {
			LOGGER.debug("Running native fetch to fix failed update(s).");
			// git fetch .
			GitUtils.runNativeGitCommand(getRepository(), Duration.ofMinutes(1), "fetch", ".");
		} catch (Exception e) {
			LOGGER.error("Native fetch failed.", e);
		}

		// Verify that the ref updates were fixed
		failedUpdates = collectFailedRefUpdates(repository, failedUpdates);
		if (failedUpdates.isEmpty()) {
			LOGGER.trace("Successfully fixed failed ref update(s).");
			return;
		}

		LOGGER.error(
				"Failed to update {} git ref(s) in '{}'. This may cause the repository to not receive any updates anymore. Failed updates: [{}].",
				failedUpdates.size(), repository.getDirectory(),
				failedUpdates.stream().map(TrackingRefUpdate::toString).map(StringUtils::surroundWithSingleQuotes)
						.collect(Collectors.joining(", ")));
	}

	private Collection<TrackingRefUpdate> fetchRefs(Set<RefSpec> refSpecs) throws GitAPIException {
		LOGGER.debug("Fetching {} ref specs: {}", refSpecs::size,
				() -> refSpecs.stream().map(RefSpec::toString).map(StringUtils::surroundWithSingleQuotes)
						.collect(Collectors.joining(",")));

		if (refSpecs.isEmpty()) {
			return Collections.emptyList();
		}

		FetchCommand fetchCommand = createFetchCommand(cancelable);
		List<TrackingRefUpdate> updatedRefs = new ArrayList<>();
		List<RefSpec> specList = new ArrayList<>(connection.filterIgnoredRefSpecs(refSpecs));

		// fetch the ref specs in chunks of 100
		int i = 0;
		while (i < specList.size()) {
			Collection<RefSpec> subList = specList.subList(i, Math.min(i + 100, specList.size()));
			updatedRefs.addAll(callFetch(fetchCommand, subList));
			i += 100;
		}

		return updatedRefs;
	}

	private Collection<TrackingRefUpdate> callFetch(FetchCommand fetchCommand, Collection<RefSpec> refs)
			throws GitAPIException {
		if (refs.isEmpty()) {
			return Collections.emptyList();
		}

		try {
			return fetchCommand.setRefSpecs(new ArrayList<>(refs)).call().getTrackingRefUpdates();
		} catch (GitAPIException e) {
			// This retries recursively with the missing ref removed, until the fetch succeeds, the
			// list becomes empty, or a non-missing-ref error is rethrown. Each retry removes at
			// most the one reported ref, so N missing refs in a chunk cost about N extra fetch
			// calls.
			return callFetch(fetchCommand, filterMissingRef(refs, e));
		}
	}

	@VisibleForTesting
	/* package */ Collection<RefSpec> filterMissingRef(Collection<RefSpec> refs, GitAPIException gitException) throws GitAPIException {
		// The exception message is matched against the missing-ref pattern, and the captured group
		// is taken as the missing ref name. Any GitAPIException whose message does not match is
		// rethrown unchanged, so callFetch only retries when it sees a missing ref.
		Matcher matcher = MISSING_REF_PATTERN.matcher(gitException.getMessage());
		if (!matcher.find()) {
			// If this is not a missing ref exception, re-throw.
			throw gitException;
		}

		String missingRef = matcher.group(1);
		List<RefSpec> filteredRefs = refs.stream().filter(refSpec -> {
			boolean matches = refSpec.matchSource(missingRef);
			// If the ref is missing, persist this for future runs
			if (matches) {
				try {
					connection.storeFailedFetch(refSpec.getSource());
				} catch (StorageException storageException) {
					LOGGER.warn("Failed to store missing ref count for '{}'.", refSpec.getSource(),
							storageException);
				}
			}
			// A spec is dropped when its source matches the missing ref. Each dropped spec is also
			// recorded through storeFailedFetch, so filterIgnoredRefSpecs can take it into account
			// in later runs. A failure to store it is only logged, and the spec is still dropped.
			return !matches;
		}).toList();

		// If no spec matched the reported ref, the returned list is the same size as the input.
		// callFetch will then retry the same specs, so the error log here is the only sign of that
		// situation.
		if (filteredRefs.size() == refs.size()) {
			LOGGER.error("Failed to remove missing ref '{}' from ref specs [{}].", missingRef,
					refs.stream().map(RefSpec::toString).map(StringUtils::surroundWithSingleQuotes)
							.collect(Collectors.joining(", ")));
		}

		LOGGER.warn("Ignoring missing ref '{}'.", missingRef);
		return filteredRefs;
	}

	/**
	 * Verifies that all updated tracking refs actually point to the commit that JGit thinks that they should point to
	 * and return the problematic {@link TrackingRefUpdate TrackingRefUpdates} if it was not the case.
	 */
	private static Collection<TrackingRefUpdate> collectFailedRefUpdates(Repository repository,
			Collection<TrackingRefUpdate> updatedRefs) throws IOException {
		LOGGER.trace("Collecting failed ref updates for {} updated ref(s) in repository '{}'.", updatedRefs.size(),
				repository.getDirectory());
		// All the local ref names are looked up in a single batch. A name with no ref is absent
		// from the map, so the getOrDefault below yields null and that update counts as failed.
		Map<String, Ref> existingUpdatedRefs = repository.getRefDatabase()
				.exactRef(CollectionUtils.map(updatedRefs, TrackingRefUpdate::getLocalName).toArray(new String[0]));

		List<TrackingRefUpdate> failedUpdates = new ArrayList<>();

		for (TrackingRefUpdate updatedRef : updatedRefs) {
			if (updatedRef.asReceiveCommand().getType() == ReceiveCommand.Type.DELETE) {
				// If update happens to delete a ref, we do not check on it.
				continue;
			}

			Ref ref = existingUpdatedRefs.getOrDefault(updatedRef.getLocalName(), null);
			if (ref != null && ref.getObjectId().equals(updatedRef.getNewObjectId())) {
				// All good
				continue;
			}
			failedUpdates.add(updatedRef);
		}

		LOGGER.trace("Found {} failed ref update(s) in repository '{}':\n{}", failedUpdates::size,
				repository::getDirectory,
				() -> failedUpdates.stream().map(TrackingRefUpdate::toString).collect(Collectors.joining("\n")));
		return failedUpdates;
	}

	private void handleUpdate() throws StorageException, IOException, ParseException {
		setCommitTreeExpansionIfNecessary();

		connection.requestGarbageCollection();
	}

	/** Sets flag for expanding all commit trees if a git info index is available. */
	private void setCommitTreeExpansionIfNecessary() throws StorageException {
		if (connection.gitParameters.getGitInfoIndex() != null) {
			connection.gitParameters.getGitInfoIndex()
					.setCommitTreeExpansionNeeded(true);
		}
	}

	/**
	 * Checks that the default branch is among the advertised refs of the given fetch result. If it is missing, a
	 * warning is logged when branching is enabled, otherwise an exception is thrown.
	 */
	protected void validateDefaultBranchName(FetchResult fetchResult) throws RepositoryException {
		String defaultBranchName = connection.getDefaultBranchName();

		// A ref counts only if its extracted branch name equals the default branch exactly. When
		// branching is disabled, a missing default branch aborts the synchronize.
		if (fetchResult.getAdvertisedRefs().stream().noneMatch(ref -> GitUtils.getBranchNameFromRef(ref)
				.map(branchName -> branchName.equals(defaultBranchName))
				.orElse(false))) {
			String errorMessage = "Default branch " + defaultBranchName + " does not exist in this repository.";
			if (connection.isBranchingEnabled()) {
				LOGGER.warn(errorMessage);
			} else {
				throw new RepositoryException("Aborting analysis. " + errorMessage);
			}
		}
	}

	private FetchCommand createFetchCommand(ICancelable cancelable) {
		return GitUtils.createFetchCommand(createGit(), getLocation(), connection.getCredentials(),
				cancelable);
	}

	/**
	 * Returns <code>true</code> if the remote configuration is based on remote URLs
	 */
	public boolean hasRemoteConfiguration() {
		// Only a file-protocol repository or one without a remote "origin" URL is treated as
		// local, and synchronize skips those.
		if (protocol == EGitProtocol.FILE) {
			// File based git repositories do not have to be synchronized with any origin/remote repository
			return false;
		}

		String remoteUrl = repository.getConfig()
				.getString(GIT_CONFIGURATION_SECTION_REMOTE, GIT_CONFIGURATION_SUBSECTION_ORIGIN,
						GIT_CONFIGURATION_PARAMETER_URL);
		return remoteUrl != null;
	}

	public Repository getRepository() {
		return repository;
	}

	/**
	 * Creates a {@link Git} object to work on the repository. If all work is done, {@link Git#close()} should be
	 * called, to ensure that resources are freed.
	 */
	public Git createGit() {
		return new Git(repository);
	}

	public List<Ref> getAllBranches() throws RepositoryException {
		try (Git git = createGit()) {
			List<Ref> branches = git.branchList().setListMode(ListBranchCommand.ListMode.ALL).call();
			return filterBranches(branches);
		} catch (GitAPIException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Filters the branches to the default branch and branches whose newest commit is after the configured start
	 * timestamp.
	 */
	protected List<Ref> filterBranches(List<Ref> branches) throws RepositoryException {
		List<Ref> filteredBranches = new ArrayList<>(branches.size());

		for (Ref branchRef : branches) {
			if (isDefaultBranchName(branchRef, getConnection())) {
				filteredBranches.add(branchRef);
			} else if (branchReferencesCommitAfterStartTimestamp(branchRef)) {
				filteredBranches.add(branchRef);
			}
		}

		return filteredBranches;
	}

	private static boolean isDefaultBranchName(Ref branch, GitRepositoryConnection connection) {
		// Branch names that cannot be extracted become "", which can only match an empty default
		// branch name.
		return connection.getDefaultBranchName().equals(GitUtils.getBranchNameFromRef(branch).orElse(""));
	}

	/** Returns {@code true} if the given branch reference points to a commit dated after the start timestamp. */
	private boolean branchReferencesCommitAfterStartTimestamp(Ref branchRef) throws RepositoryException {
		Long newestCommitOnBranchTimestamp = getNewestCommitTimestamp(branchRef);
		// A branch counts if its head commit is at or after the analysis start, compared in epoch
		// milliseconds. Unboxing throws if the timestamp is null.
		return newestCommitOnBranchTimestamp >= connection.getAnalysisStart().toEpochMilli();
	}

	/** Returns the timestamp of the newest commit on the given branch. */
	protected Long getNewestCommitTimestamp(Ref branchRef) throws RepositoryException {
		String commitId = branchRef.getObjectId().getName();
		return GitUtils.getTimestampFromRevision(repository, commitId).orElseThrow(
				() -> new RepositoryException(
						"Could not find a revision " + commitId + " that clearly should exist for branch " +
								branchRef.getName()));
	}

	/** Returns the change refs of this repository. */
	public Collection<Ref> getChangeRefs() throws RepositoryException {
		try {
			return getRepository().getRefDatabase().getRefsByPrefix("refs/changes/");
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/** Returns all refs of this repository in RevCommit notation. */
	public Iterable<RevCommit> getAllCommits() throws RepositoryException {
		try (Git git = createGit()) {
			// The log iterable is returned after try-with-resources has closed the Git wrapper.
			// The Repository itself is not closed by that.
			return git.log().all().call();
		} catch (NoHeadException e) {
			throw new RepositoryException(
					"A previous clone may have failed. Please clean the working directory: " + getLocalDirectory(), e);
		} catch (GitAPIException | IOException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Returns the commit for the given revision in the repository.
	 *
	 * @throws RepositoryException if this commit was not found.
	 */
	public RevCommit getCommit(String revision) throws RepositoryException {
		return GitUtils.getCommit(repository, revision);
	}

	/** Same as {@link #getCommit(String)} but returns an {@link Optional}. */
	public Optional<RevCommit> getOptionalCommit(String revision) {
		try {
			return Optional.of(getCommit(revision));
		} catch (RepositoryException e) {
			return Optional.empty();
		}
	}

	/**
	 * Returns the contents for the given commit with the given path or {@link Optional#empty()}, if the file does not
	 * exist at this commit.
	 */
	public Optional<String> getTextContent(RevCommit commit, String path) throws RepositoryException {
		Optional<byte[]> raw = getBinaryContent(commit, path);
		if (raw.isEmpty()) {
			return Optional.empty();
		}
		String textContent = new String(raw.get(), StandardCharsets.UTF_8);
		return Optional.of(textContent);
	}

	/**
	 * Returns the binary contents for the given commit with the given path or {@link Optional#empty()}, if the file
	 * does not exist at this commit.
	 */
	private Optional<byte[]> getBinaryContent(RevCommit commit, String path) throws RepositoryException {
		RevTree tree = commit.getTree();
		long objectSize = 0;
		try (TreeWalk treewalk = TreeWalk.forPath(repository, path, tree)) {
			if (treewalk == null) {
				return Optional.empty();
			}

			ObjectId objectId = treewalk.getObjectId(0);

			ObjectLoader objectLoader = repository.open(objectId);
			objectSize = objectLoader.getSize();
			// This is a value just under Integer.MAX_VALUE, kept below the largest array size a
			// JVM can allocate. Larger blobs get placeholder text instead of failing.
			if (objectSize > 2147483639L) {
				// any file bigger than ~2GB cannot be used, not even inside a string builder
				LOGGER.error("Encountered large object (" + FileUtils.byteCountToDisplaySize(objectSize)
						+ ") that exceeds the size of a Java array (2 GB), returning dummy content. " +
						"Exclude this file: " + path);
				return Optional.of(
						StringUtils.stringToBytes("This file is too big to retrieve from Git, it should probably be excluded."));
			}

			return Optional.of(objectLoader.getBytes());
		} catch (MissingObjectException e) {
			// the file did not exist in the given revision
			return Optional.empty();
		} catch (LargeObjectException e) {
			LOGGER.error("Encountered large object (" + FileUtils.byteCountToDisplaySize(objectSize) +
					"), returning dummy content. " +
					"Either adjust the JVM flag 'com.melnevo.git-largefile-threshold-mb' " +
					"or ignore this file: " + path, e);
			return Optional.of(
					StringUtils.stringToBytes("This file is too big to retrieve from Git, it should probably be excluded."));
		} catch (IOException e) {
			throw new RepositoryException("Could not load content for path '" + path + "' in commit '" + commit + "'",
					e);
		}
	}

	/**
	 * Retrieves the Object ID for the given path in the given commit of this repository or {@link Optional#empty()} if
	 * no object with the given path exists in the given commit.
	 */
	public Optional<ObjectId> getId(RevCommit commit, String path) throws RepositoryException {
		return GitUtils.getId(repository, commit, path);
	}

	/**
	 * Finds all files in the given commit that are included in this connection, each prefixed with the given base
	 * path. Also crawls all submodules recursively.
	 */
	public Set<String> crawl(RevCommit commit, String basePath, int recursionDepth) throws RepositoryException {
		try (TreeWalk treeWalk = GitUtils.createTreeWalk(repository)) {
			Set<String> paths = new HashSet<>();
			treeWalk.addTree(commit.getTree());
			while (treeWalk.next()) {
				String newPath = basePath + treeWalk.getPathString();
				if (GitUtils.isActualFile(treeWalk.getRawMode(0)) && connection.isIncluded(newPath)) {
					paths.add(newPath);
				}
			}

			// Submodule paths are added after the repository's own files and are prefixed with the
			// same base path.
			paths.addAll(subModuleRegistry.crawl(commit, basePath, recursionDepth));
			return paths;
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Returns the content of the file with the given path in this repository, or else as looked up in the
	 * submodules.
	 */
	public Optional<byte[]> getContent(String path, String revision, int recursionDepth) throws RepositoryException {
		RevCommit commit = getCommit(revision);
		Optional<byte[]> fileContent = getBinaryContent(commit, path);
		if (fileContent.isPresent()) {
			return fileContent;
		}

		return subModuleRegistry.getContent(path, commit, recursionDepth);
	}

	/**
	 * Returns all changes contained in the given commit by comparing to its parent commit. The changes are added to
	 * the given change set. Recursively processes submodules and adds their changes as well.
	 *
	 * @param basePath        the path from which this repository is accessed.
	 * @param recursionDepth  the number of remaining levels to recurse in submodules.
	 * @param parentCommit    a parent commit of {@code commit} and must be in the same branch.
	 * @param changeSet       the change set to which the created changes are added
	 * @param branchName      the main branch used to fill the changeSet
	 */
	public void createChangeEntries(RevCommit commit, RevCommit parentCommit, RepositoryChangeSet changeSet,
									String branchName, String basePath, int recursionDepth) throws RepositoryException {
		DiffFormatter diffFormatter = GitUtils.createDiffFormatter(repository);

		try {
			List<DiffEntry> diffs = diffFormatter.scan(parentCommit.getTree(), commit.getTree());
			for (DiffEntry diff : diffs) {
				createChangeFromDiffEntry(diff, parentCommit, changeSet, branchName, basePath);
			}

			subModuleRegistry.createChangeEntries(commit, parentCommit, changeSet, branchName, basePath,
					recursionDepth);
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	private static String sanitizeGitPath(String path) {
		// A '°' in a git path acts as an escaped forward slash.
		return path.replace('\u00B0', '/');
	}

	private void createChangeFromDiffEntry(DiffEntry diff, RevCommit parentCommit, RepositoryChangeSet changeSet,
										   String branchName, String basePath) throws RepositoryException {
		Optional<DiffEntry.ChangeType> changeType = GitUtils.determineChangeType(diff);
		if (changeType.isEmpty()) {
			return;
		}

		Optional<String> originPath = prependBasePath(sanitizeGitPath(diff.getOldPath()), basePath);
		Optional<String> newPath = prependBasePath(sanitizeGitPath(diff.getNewPath()), basePath);

		// Deletions use the old path. Every other type needs a new path, and entries without one
		// are skipped.
		if (changeType.get() == DiffEntry.ChangeType.DELETE) {
			originPath.ifPresent(s -> changeSet.addChange(s, ERepositoryChangeType.DELETE));
		} else if (newPath.isPresent()) {
			Optional<CommitDescriptor> originCommit = Optional.empty();
			switch (changeType.get()) {
			case MODIFY:
				changeSet.addChange(newPath.get(), ERepositoryChangeType.EDIT);
				return;
			case RENAME:
				// A rename becomes a delete of the old path plus an add that records its origin.
				// It then falls through to COPY so that the origin commit is also resolved.
				changeSet.addChange(originPath.orElse(null), ERepositoryChangeType.DELETE);
				//$FALL-THROUGH$
			case COPY:
				originCommit = getOriginCommit(parentCommit, branchName);
				break;
			case ADD:
				break;
			default:
				throw new RepositoryException("Unexpected change type: " + changeType.get());
			}
			// Only plain adds reach here with no origin commit. The origin path is passed even for
			// ADD, and is null when absent.
			changeSet.addChange(newPath.get(), ERepositoryChangeType.ADD, originPath.orElse(null),
					originCommit.orElse(null));
		}
	}

	/**
	 * Returns the commit that is used to track the origin of the added files. In case of a copy or rename, we use the
	 * parent commit of the change.
	 */
	private Optional<CommitDescriptor> getOriginCommit(RevCommit parentCommit, String branchName) {
		GitCommitGraphNode node = new GitCommitGraphNode(parentCommit);
		long originTimestamp = node.getCommitTimestamp();

		// The parent is used as the origin only if its timestamp is at or after the analysis
		// start. Older origins are left out.
		if (originTimestamp >= connection.getAnalysisStart().toEpochMilli()) {
			return Optional.of(new CommitDescriptor(branchName, originTimestamp));
		}

		return Optional.empty();
	}

	private static Optional<String> prependBasePath(String path, String basePath) {
		if (path == null) {
			return Optional.empty();
		}

		return Optional.of(basePath + path);
	}

	@Override
	public int hashCode() {
		// Identity depends only on the location, so instances made by the test constructor, which
		// have a null location, throw here.
		return location.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof GitRepositoryBase) {
			GitRepositoryBase other = (GitRepositoryBase) obj;
			return location.equals(other.location);
		}
		return false;
	}

	/** Closes the repository. */
	public void close() {
		if (repository != null) {
			repository.close();
		}
	}

}
