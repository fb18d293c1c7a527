package com.melnevo.index.repository.git;

import com.melnevo.core.shutdown.ShutdownManager;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.sshd.common.util.OsUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.EGitProtocol;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.GitCommand;
import org.eclipse.jgit.api.TransportCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.EmptyProgressMonitor;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ProgressMonitor;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.WindowCacheConfig;
import org.eclipse.jgit.transport.SshTransport;
import org.eclipse.jgit.transport.TransportHttp;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.eclipse.jgit.util.io.DisabledOutputStream;

/**
 * Contains static utility methods to be used with JGit
 */
@SuppressWarnings(
		{
				"deprecation",
				"restriction"
		})
public class GitUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * This timeout is used for Git transport operations such as cloning or fetching a repository.
	 * <p/>
	 * <b>Caution:</b> this timeout must be suited to the repositories that are indexed using this version of Melnevo!
	 * When it is too low, setup or fetch commands may be cancelled prematurely! When it is too large, commands that run
	 * into a deadlock will take too much time to cancel!
	 */
	static final int GIT_OPERATIONS_TIMEOUT_SECONDS = Integer.getInteger(
			"com.melnevo.git-timeout-secs", 300);

	/**
	 * System property (in megabytes) to manually set the size threshold above which file contents are no longer cached
	 * in memory. This changes your RAM memory usage and performance, so only change this if you know what you are
	 * doing.
	 */
	public static final String LARGE_FILE_THRESHOLD_FLAG = "com.melnevo.git-largefile-threshold-mb";

	/** The value of {@link #LARGE_FILE_THRESHOLD_FLAG} in bytes if set, otherwise negative. */
	private static final int LARGE_FILE_THRESHOLD = Integer.getInteger(LARGE_FILE_THRESHOLD_FLAG, -1) * 1024 * 1024;

	private static final String REPOSITORY_NOT_FOUND_EXCEPTION_MESSAGE = "Can neither find a bare nor a cloned " +
			"git repository along the path: ";
	public static final String SEPARATOR = "/";

	static {
		// adapt Jgit's cache behavior if the system property was set
		if (LARGE_FILE_THRESHOLD >= 0) {
			WindowCacheConfig windowCacheConfig = new WindowCacheConfig();
			windowCacheConfig.setStreamFileThreshold(LARGE_FILE_THRESHOLD);
			windowCacheConfig.install();
		}
	}

	private static Repository getExistingLocalRepository(Path gitRepoDir)
			throws RepositoryException {
		// A non-bare or directly openable repository is tried first; on failure the path and its
		// parents are searched for a bare repository.
		try {
			return openRepository(gitRepoDir);
		} catch (IOException e) {
			// try bare repo
		}

		Optional<Repository> bareRepo = searchForBareRepositoryAlongPath(gitRepoDir);
		if (bareRepo.isPresent()) {
			return bareRepo.get();
		}

		throw new RepositoryException(REPOSITORY_NOT_FOUND_EXCEPTION_MESSAGE
				+ gitRepoDir);
	}

	/** Get the existing, locally stored Git repository for the given repository URI */
	public static Repository getExistingLocalRepository(URI uri)
			throws RepositoryException {
		return getExistingLocalRepository(Paths.get(uri));
	}

	/**
	 * Opens the Git repository located at the given path. An exception is thrown if no repository is located at the
	 * path.
	 */
	private static Repository openRepository(Path gitRepoDir)
			throws IOException {
		return Git.open(gitRepoDir.toFile()).getRepository();
	}

	/**
	 * Try to find a bare Git repository as a parent of the specified path
	 */
	private static Optional<Repository> searchForBareRepositoryAlongPath(Path repoPath) {
		// Walks up to the file system root; the first existing ancestor that opens as a repository
		// wins.
		while (repoPath != null) {
			Repository repo = openBareRepository(repoPath);
			if (repo != null) {
				return Optional.of(repo);
			}
			repoPath = repoPath.getParent();
		}
		return Optional.empty();
	}

	/**
	 * Opens the bare Git repository located at the given path or null if no repository is found at the path
	 */
	private static Repository openBareRepository(Path repoPath) {
		if (!Files.exists(repoPath)) {
			return null;
		}

		try {
			return openRepository(repoPath);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Clones the Git repository from the given source as a bare repository into the given local directory. If a clone
	 * already exists there, it is reused. If cloning fails, the local directory is deleted.
	 */
	public static Repository cloneAndSetUpRepository(Path localDirectory, URI location,
													 MelnevoGitCredentialsProvider credentials, ICancelable cancelable,
													 @Nullable String defaultBranch)
			throws RepositoryException {

		// The lock is taken before checking for an existing clone, so two threads cannot clone
		// into the same directory at once.
		try (GitWriteLockManager.GitDirectoryLock autoReleaseLock = GitWriteLockManager
				.lockGitDirectoryForWriting(localDirectory)) {

			// reuse the local repository if it already exists once the writer lock is acquired
			if (localGitCloneExists(localDirectory)) {
				return getExistingLocalRepository(localDirectory.toAbsolutePath());
			}

			CloneCommand cloneCommand = configureCommand(location, credentials, Git.cloneRepository(), cancelable)
					.setBare(true)
					.setURI(location.toString())
					.setTimeout(GIT_OPERATIONS_TIMEOUT_SECONDS)
					.setDirectory(localDirectory.toFile());

			if (defaultBranch != null) {
				cloneCommand.setBranch(defaultBranch);
			}

			return cloneCommand.call().getRepository();
		} catch (GitAPIException e) {
			try {
				// The directory is removed so a half-written clone is not mistaken for an existing
				// one on the next call; a failed delete is attached to the original error.
				FileSystemUtils.deleteRecursively(localDirectory);
			} catch (IOException ioException) {
				e.addSuppressed(ioException);
			}
			String errorMessage = buildRepositorySetupErrorMessage(localDirectory, location, defaultBranch);
			throw new RepositoryException(errorMessage, e);
		}
	}

	/**
	 * Builds the error message regarding git repository setup errors
	 */
	private static String buildRepositorySetupErrorMessage(Path localDirectory, URI location, String defaultBranch) {
		return "Error during git repository setup. Tried to initialize '" + location + "' in local directory '"
				+ localDirectory + "' with the default branch '" + defaultBranch + "'.";
	}

	/**
	 * Run the native git command line client with the given command and arguments, returning the results of running
	 * that command (output, error messages, return code).
	 *
	 * @param repository
	 *            the repository where the command should be executed
	 * @param timeout
	 *            the amount of time to wait before killing the process
	 * @param command
	 *            the git sub-command that should be run, for "git pull", this is "pull"
	 * @param args
	 *            the arguments that should be passed to the git command line client.
	 */
	public static ProcessUtils.ExecutionResult runNativeGitCommand(Repository repository, Duration timeout,
																   String command, String... args)
			throws IOException {
		// Slot 0 holds the executable, slot 1 the sub-command, the rest the arguments; e.g.
		// "fetch" with two args gives an array of 4.
		String[] processCommand = new String[2 + args.length];
		if (OsUtils.isWin32()) {
			processCommand[0] = "git.exe";
		} else {
			processCommand[0] = "git";
		}

		processCommand[1] = command;
		System.arraycopy(args, 0, processCommand, 2, args.length);
		LOGGER.info("Running native git command '{}'.", () -> String.join(" ", processCommand));
		ProcessUtils.ExecutionResult result = ProcessUtils
				.execute(new ProcessBuilder(processCommand).directory(repository.getDirectory()), null, timeout);

		// Failures are only logged; callers must inspect the returned result themselves.
		if (result.terminatedByTimeoutOrInterruption() || result.getReturnCode() != 0) {
			LOGGER.error(
					"Problem running native git command '{}' (process exit code: {} | terminated by timeout or "
							+ "interruption: {}). Standard output:\n{}\n\nError output:\n{}",
					String.join(" ", processCommand), result.getReturnCode(),
					result.terminatedByTimeoutOrInterruption(), result.getStdout(), result.getStderr());
		}

		return result;
	}

	/**
	 * Configures the given {@link GitCommand}.
	 * <p/>
	 * Sets the transport timeout, uses an SSH session factory for the configured private key (if any), enables
	 * preemptive basic authentication for HTTP if the feature toggle is set, and sets the given credentialsProvider
	 * and shutdown/cancel support.
	 */
	public static <COMMAND_TYPE extends TransportCommand<C, T>, C extends GitCommand<T>, T> COMMAND_TYPE configureCommand(
			URI location, MelnevoGitCredentialsProvider credentialsProvider, COMMAND_TYPE command,
			ICancelable cancelable) {
		command.setTransportConfigCallback(transport -> {
			transport.setTimeout(GIT_OPERATIONS_TIMEOUT_SECONDS);

			if (transport instanceof SshTransport sshTransport) {
				if (hasSshPrivateKeyConfigured(credentialsProvider)) {
					sshTransport.setSshSessionFactory(new ApacheMinaSshSessionFactory(location, credentialsProvider));
				}
			} else if (EFeatureToggle.ENABLE_PREEMPTIVE_GIT_BASIC_AUTH.isEnabled()
					&& transport instanceof TransportHttp transportHttp) {
				String password = credentialsProvider.getPassword(location);
				if (password != null) {
					transportHttp.setPreemptiveBasicAuthentication(credentialsProvider.getUsername(location), password);
				}
			}
		});

		command.setCredentialsProvider(credentialsProvider);

		configureShutdownSupport(command, cancelable);
		return command;
	}

	/** Tries to connect the shutdown support to Jgit via the command's progress monitor, if the command has one */
	private static void configureShutdownSupport(GitCommand<?> command, ICancelable cancelable) {
		try {
			// Looked up reflectively because the progress monitor setter is declared on individual
			// commands, not on GitCommand.
			Method setProgressMonitor = command.getClass().getMethod("setProgressMonitor", ProgressMonitor.class);
			setProgressMonitor.invoke(command, createShutdownAndCancelAwareProgressMonitor(cancelable));
		} catch (NoSuchMethodException e) {
			// ignore -> the command does not support a progress monitor
		} catch (InvocationTargetException | IllegalAccessException e) {
			LOGGER.error("Unable to set progress monitor of command: {}", command.getClass(), e);
		}
	}

	/**
	 * Creates a JGit progress monitor that interacts with Melnevo's shutdown / cancel handling. JGit will abort the
	 * command if it gets cancelled or when Melnevo is shutting down.
	 */
	public static ProgressMonitor createShutdownAndCancelAwareProgressMonitor(ICancelable cancelable) {
		return new ShutdownAndCancelAwareProgressMonitor(cancelable);
	}

	private static boolean hasSshPrivateKeyConfigured(MelnevoGitCredentialsProvider credentials) {
		return credentials != null && !StringUtils.isEmpty(credentials.getSshPrivateKey());
	}

	/**
	 * Converts the URI object to the URIish object, which is required by JGit API. A URI object can be interpreted as
	 * URIish, but not vice versa.
	 */
	public static URIish toURIish(URI uri) {
		try {
			return new URIish(uri.toString());
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Every URI should be URIish", e);
		}
	}

	/**
	 * Checks whether a local (pre-existing) git clone exists.
	 */
	private static boolean localGitCloneExists(Path localDir) {
		try (Git ignored = Git.open(localDir.toFile())) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Create CredentialsProvider with provided credentials.
	 */
	public static MelnevoGitCredentialsProvider createCredentialsProvider(String username, String password,
																			GitPrivateKeyOption privateKeyOption) {
		return new MelnevoGitCredentialsProvider(StringUtils.emptyIfNull(username),
				StringUtils.emptyIfNull(password), privateKeyOption);
	}

	/**
	 * Creates an empty CredentialsProvider, which can be used if no authentication is required.
	 */
	public static MelnevoGitCredentialsProvider createEmptyCredentialsProvider() {
		return new MelnevoGitCredentialsProvider("", "", null);
	}

	/** Returns the commit identified by the given commit id or reference */
	public static RevCommit getCommit(Repository repository, String revisionBranchOrTag) throws RepositoryException {
		try (RevWalk revWalk = new RevWalk(repository)) {
			// A ref name is tried first; otherwise the string must be a full object id, or
			// ObjectId.fromString throws.
			Ref head = repository.findRef(revisionBranchOrTag);
			if (head != null) {
				return revWalk.parseCommit(head.getLeaf().getObjectId());
			}
			return revWalk.parseCommit(ObjectId.fromString(revisionBranchOrTag));
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Retrieves the Git object ID for the given path within the specified Git repository.
	 *
	 * @param repository
	 *            the {@link Repository} instance representing the Git repository to search in.
	 * @param commit
	 *            the {@link RevCommit} to start the search from.
	 * @param path
	 *            the file or directory path for which to retrieve the Git object ID.
	 * @return the Git object ID ({@link ObjectId}) of the specified path, or empty if the path does not exist.
	 * @throws RepositoryException
	 *             if an I/O error occurs while accessing the Git repository.
	 */
	public static Optional<ObjectId> getId(Repository repository, RevCommit commit, String path)
			throws RepositoryException {
		try (TreeWalk walk = TreeWalk.forPath(repository, path, commit.getTree())) {
			if (walk == null) {
				return Optional.empty();
			}
			return Optional.of(walk.getObjectId(0));
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Creates a default instance of {@link DiffFormatter}
	 *
	 * @param repository
	 *            the {@link Repository}
	 */
	public static DiffFormatter createDiffFormatter(Repository repository) {
		// We need to disable the output because we don't need it and we want to prevent printing it to stdout
		DiffFormatter diffFormatter = new DiffFormatter(DisabledOutputStream.INSTANCE);
		diffFormatter.setRepository(repository);
		diffFormatter.setDiffComparator(RawTextComparator.DEFAULT);
		diffFormatter.setDetectRenames(true);
		return diffFormatter;
	}

	/**
	 * Creates a default instance of {@link TreeWalk}
	 *
	 * @param repository
	 *            the {@link Repository}
	 */
	public static TreeWalk createTreeWalk(Repository repository) {
		TreeWalk treeWalk = new TreeWalk(repository);
		treeWalk.setFilter(TreeFilter.ANY_DIFF);
		treeWalk.setRecursive(true);
		return treeWalk;
	}

	/**
	 * Returns the {@link EGitProtocol} from the given URL. If no protocol can be found, null will be returned.
	 */
	public static @Nullable
	EGitProtocol getProtocolFromUrl(String url) {
		return EGitProtocol.fromUri(url).orElse(null);
	}

	/**
	 * Returns the {@link EGitProtocol} from the given URI. If no protocol can be found an empty Optional will be
	 * returned.
	 */
	public static Optional<EGitProtocol> getProtocolFromUri(URI uri) {
		return EGitProtocol.fromUri(uri);
	}

	/** Returns the Unix timestamp in milliseconds for the commit referenced by the specified revision string */
	public static Optional<Long> getTimestampFromRevision(Repository repository, String revision) {
		try (RevWalk revWalk = new RevWalk(repository)) {
			ObjectId commitId = repository.resolve(revision);
			if (commitId != null) {
				RevCommit commit = revWalk.parseCommit(commitId);
				return Optional.of(getCommitTimestamp(commit));
			}
			return Optional.empty();
		} catch (IOException e) {
			return Optional.empty();
		}
	}

	/** Finds the corresponding revision(sha) for the given tagName */
	public static Optional<String> getTaggedRevision(Repository repository, String tagName) {
		try {
			Ref tagRef = repository.findRef(tagName);
			if (tagRef == null) {
				return Optional.empty();
			}
			// Peeling resolves an annotated tag to the object it points to; lightweight tags have
			// no peeled id.
			Ref ref = repository.getRefDatabase().peel(tagRef);
			ObjectId objectId;
			// Annotated tags are from objects of type Tag which point to an objects
			if (ref.getPeeledObjectId() != null) {
				objectId = ref.getPeeledObjectId();
			} else {
				// For a lightweight tag the objectId of ref will suffice, which points to the
				// commit
				objectId = ref.getObjectId();
			}
			return Optional.ofNullable(objectId).map(ObjectId::getName);
		} catch (IOException e) {
			return Optional.empty();
		}
	}

	/** Extract the Unix commit time in milliseconds from the given commit. */
	public static long getCommitTimestamp(RevCommit commit) {
		return commit.getCommitterIdent().getWhen().getTime();
	}

	/** Rewrites Git scp like URLs to correspondent ssh URIs. Other URLs (e.g. http) are returned as-is. */
	public static @NonNull
	String rewriteGitAtUrl(@NonNull String url) {
		return rewriteGitAtUrl(url, false);
	}

	/**
	 * Rewrites Git scp like URLs to correspondent ssh URIs or HTTPS URIs if forced. Other URLs (e.g. http) are
	 * returned as-is.
	 */
	public static @NonNull
	String rewriteGitAtUrl(@NonNull String url, boolean convertSshToHttps) {
		// only rewrite the url if it is short git-style URL
		if (!StringUtils.startsWithOneOf(url, "ssh://", "git@")) {
			return url;
		}

		// this wrong Git-style SSH URL (git@server.com:path/repo.git)
		// was converted to a URI with path, but without fragment (because
		// of the colon). Let's convert it back. We match on the first colon not
		// followed by a number or "//"
		url = url.replaceFirst(":(?!\\d|//)", SEPARATOR);
		// prepend "ssh://" if missing
		if (url.startsWith("git@")) {
			url = "ssh://" + url;
		}

		if (convertSshToHttps) {
			url = url.replaceFirst("ssh://git@", "https://");
		}

		return url;
	}

	/**
	 * <p>
	 * Determines the change type of the change, also covering the case that the file mode (i.e. regular vs. symbolic
	 * link) changed, which GIT shows as DELETED+ADDED, while we are only interested in ADDED or DELETED if the actual
	 * modification applies to files.
	 * </p>
	 *
	 * <p>
	 * <b>Must be kept in sync with</b>:
	 * {@link com.melnevo.index.repository.git.input.DiffEntryChangeTypeHandler#getChangeTypesForUpdate}
	 * </p>
	 */
	public static Optional<DiffEntry.ChangeType> determineChangeType(DiffEntry diff) {
		boolean wasActualFile = isActualFile(diff.getOldMode());
		boolean isActualFile = isActualFile(diff.getNewMode());
		// A file turned into a symlink (or back) is reported by Git as a modification of mode
		// only; here it becomes DELETE or ADD. Changes between two non-files yield empty.
		if (wasActualFile && isActualFile) {
			return Optional.of(diff.getChangeType());
		} else if (!wasActualFile && isActualFile) {
			return Optional.of(DiffEntry.ChangeType.ADD);
		} else if (wasActualFile) {
			return Optional.of(DiffEntry.ChangeType.DELETE);
		}
		return Optional.empty();
	}

	private static boolean isActualFile(FileMode mode) {
		return isActualFile(mode.getBits());
	}

	/**
	 * <p>
	 * Returns whether the file is a regular file or an executable file (as opposed to directories, symbolic links,
	 * etc.)
	 * </p>
	 *
	 * <p>
	 * <b>Must be kept in sync with</b>:
	 * {@link com.melnevo.index.repository.git.input.FileModeFilter#filterApplies(int)}
	 * </p>
	 */
	public static boolean isActualFile(int modeBits) {
		return FileMode.REGULAR_FILE.equals(modeBits) || FileMode.EXECUTABLE_FILE.equals(modeBits);
	}

	/** Creates a {@link FetchCommand} with correct timeout, prune behaviour and credentials provider. */
	public static FetchCommand createFetchCommand(Git git, URI location,
												  MelnevoGitCredentialsProvider credentialsProvider, ICancelable cancelable) {
		FetchCommand fetchCommand = git.fetch()
				.setTimeout(GitUtils.GIT_OPERATIONS_TIMEOUT_SECONDS)
				.setCredentialsProvider(credentialsProvider)
				.setRemoveDeletedRefs(true);
		configureCommand(location, credentialsProvider, fetchCommand, cancelable);
		return fetchCommand;
	}

	/**
	 * Returns the branch name for the given ref or the empty optional if it is not a branch.
	 */
	public static Optional<String> getBranchNameFromRef(Ref ref) {
		if (!isBranchHeadRef(ref)) {
			return Optional.empty();
		}

		return Optional.of(StringUtils.stripPrefix(ref.getName(), Constants.R_HEADS));
	}

	/**
	 * Returns true iff the given ref is the HEAD ref.
	 */
	public static boolean isHeadRef(Ref ref) {
		return Constants.HEAD.equals(ref.getName());
	}

	/**
	 * Returns true iff the given ref is a branch head.
	 */
	public static boolean isBranchHeadRef(Ref ref) {
		return ref.getName().startsWith(Constants.R_HEADS);
	}

	/** Extract the Unix commit time in milliseconds from the given commit. */
	public static long extractLocalCommitTime(RevCommit commit) {
		return commit.getCommitterIdent().getWhen().getTime();
	}

	/** Returns the commit time of the given commit */
	public static Instant getCommitTime(RevCommit revCommit) {
		return Instant.ofEpochMilli(getCommitTimestamp(revCommit));
	}

	/** Progress monitor that reports cancellation on cancel, thread interruption or Melnevo shutdown. */
	private static class ShutdownAndCancelAwareProgressMonitor extends EmptyProgressMonitor {
		private final ICancelable cancelable;

		private ShutdownAndCancelAwareProgressMonitor(ICancelable cancelable) {
			this.cancelable = cancelable;
		}

		@Override
		public boolean isCancelled() {
			// Thread interruption also counts as cancellation, so interrupting the worker aborts
			// the JGit operation.
			return cancelable.isCanceled() || Thread.currentThread().isInterrupted()
					|| ShutdownManager.getInstance().isShutdownStarted();
		}
	}
}
