package com.melnevo.index.repository.git;

import com.google.common.collect.Lists;
import com.melnevo.core.options.FileSystemAccessOption;
import com.melnevo.index.repository.ERepositoryChangeType;
import com.melnevo.index.repository.RepositoryChangeSet;

import java.io.FileNotFoundException;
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

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EGitProtocol;
import org.solmerio.engine.index.shared.GitRefUtils;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.system.SystemUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.NoHeadException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.errors.LargeObjectException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.transport.ReceiveCommand;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.TrackingRefUpdate;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public abstract class GitRepositoryBase {
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * The pattern to match the missing ref name in a fetch error message.
	 * <p>
	 * e.g. for the message "Remote does not have refs/heads/deleted available for fetch.", the ref name "refs/heads/deleted" would be matched.
	 * </p>
	 */
	private static final Pattern MISSING_REF_PATTERN = Pattern.compile("Remote does not have (.*) available for fetch.");

	/** List of names that are reserved and may not be used for path segments on Windows. */
	private static final Set<String> RESERVED_WINDOWS_PATH_SEGMENT_NAMES = new CaseInsensitiveStringSet(Arrays.asList(
			"CON", "PRN", "AUX", "CLOCK$", "NUL", "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
			"LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9"));

	/** The underlying {@link GitRepositoryConnection} for this location. */
	protected final GitRepositoryConnection connection;

	/** The protocol to get access to this repository. */
	protected final EGitProtocol protocol;

	/** The location to check out. */
	protected final URI location;

	private final ISubModuleRegistry subModuleRegistry;

	/** The local {@link Repository}. */
	protected final Repository repository;

	/** The cancel interface to pass through down to the git client. */
	private final ICancelable cancelable;

	/** Constructor. */
	protected GitRepositoryBase(GitRepositoryConnection connection, URI location, ICancelable cancelable)
			throws RepositoryException {
		this.connection = connection;
		this.location = location;
		this.cancelable = cancelable;
		// The submodule registry is created before protocol and repository are set, so
		// createSubModuleRegistry must not use them.
		subModuleRegistry = createSubModuleRegistry();

		protocol = EnumUtils.valueOfIgnoreCase(EGitProtocol.class, location.getScheme());
		// A scheme with no matching EGitProtocol, or no scheme at all, is rejected before any
		// local clone is created.
		if (protocol == null) {
			throw new RepositoryException("No/unsupported protocol in repository location: " + location);
		}
		repository = setUp();
	}

	/** Constructor that does not set up a repository. */
	protected GitRepositoryBase(GitRepositoryConnection connection) {
		this.connection = connection;
		this.protocol = null;
		this.location = null;
		this.cancelable = null;
		this.subModuleRegistry = null;
		this.repository = null;
	}

	protected abstract ISubModuleRegistry createSubModuleRegistry();

	/** Creates and synchronizes a {@link GitSubModuleRepository} for the given URL. */
	public Optional<GitSubModuleRepository> createSubModule(String url, Supplier<String> messageContextSupplier) {
		try {
			URI submoduleUrl = buildSubModuleUrl(url, location.toString());
			GitSubModuleRepository repository = new GitSubModuleRepository(connection, submoduleUrl, cancelable);

			repository.synchronize();
			return Optional.of(repository);

		} catch (RepositoryException | URISyntaxException e) {
			LOGGER.error("Could not open submodule for URL '{}': {}\nContext: {}", url, e.getMessage(),
					messageContextSupplier.get(), e);
			return Optional.empty();
		}
	}

	static URI buildSubModuleUrl(String submoduleUrl, String parentLocation)
			throws URISyntaxException, RepositoryException {
		Optional<EGitProtocol> protocol = EGitProtocol.fromUri(submoduleUrl);
		// A URL without a recognized protocol prefix is treated as a path relative to the parent
		// location.
		if (protocol.isEmpty()) {
			// No protocol in URL means: append to parent's URL
			String baseLocation = StringUtils.ensureEndsWith(parentLocation, "/");
			return new URI(baseLocation + submoduleUrl).normalize();
		} else {
			EGitProtocol parentProtocol = EGitProtocol.fromUri(parentLocation).orElseThrow();
			EGitProtocol submoduleProtocol = protocol.get();
			// When the parent uses FILE, any submodule protocol is accepted as is. The reverse
			// switch, from a network parent to a FILE submodule, is rejected below.
			if (parentProtocol == submoduleProtocol || parentProtocol == EGitProtocol.FILE) {// Submodules of FILE repositories may use any protocol
				return new URI(submoduleUrl);
			} else if (submoduleProtocol == EGitProtocol.FILE) {
				throw new RepositoryException("May not switch to file protocol in submodules of non file repositories!");
			} else if (submoduleUrl.toLowerCase().startsWith(submoduleProtocol.getUrlPrefix())) {
				// SSH URLs are kept unchanged because their host and user part does not carry over
				// to another protocol prefix.
				if (submoduleProtocol == EGitProtocol.SSH) {
					return new URI(submoduleUrl);
				}
				return new URI(parentProtocol.getUrlPrefix() +
						submoduleUrl.substring(submoduleProtocol.getUrlPrefix().length()));
			}
			return new URI(submoduleUrl);
		}
	}

	/** Returns the location */
	public URI getLocation() {
		return location;
	}

	/** Returns the protocol. */
	public EGitProtocol getProtocol() {
		return protocol;
	}

	/** Returns the {@link GitRepositoryConnection} state. */
	public GitRepositoryConnection getConnection() {
		return connection;
	}

	/** Sets up the local check out for the repository. */
	private Repository setUp() throws RepositoryException {
		switch (protocol) {
			case FILE:
				Path localDirectory = getLocalDirectory();
				validateFileSystemAccess(localDirectory);
				return GitUtils.getExistingLocalRepository(localDirectory.toUri());
			case HTTP:
			case HTTPS:
			case SSH:
				return GitUtils.cloneAndSetUpRepository(getLocalDirectory(), location, connection.getCredentials(),
						cancelable, getDefaultBranchNameForSetup());
			default:
				throw new RepositoryException("Unknown/unsupported protocol for git connector: " + protocol);
		}
	}

	/** Validates the access to the local file system. */
	private void validateFileSystemAccess(Path localDirectory) throws RepositoryException {
		if (!connection.requiresFileSystemAccessValidation()) {
			return;
		}
		try {
			FileSystemAccessOption.getOption(connection.gitParameters.getServerOptionIndex())
					.validateRepositoryAccess(localDirectory);
		} catch (IOException | StorageException e) {
			throw new RepositoryException(
					"Could not validate file system access for the local Git repository at '" + localDirectory + "'.",
					e);
		}
	}

	/**
	 * Returns the default branch name to use when setting up the repository. Subclasses may override this.
	 */
	protected @Nullable String getDefaultBranchNameForSetup() {
		return connection.getDefaultBranchName();
	}

	/** Returns the local clone location for a given {@link Repository} {@link URI}. */
	public static Path getLocalCloneLocation(Path cloneDirectory, URI location, boolean isGerrit,
											 @Nullable Long gerritMinimumCreationTimestamp,
											 boolean ignoreCloneVersioning) {
		// FILE locations are used in place and never cloned, so none of the naming below applies
		// to them.
		if (EnumUtils.valueOfIgnoreCase(EGitProtocol.class, location.getScheme()) == EGitProtocol.FILE) {
			return Paths.get(location);
		}

		// Remove leading slash and replace unsafe characters
		String cleanPath = StringUtils.stripPrefix(location.getPath(), "/")
				.replaceAll("[^-_a-zA-Z0-9.]", "-");
		String encodedLocation = Digester.createMD5Digest(location.toString());

		String extension = ".git";
		if (isGerrit) {
			extension = ".gerrit";
		}

		// The timestamp goes before the extension, for example ".1700000000000.gerrit". Clones
		// with different minimum timestamps therefore never share a directory.
		if (gerritMinimumCreationTimestamp != null) {
			CCSMAssert.isTrue(isGerrit, "Minimum creation timestamp only supported for gerrit!");
			extension = "." + gerritMinimumCreationTimestamp + extension;
		}

		// The clone version segment makes a change of clone format use a fresh directory instead
		// of reusing an old clone.
		if (!ignoreCloneVersioning) {
			cloneDirectory = appendCurrentCloneVersion(cloneDirectory);
		}

		return escapeReservedWindowsPathSegments(cloneDirectory
				.resolve(cleanPath + "-" + encodedLocation + extension)
				.toAbsolutePath());
	}

	/**
	 * Adds an underscore before path segments that are reserved words on Windows.
	 * 
	 * @see #RESERVED_WINDOWS_PATH_SEGMENT_NAMES 
	 */
	@VisibleForTesting
	static Path escapeReservedWindowsPathSegments(Path path) {
		if (!SystemUtils.isWindows()) {
			return path;
		}
		// The root is kept as is. For a relative path it is null, so the first segment starts the
		// result instead.
		Path escapedPath = path.getRoot();
		for (Path element : path) {
			String elementName = element.toString();
			// The name set ignores case, so "con" and "Con" are escaped as well.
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

	private static @NonNull Path appendCurrentCloneVersion(Path cloneDirectory) {
		return cloneDirectory.resolve(EGitCloneVersion.CURRENT_VERSION.name());
	}

	/** Returns the directory to which this repository was checked out. */
	public Path getLocalDirectory() {
		// ABAP connections pass true for ignoreCloneVersioning, so their clones have no clone
		// version directory.
		return getLocalCloneLocation(connection.getCloneDirectory(), location,
				connection.isGerritConnection(), connection.getGerritMinimalCreationTimestamp(),
				connection.isAbapConnection());
	}

	/** Initializes and synchronizes submodules. */
	public void initAndSynchronizeSubModules(Collection<String> revisions, int recursionDepth)
			throws RepositoryException {
		subModuleRegistry.initAndSynchronizeSubModules(revisions, recursionDepth);
	}

	/** Synchronizes the repository without explicit ref specs. */
	public void synchronize() throws RepositoryException {
		synchronize(Collections.emptySet());
	}

	/**
	 * Synchronizes the given {@link Repository} by executing a fetch. If refSpecs are specified perform explicit
	 * fetches for those refSpecs.
	 */
	public void synchronize(Set<RefSpec> refSpecs) throws RepositoryException {
		// A local FILE repository with no remote configured has nothing to fetch, so nothing is
		// locked and the default branch is not validated.
		if (!hasRemoteConfiguration()) {
			// If we are in a file based repository that has no configured remote repository,
			// we cannot synchronize from it
			return;
		}
		// The write lock covers both fetches and the follow-up steps, so no other writer can
		// change the refs between fetching and checking them.
		try (GitWriteLockManager.GitDirectoryLock autoReleaseLock = GitWriteLockManager.lockGitRepositoryForWriting(repository)) {
			Instant start = Instant.now();
			Set<TrackingRefUpdate> updatedRefs = new HashSet<>();

			// Fetch specified ref specs if there are any like gerrit changes.
			if (!refSpecs.isEmpty()) {
				LOGGER.debug(() -> "Fetching " + refSpecs.size() + " ref specs: " + refSpecs);
				updatedRefs.addAll(fetchRefs(refSpecs));
			}

			GitRefFetcher fetcher = new GitRefFetcher(this::createGit, getLocation(), connection.getCredentials(),
					cancelable);

			// Mark updated refs
			updatedRefs.addAll(fetcher.fetch());

			Instant end = Instant.now();
			LOGGER.info("Fetching all additional refSpecs took: {} ms", () -> ChronoUnit.MILLIS.between(start, end));

			// Native fetch and garbage collection run only when some ref actually changed. The
			// default branch is validated on every synchronization.
			if (!updatedRefs.isEmpty()) {
				LOGGER.trace("Updated Refs: \n{}",
						() -> updatedRefs.stream().map(TrackingRefUpdate::toString).collect(Collectors.joining("\n")));

				runNativeFetchIfNecessary(updatedRefs);
				handleUpdate();
			}

			validateDefaultBranchName();
		} catch (GitAPIException | StorageException | IOException | ParseException e) {
			throw new RepositoryException("Could not synchronize repository: " + e.getMessage(), e);
		}
	}

	/** Runs a native git fetch when there are failed updates after the fetch with JGit. */
	private void runNativeFetchIfNecessary(Collection<TrackingRefUpdate> updatedRefs) throws IOException {
		Collection<TrackingRefUpdate> failedUpdates = collectFailedRefUpdates(repository, updatedRefs);
		if (failedUpdates.isEmpty()) {
			LOGGER.trace("No failed updates detected. Skipping native fetch.");
			return;
		}

		try {
			// Run a fetch again to fix any failed ref updates
			LOGGER.debug("Running native fetch to fix failed update(s).");
			// A native "fetch ." is given one minute. Any failure here is only logged, and the
			// re-check below decides whether the failed updates were repaired.
			GitUtils.runNativeGitCommand(getRepository(), Duration.ofMinutes(1), "fetch", ".");
		} catch (Exception e) {
			LOGGER.error("Native fetch failed.", e);
		}

		// Ensure that no updates failed
		failedUpdates = collectFailedRefUpdates(repository, failedUpdates);
		if (failedUpdates.isEmpty()) {
			LOGGER.trace("Successfully fixed failed ref update(s).");
			return;
		}

		// If native fetch did not fix the issue, return with error
		LOGGER.error(
				"Failed to update {} git ref(s) in '{}'. This may cause the repository to not receive any updates anymore. Failed updates: [{}].",
				failedUpdates.size(), repository.getDirectory(),
				failedUpdates.stream()
						.map(TrackingRefUpdate::toString)
						.map(StringUtils::surroundWithSingleQuotes)
						.collect(Collectors.joining(", ")));
	}

	/** Fetches the given ref specs in chunks, skipping ignored and missing refs. */
	private Collection<TrackingRefUpdate> fetchRefs(Set<RefSpec> refSpecs) throws GitAPIException, StorageException {
		LOGGER.debug("Fetching {} ref specs: {}", refSpecs::size,
				() -> refSpecs.stream()
						.map(RefSpec::toString)
						.map(StringUtils::surroundWithSingleQuotes)
						.collect(Collectors.joining(",")));
		// This check runs after the debug log, so an empty set is still logged as "Fetching 0 ref
		// specs".
		if (refSpecs.isEmpty()) {
			return Collections.emptyList();
		}

		List<TrackingRefUpdate> updatedRefs = new ArrayList<>();
		GitRefFetcher gitRefFetcher = new GitRefFetcher(this::createGit, getLocation(), connection.getCredentials(),
				cancelable);

		// Partition the refSpecs into chunks of 100.
		for (List<RefSpec> refSpecsChunk : Lists
				.partition(connection.filterIgnoredRefSpecs(refSpecs), 100)) {
			updatedRefs.addAll(updateRefs(refSpecsChunk, gitRefFetcher));
		}

		return updatedRefs;
	}

	private Collection<TrackingRefUpdate> updateRefs(List<RefSpec> refSpecsChunk, GitRefFetcher fetcher)
			throws GitAPIException {
		try {
			return fetcher.fetch(refSpecsChunk);
		} catch (GitAPIException e) {
			// Check if the error is caused by a missing ref.
			// If so, remove the missing ref from the ref specs and call this method again.
			return updateRefs(filterMissingRef(refSpecsChunk, e), fetcher);
		}
	}

	/**
	 * Tries to extract the missing ref from the given exception and remove it from the given refs.
	 *
	 * @throws GitAPIException if the exception is not caused by a missing ref.
	 */
	@VisibleForTesting
	List<RefSpec> filterMissingRef(Collection<RefSpec> refs, GitAPIException gitException) throws GitAPIException {
		Matcher matcher = MISSING_REF_PATTERN.matcher(gitException.getMessage());
		// Only this exact message text counts as a missing ref. Any other fetch error is rethrown
		// unchanged and ends the whole synchronization.
		if (!matcher.find()) {
			throw gitException;
		}
		String missingRef = matcher.group(1);
		List<RefSpec> filteredRefs = refs.stream()
				.filter(refSpec -> {
					boolean matches = refSpec.matchSource(missingRef);

					// If the ref spec matches the missing ref, drop it and store the failed fetch
					if (matches) {
						try {
							// Recording the failed fetch lets the connection track refs that keep
							// disappearing. A storage failure is only logged, so the ref is still
							// dropped.
							connection.storeFailedFetch(refSpec.getSource());
						} catch (StorageException storageException) {
							LOGGER.warn("Failed to store missing ref count for '{}'.", refSpec.getSource(),
									storageException);
						}
					}
					return !matches;
				})
				.toList();
		// The size stays the same when the named ref matched no spec. The unchanged list is still
		// returned, so the caller fetches the same chunk again.
		if (filteredRefs.size() == refs.size()) {
			LOGGER.error("Failed to remove missing ref '{}' from ref specs [{}].", missingRef,
					refs.stream()
							.map(RefSpec::toString)
							.map(StringUtils::surroundWithSingleQuotes)
							.collect(Collectors.joining(", ")));
		}
		LOGGER.warn("Ignoring missing ref '{}'.", missingRef);
		return filteredRefs;
	}

	/** Collects failed {@link TrackingRefUpdate updates} from the git repository. */
	private static Collection<TrackingRefUpdate> collectFailedRefUpdates(Repository repository,
																		 Collection<TrackingRefUpdate> updatedRefs) throws IOException {
		LOGGER.trace("Collecting failed ref updates for {} updated ref(s) in repository '{}'.", updatedRefs.size(),
				repository.getDirectory());

		// All local ref names are resolved in one lookup, so the loop below does not query the ref
		// database once per update.
		Map<String, Ref> existingUpdatedRefs = repository.getRefDatabase()
				.exactRef(CollectionUtils.map(updatedRefs, TrackingRefUpdate::getLocalName).toArray(new String[0]));
		List<TrackingRefUpdate> failedUpdates = new ArrayList<>();
		for (TrackingRefUpdate updatedRef : updatedRefs) {
			// Lock failures are logged but never added to the failed list, so they never trigger
			// the native fetch retry.
			if (updatedRef.getResult() == RefUpdate.Result.LOCK_FAILURE) {
				LOGGER.error(
						"Failed to lock ref '{}' for fetching ref update from '{}' to '{}'. The ref will not be updated. To fix this issue, delete the local clone of the repository.Melnevo will automatically create a new clone while fetching changes.This may happen if multiple ref specs update overlapping local refs.Please ensure that local refs uniquely map to one remote ref.",
						updatedRef.getLocalName(), updatedRef.getOldObjectId(), updatedRef.getNewObjectId());
				continue;
			}

			// A successful delete means the ref is absent, so its absence must not be counted as a
			// failure.
			if (updatedRef.asReceiveCommand().getType() == ReceiveCommand.Type.DELETE) {
				// Deleted refs are not expected to exist anymore.
				continue;
			}

			Ref ref = existingUpdatedRefs.getOrDefault(updatedRef.getLocalName(), null);
			if (ref == null) {
				LOGGER.error("Ref update for {} failed with result {}. Ref does not exist.", updatedRef.getLocalName(),
						updatedRef.getResult());
				failedUpdates.add(updatedRef);
			} else if (!ref.getObjectId().equals(updatedRef.getNewObjectId())) {
				LOGGER.error("Ref update for {} failed with result {}. Ref points to {} instead of {}.",
						updatedRef.getLocalName(), updatedRef.getResult(), ref.getObjectId(),
						updatedRef.getNewObjectId());
				failedUpdates.add(updatedRef);
			}
		}

		LOGGER.trace("Found {} failed ref update(s) in repository '{}':\n{}", failedUpdates::size, repository::getDirectory,
				() -> failedUpdates.stream().map(TrackingRefUpdate::toString).collect(Collectors.joining("\n")));
		return failedUpdates;
	}

	/** Callback on update of the local repository. */
	private void handleUpdate()
			throws StorageException, IOException, ParseException {
		connection.requestGarbageCollection();
	}

	/** Subclasses may override if they need to verify the default branch configuration. */
	protected void validateDefaultBranchName() throws RepositoryException {
		try {
			String defaultBranchName = connection.getDefaultBranchName();
			Ref defaultBranchRef = repository.findRef(defaultBranchName);

			if (defaultBranchRef != null) {
				// everything as expected
				return;
			}

			String errorMessage = "Default branch " + defaultBranchName + " does not exist in this repository.";
			// A missing default branch aborts only when branching is disabled. With branching
			// enabled, it is only logged.
			if (!connection.isBranchingEnabled()) {
				throw new RepositoryException("Aborting analysis. " + errorMessage);
			}
			LOGGER.error(errorMessage);
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/** Returns whether the repository has a remote configuration for the location. */
	public boolean hasRemoteConfiguration() {
		return GitUtils.hasRemoteConfiguration(repository, location);
	}

	/** Returns the underlying {@link Repository} for this location. */
	public Repository getRepository() {
		return repository;
	}

	/** @see Git#Git(Repository) */
	public Git createGit() {
		return new Git(repository);
	}

	/** Returns all branch heads of this repository, optionally filtered. */
	public List<Ref> getAllBranches(boolean filter) throws RepositoryException {
		try (Git git = createGit()) {
			List<Ref> branches = CollectionUtils.filter(git.getRepository().getRefDatabase().getRefs(),
					ref -> GitRefUtils.isBranchHead(ref.getName()));
			if (!filter) {
				return branches;
			}
			return filterBranches(branches);
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Filters list of branches to have only the default branch and the branches that point to commits after the start
	 * timestamp.
	 */
	protected List<Ref> filterBranches(List<Ref> branches) throws RepositoryException {
		List<Ref> filteredBranches = new ArrayList<>(branches.size());
		for (Ref branchRef : branches) {
			if (isDefaultBranchName(branchRef, getConnection()) ||
					branchReferencesCommitAfterStartTimestamp(branchRef)) {
				filteredBranches.add(branchRef);
			}
		}
		return filteredBranches;
	}

	/** Determines if the given {@link Ref} is the default branch specified in the job configuration. */
	private static boolean isDefaultBranchName(Ref branch, GitRepositoryConnection connection) {
		// A ref with no branch name is compared as "", so it never equals a configured default
		// branch name.
		return connection.getDefaultBranchName().equals(GitUtils.getBranchNameFromRef(branch).orElse(""));
	}

	/** Determines if the given {@link Ref} points to a commit that is after the start timestamp. */
	private boolean branchReferencesCommitAfterStartTimestamp(Ref branchRef)
			throws RepositoryException {
		Long newestCommitOnBranchTimestamp = getNewestCommitTimestamp(branchRef);
		// A branch whose newest commit is exactly at the analysis start is kept.
		return newestCommitOnBranchTimestamp >= connection.getAnalysisStart().toEpochMilli();
	}

	protected Long getNewestCommitTimestamp(Ref branchRef) throws RepositoryException {
		String commitId = branchRef.getObjectId().getName();
		return GitUtils.getTimestampFromRevision(repository, commitId).orElseThrow(
				() -> new RepositoryException(
						"Could not find a revision " + commitId + " that clearly " + "should exist " +
								"for branch " + branchRef.getName()));
	}

	/** Returns all Gerrit change refs, including all patchset refs. */
	public Collection<Ref> getChangeRefs() throws RepositoryException {
		try {
			return getRepository().getRefDatabase().getRefsByPrefix("refs/changes/");
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Returns all commits recursively for the given repository, including all commits associated with branches.
	 */
	public Iterable<RevCommit> getAllCommits() throws RepositoryException {
		try (Git git = createGit()) {
			// all() starts the log from every ref, not only HEAD. A repository without HEAD raises
			// NoHeadException, which is reported as a likely broken clone.
			return git.log().all().call();
		} catch (NoHeadException e) {
			throw new RepositoryException(
					"A previous clone may have failed. Please clean the working directory: " + getLocalDirectory(), e);
		} catch (GitAPIException | IOException e) {
			throw new RepositoryException(e);
		}
	}

	/** @see GitUtils#getCommit(Repository, String) */
	public RevCommit getCommit(String revision) throws RepositoryException {
		return GitUtils.getCommit(repository, revision);
	}

	/** Wrapper around {@link #getCommit(String)} that returns an optional. */
	public Optional<RevCommit> getOptionalCommit(String revision) {
		try {
			return Optional.of(getCommit(revision));
		} catch (RepositoryException e) {
			return Optional.empty();
		}
	}

	/**
	 * Retrieves the text content of the file with the given path in the given commit or an empty optional if the file
	 * is not found.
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
	 * Retrieves the binary content of the file with the given path in the given commit or an empty optional if the
	 * file is not found.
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

			// Java arrays cannot reach Integer.MAX_VALUE, and many JVMs reserve a few header
			// words. Larger objects get a fixed placeholder text instead of their bytes.
			if (objectSize > Integer.MAX_VALUE - 8) {
				LOGGER.error(
						"Encountered large object ({}) that exceeds the size of a Java array (2 GB), returning dummy content. Exclude this file: {}",
						FileUtils.byteCountToDisplaySize(objectSize), path);
				return Optional.of(StringUtils.stringToBytes(
						"This file is too big to retrieve from Git, it should probably be excluded."));
			}

			byte[] bytes = objectLoader.getBytes();
			// The LFS check works on the bytes stored in Git. Only a pointer file is replaced by
			// the downloaded object. Other content passes through unchanged.
			if (connection.gitParameters.isIncludeGitLfs()) {
				bytes = downloadLfsObject(bytes, objectSize);
			}

			return Optional.of(bytes);
		} catch (MissingObjectException e1) {
			// A missing object is treated like a missing file
			return Optional.empty();
		} catch (LargeObjectException e) {
			LOGGER.error(
					"Encountered large object ({}), returning dummy content. Either adjust the JVM flag '{}' or ignore this file: {}",
					FileUtils.byteCountToDisplaySize(objectSize), "com.melnevo.git-largefile-threshold-mb", path, e);
			return Optional.of(StringUtils.stringToBytes(
					"This file is too big to retrieve from Git, it should probably be excluded."));
		} catch (IOException e) {
			throw new RepositoryException(
					"Could not load content for path '" + path + "' in commit '" + commit + "'", e);
		}
	}

	/**
	 * Downloads LFS object.
	 * <p>
	 * Only applicable on the actual LFS pointer files stored in Git as string and no other bytes. Tries to parse the
	 * LFS pointer file to get the OID and size of the LFS object. If it is a LFS pointer file, the real version is
	 * downloaded from the LFS server. If the data in the provided bytes is not a LFS pointer, the normal data is
	 * returned and no download is done.
	 */
	private byte[] downloadLfsObject(byte[] bytes, long objectSize) throws IOException, RepositoryException {
		Map<String, String> pointer = GitLfsClient.getLfsPointer(bytes, objectSize);
		// A null pointer means the bytes are not an LFS pointer file, so no server request is
		// made.
		if (pointer == null) {
			// If this is not a LFS pointer file return the normal bytes read from the Git Repository
			return bytes;
		}
		try (GitLfsClient client = new GitLfsClient(location, connection.getCredentials().getUsername(location),
				connection.getCredentials().getPassword(location))) {
			return client.downloadFromLfs(pointer);
		} catch (FileNotFoundException e) {
			throw new RepositoryException("A queried Git LFS file was not found on the corresponding server.", e);
		} catch (URISyntaxException e) {
			throw new RepositoryException(e);
		}
	}

	/** Retrieves the Git id of the file with the given path in the given commit. */
	public Optional<ObjectId> getId(RevCommit commit, String path) throws RepositoryException {
		return GitUtils.getId(repository, commit, path);
	}

	/** Crawls the file paths for the given commit (excluding excluded paths). */
	public Set<String> crawl(RevCommit commit, String basePath, int recursionDepth) throws RepositoryException {
		try (TreeWalk treeWalk = GitUtils.createTreeWalk(repository)) {
			Set<String> paths = new HashSet<>();
			treeWalk.addTree(commit.getTree());
			while (treeWalk.next()) {
				String newPath = basePath + treeWalk.getPathString();
				// Only actual files are kept, and only if the connection includes them. basePath
				// is prefixed before the include check, so submodule paths are matched by their
				// full path.
				if (GitUtils.isActualFile(treeWalk.getRawMode(0)) && connection.isIncluded(newPath)) {
					paths.add(newPath);
				}
			}

			paths.addAll(subModuleRegistry.crawl(commit, basePath, recursionDepth));

			return paths;
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/** Returns the file content for a given commit. */
	public Optional<byte[]> getContent(String path, String revision, int recursionDepth) throws RepositoryException {
		RevCommit commit = getCommit(revision);

		Optional<byte[]> fileContent = getBinaryContent(commit, path);
		// The parent repository is checked first. Only when the path is not found there are the
		// submodules consulted.
		if (fileContent.isPresent()) {
			return fileContent;
		}

		return subModuleRegistry.getContent(path, commit, recursionDepth);
	}

	/**
	 * Examines the change between the parent commit and the commit and adds entries to the change set for each file
	 * that was modified, added, renamed, copied, or deleted, on {@code branchName}.
	 *
	 * @param commit       the commit for which to create the changes.
	 * @param parentCommit the parent commit of the current commit.
	 * @param branchName   the unique id of the branch.
	 * @param basePath     the path prepended to all changed paths.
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

	/**
	 * Replaces the {@code °} character in the given path by forward slashes.
	 *
	 * @return The sanitized path in which all folder separators are forward slashes.
	 */
	private static String sanitizeGitPath(String path) {
		return path.replace('°', '/');
	}

	/**
	 * Converts the given diff into a change entry and adds it to the change set.
	 */
	private void createChangeFromDiffEntry(DiffEntry diff, RevCommit parentCommit, RepositoryChangeSet changeSet,
										   String branchName, String basePath) throws RepositoryException {
		Optional<DiffEntry.ChangeType> changeType = GitUtils.determineChangeType(diff);
		if (changeType.isEmpty()) {
			return;
		}

		// Old and new paths are both computed before the change type is checked. For a DELETE only
		// the old path is used, and for an ADD only the new one.
		Optional<String> originPath = prependBasePath(sanitizeGitPath(diff.getOldPath()), basePath);
		Optional<String> newPath = prependBasePath(sanitizeGitPath(diff.getNewPath()), basePath);

		if (changeType.get() == DiffEntry.ChangeType.DELETE) {
			originPath.ifPresent(s -> changeSet.addChange(s, ERepositoryChangeType.DELETE));
			return;
		}

		if (newPath.isEmpty()) {
			// Nothing to record without a new path
			return;
		}

		Optional<CommitDescriptor> originCommit = Optional.empty();

		switch (changeType.get()) {
			case MODIFY:
				changeSet.addChange(newPath.get(), ERepositoryChangeType.EDIT);
				return;
			case RENAME:
				// A rename records a DELETE of the old path. It then falls through so the new path
				// gets an ADD with the origin path and origin commit.
				changeSet.addChange(originPath.orElse(null), ERepositoryChangeType.DELETE);
				// fallthrough, because a rename is also an ADD
			case COPY:
				// A copy or rename only links to the parent commit when that commit is inside the
				// analysis range.
				originCommit = getOriginCommit(parentCommit, branchName);
				// fallthrough, because a copy is also an ADD
			case ADD:
				break;
			default:
				throw new RepositoryException("Unexpected change type: " + changeType.get());
		}

		// For a plain ADD, both originPath and originCommit are passed on: originCommit is empty,
		// and originPath holds whatever old path the diff carries.
		changeSet.addChange(newPath.get(), ERepositoryChangeType.ADD, originPath.orElse(null),
				originCommit.orElse(null));
	}

	/**
	 * Infers the commit from which the new path was copied or renamed. Only present if it's within the analysis
	 * range.
	 */
	private Optional<CommitDescriptor> getOriginCommit(RevCommit parentCommit, String branchName) {
		// The origin commit is identified by branch and the parent's timestamp, not by the
		// parent's commit id.
		long originTimestamp = new GitCommitGraphNode(parentCommit).getCommitTimestamp();

		if (originTimestamp >= connection.getAnalysisStart().toEpochMilli()) {
			return Optional.of(new CommitDescriptor(branchName, originTimestamp));
		}
		return Optional.empty();
	}

	/**
	 * Returns the path with the repository base path prepended or {@link Optional#empty()} if <code>path</code> is
	 * <code>null</code>.
	 */
	private static Optional<String> prependBasePath(String path, String basePath) {
		if (path == null) {
			return Optional.empty();
		}
		return Optional.of(basePath + path);
	}

	@Override
	public int hashCode() {
		// Equality and hash code use only the location. Two instances with different connections
		// but the same URI are treated as equal.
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

	/**
	 * Closes hold resources from the head repository.
	 */
	public void close() {
		if (repository != null) {
			repository.close();
		}
	}
}
