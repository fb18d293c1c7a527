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
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.sshd.common.util.OsUtils;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.EGitProtocol;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.GitCommand;
import org.eclipse.jgit.api.TransportCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.lib.EmptyProgressMonitor;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ProgressMonitor;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.WindowCacheConfig;
import org.eclipse.jgit.transport.HttpTransport;
import org.eclipse.jgit.transport.SshTransport;
import org.eclipse.jgit.transport.Transport;
import org.eclipse.jgit.transport.TransportHttp;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.eclipse.jgit.util.io.DisabledOutputStream;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Utility methods for working with git repositories.
 */
public final class GitUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Timeout (in seconds) for all remote commands not business specific. */
	public static final int GIT_OPERATIONS_TIMEOUT_SECONDS = Integer.getInteger("com.melnevo.git-timeout-secs", 300);

	/** The flag to configure large file detection in Java GIT Runtime. */
	public static final String LARGE_FILE_THRESHOLD_FLAG = "com.melnevo.git-largefile-threshold-mb";

	/**
	 * The flag is read in megabytes and converted to bytes; the default of -1 becomes a negative
	 * threshold, so the static block leaves JGit's window cache untouched. For example, a flag
	 * value of 50 gives 52,428,800 bytes.
	 */
	private static final int LARGE_FILE_THRESHOLD = Integer.getInteger(LARGE_FILE_THRESHOLD_FLAG, -1) * 1024 * 1024;

	private static final String REPOSITORY_NOT_FOUND_EXCEPTION_MESSAGE = "Can neither find a bare nor a cloned git repository along the path: ";

	public static final String SEPARATOR = "/";

	static {
		// Initialize the static window cache config with a large file
		// threshold if the flag has been set on startup.
		if (LARGE_FILE_THRESHOLD >= 0) {
			WindowCacheConfig windowCacheConfig = new WindowCacheConfig();
			windowCacheConfig.setStreamFileThreshold(LARGE_FILE_THRESHOLD);
			// Installing the config replaces JGit's process-wide window cache, so it affects every
			// repository opened in this JVM, not only those opened through this class.
			windowCacheConfig.install();
		}

		// Install retry-after header parser to throttle remote git actions like discovery or LFS downloads
		HttpTransport.setConnectionFactory(new RetryAfterRecorder());
	}

	/**
	 * {@link Repository} access method that tries to open a cloned repository first (with a .git subfolder) and if
	 * that does not exist, it tries to open a bare repository first look in the given directory itself and then in
	 * all of its parent directories to find a bare repository available there.
	 */
	private static Repository getExistingLocalRepository(Path gitRepoDir) throws RepositoryException {
		try {
			// Git.open expects a working-tree clone with a .git subfolder; only when that fails
			// does the search for a bare repository start.
			return openRepository(gitRepoDir);
		} catch (IOException e) {
			Optional<Repository> bareRepo = searchForBareRepositoryAlongPath(gitRepoDir);
			if (bareRepo.isPresent()) {
				return bareRepo.get();
			}
			// This is reached only after both the clone lookup and the upward bare-repository
			// search have failed.
			throw new RepositoryException(REPOSITORY_NOT_FOUND_EXCEPTION_MESSAGE + gitRepoDir);
		}
	}

	/** See {@link #getExistingLocalRepository(Path)}. */
	public static Repository getExistingLocalRepository(URI uri) throws RepositoryException {
		return getExistingLocalRepository(Paths.get(uri));
	}

	/** Opens a clone of a repository. */
	private static Repository openRepository(Path gitRepoDir) throws IOException {
		return Git.open(gitRepoDir.toFile()).getRepository();
	}

	/** Searches the given directory and its parent directories for a bare repository. */
	private static Optional<Repository> searchForBareRepositoryAlongPath(Path repoPath) {
		// This walks up to the filesystem root, because getParent returns null there; the first
		// directory that opens as a repository wins, even if it is an unrelated ancestor.
		while (repoPath != null) {
			Repository repo = openBareRepository(repoPath);
			if (repo != null) {
				return Optional.of(repo);
			}
			repoPath = repoPath.getParent();
		}
		return Optional.empty();
	}

	/** Open repository, return null if repository not found */
	private static Repository openBareRepository(Path repoPath) {
		// A path that does not exist is skipped without attempting to open it, and the search
		// moves on to the parent.
		if (!Files.exists(repoPath)) {
			return null;
		}
		try {
			return openRepository(repoPath);
		} catch (IOException e) {
			// Ignore: if repository not found, try in parent directory.
		}
		return null;
	}

	/**
	 * If it does not already exist, downloads a git repository to the given local directory. If it already exists,
	 * the existing repository is returned.
	 *
	 * @param localDirectory
	 *            the local directory to which the bare git repository should be downloaded
	 * @param defaultBranch
	 *            the branch to check out by default. If null, the default behavior described in
	 *            {@link CloneCommand#setBranch(String)} applies.
	 */
	public static Repository cloneAndSetUpRepository(Path localDirectory, URI location,
			MelnevoGitCredentialsProvider credentials, ICancelable cancelable, @Nullable String defaultBranch)
			throws RepositoryException {
		// The write lock is held across both the existence check and the clone, so two callers
		// cannot clone into the same directory at once. It is released by try-with-resources, also
		// on failure.
		try (GitWriteLockManager.GitDirectoryLock autoReleaseLock = GitWriteLockManager.lockGitDirectoryForWriting(localDirectory)) {
			if (localGitCloneExists(localDirectory)) {
				// An existing clone is reused as it is; the location and default branch are not
				// compared against it.
				return getExistingLocalRepository(localDirectory.toAbsolutePath());
			}
			// The clone is bare, so there is no working tree; later reads go through the object
			// database only.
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
				// A partial clone is deleted so that the next call does not find a broken
				// directory and treat it as an existing clone. If deletion fails, that error is
				// attached to the clone error instead of hiding it.
				FileSystemUtils.deleteRecursively(localDirectory);
			} catch (IOException ioException) {
				e.addSuppressed(ioException);
			}
			String errorMessage = buildRepositorySetupErrorMessage(localDirectory, location, defaultBranch);
			throw new RepositoryException(errorMessage, e);
		}
	}

	/**
	 * Fetches from the remote into an existing repository, if the repository has a remote configured.
	 */
	static void fetchFromRemote(Repository repo, URI location, MelnevoGitCredentialsProvider credentials,
								ICancelable cancelable) throws RepositoryException {
		if (!hasRemoteConfiguration(repo, location)) {
			return;
		}
		try {
			new GitRefFetcher(() -> new Git(repo), location, credentials, cancelable).fetch();
		} catch (GitAPIException e) {
			throw new RepositoryException("Failed to fetch from remote: " + location, e);
		}
	}

	/**
	 * Checks if repository has a remote configured.
	 * This prevents JGit from trying to access non-existent remotes or file:// repositories.
	 */
	static boolean hasRemoteConfiguration(Repository repo, URI location) {
		if (getProtocolFromUri(location).filter(protocol -> protocol == EGitProtocol.FILE).isPresent()) {
			// For file:// repositories, we should NOT try to fetch from remote
			return false;
		}

		// Check if there's a URL configured for the remote "origin"
		StoredConfig config = repo.getConfig();
		// Only the remote named "origin" is considered; a repository whose remotes all have other
		// names counts as having no remote.
		String remoteUrl = config.getString("remote", "origin", "url");

		return remoteUrl != null;
	}

	private static String buildRepositorySetupErrorMessage(Path localDirectory, URI location, String defaultBranch) {
		return "Error during git repository setup. Tried to initialize '" + location
				+ "' in local directory '" + localDirectory + "' with the default branch '" + defaultBranch + "'.";
	}

	/**
	 * Runs a native git command on the given repository.
	 */
	public static ProcessUtils.ExecutionResult runNativeGitCommand(Repository repository, Duration timeout, String command, String... args) throws IOException {
		return runNativeGitCommand(repository, repository.getDirectory().getAbsolutePath(), timeout, command, args);
	}

	/**
	 * Runs a native git command on the given repository.
	 */
	public static ProcessUtils.ExecutionResult runNativeGitCommand(Repository repository, String repositoryPath, Duration timeout, String command, String... args) throws IOException {
		// The array holds the executable, the subcommand, then the arguments. For example, ("gc",
		// "--prune=now") produces three entries.
		String[] processCommand = new String[2 + args.length];
		if (OsUtils.isWin32()) {
			processCommand[0] = "git.exe";
		} else {
			processCommand[0] = "git";
		}
		processCommand[1] = command;
		System.arraycopy(args, 0, processCommand, 2, args.length);
		LOGGER.info("Running native git command '{}' on repository '{}'.", () -> String.join(" ", processCommand), () -> repositoryPath);
		// The process runs in the repository's git directory, even when a different repositoryPath
		// is passed; that path is used only in log messages. A failure is logged but not thrown,
		// so callers must check the result themselves.
		ProcessUtils.ExecutionResult execute = ProcessUtils.execute(new ProcessBuilder(processCommand).directory(repository.getDirectory()), null, timeout);
		if (execute.terminatedByTimeoutOrInterruption() || execute.getReturnCode() != 0) {
			LOGGER.error("Problem running native git command '{}' on repository '{}' (process exit code: {} | terminated by timeout or interruption: {}). Standard output:\n{}\n\nError output:\n{}", String.join(" ", processCommand), repositoryPath, execute.getReturnCode(), execute.terminatedByTimeoutOrInterruption(), execute.getStdout(), execute.getStderr());
		}
		return execute;
	}

	/**
	 * Configures a git command such that it can work with the Melnevo {@link ShutdownManager}.
	 */
	public static <COMMAND_TYPE extends TransportCommand<C, T>, C extends GitCommand<T>, T> COMMAND_TYPE configureCommand(
			URI location, MelnevoGitCredentialsProvider credentialsProvider, COMMAND_TYPE command,
			ICancelable cancelable) {
		command.setTransportConfigCallback(
				transport -> configureTransport(transport, location, credentialsProvider));
		command.setCredentialsProvider(credentialsProvider);
		configureShutdownSupport(command, cancelable);
		return command;
	}

	private static void configureTransport(Transport transport, URI location,
										   MelnevoGitCredentialsProvider credentialsProvider) {
		transport.setTimeout(GIT_OPERATIONS_TIMEOUT_SECONDS);

		// The custom SSH session factory is installed only when a private key is set; otherwise
		// JGit's default SSH handling applies.
		if (transport instanceof SshTransport sshTransport && hasSshPrivateKeyConfigured(credentialsProvider)) {
			sshTransport.setSshSessionFactory(new ApacheMinaSshSessionFactory(location, credentialsProvider));
		}

		if (transport instanceof TransportHttp transportHttp) {
			// A password with an empty username is treated as a token and sent as a Bearer header.
			// Preemptive basic auth is used only when this case does not apply.
			if (StringUtils.isEmpty(credentialsProvider.getUsername(location))
					&& !StringUtils.isEmpty(credentialsProvider.getPassword(location))) {
				// No user name but a password: send the password as a bearer token.
				transportHttp.setAdditionalHeaders(Map.of("Authorization",
						"Bearer " + credentialsProvider.getPassword(location)));
			} else if (EFeatureToggle.ENABLE_PREEMPTIVE_GIT_BASIC_AUTH.isEnabled()) {
				String password = credentialsProvider.getPassword(location);
				// Preemptive basic auth is skipped when there is no password, so the normal
				// challenge-response flow still happens.
				if (password != null) {
					transportHttp.setPreemptiveBasicAuthentication(credentialsProvider.getUsername(location), password);
				}
			}
		}
	}

	/**
	 * Configures support for using the JVM-wide {@link ShutdownManager} and the
	 * cancellation token with GIT operations. The progress monitor is set
	 * reflectively, since not every command offers a
	 * {@code setProgressMonitor} method.
	 */
	private static void configureShutdownSupport(GitCommand<?> command, ICancelable cancelable) {
		try {
			// The method is looked up by reflection because not every command type declares
			// setProgressMonitor. Commands that lack it run without any way to cancel them.
			Method setProgressMonitor = command.getClass().getMethod("setProgressMonitor",
					ProgressMonitor.class);
			setProgressMonitor.invoke(command, createShutdownAndCancelAwareProgressMonitor(cancelable));
		} catch (NoSuchMethodException exception) {
			// Do not support shutdown and cancellation, since
			// ProgressMonitor is not available.
		} catch (InvocationTargetException | IllegalAccessException e) {
			LOGGER.error("Unable to set progress monitor of command: {}", command.getClass(), e);
		}
	}

	/**
	 * Creates a progress monitor that will abort the git command when the JVM is shutting down, the thread is
	 * interrupted or the given cancelable is canceled.
	 */
	public static ProgressMonitor createShutdownAndCancelAwareProgressMonitor(ICancelable cancelable) {
		return new ShutdownAndCancelAwareProgressMonitor(cancelable);
	}

	private static class ShutdownAndCancelAwareProgressMonitor extends EmptyProgressMonitor {

		private final ICancelable cancelable;

		private ShutdownAndCancelAwareProgressMonitor(ICancelable cancelable) {
			this.cancelable = cancelable;
		}

		@Override
		public boolean isCancelled() {
			// Cancellation is checked whenever JGit polls the monitor, so a long clone or fetch
			// stops at the next progress update once any of the three conditions holds.
			return cancelable.isCanceled() || Thread.currentThread().isInterrupted() || ShutdownManager.getInstance().isShutdownStarted();
		}
	}


	private static boolean hasSshPrivateKeyConfigured(MelnevoGitCredentialsProvider credentials) {
		return credentials != null && !StringUtils.isEmpty(credentials.getSshPrivateKey());
	}

	/**
	 * Converts the given java {@link URI} to a JGit {@link URIish}.
	 */
	public static URIish toURIish(URI uri) {
		try {
			return new URIish(uri.toString());
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Every URI should be URIish", e);
		}
	}

	private static boolean localGitCloneExists(Path localDir) {
		// The Git instance is opened only to test that the directory is a repository, and it is
		// closed right away by try-with-resources.
		try (Git ignored = Git.open(localDir.toFile())) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Searches for a commit having the given name with the given repository. The name can be a ref (e.g. a branch
	 * or tag) or a full commit ID.
	 *
	 * @throws RepositoryException is thrown for any issues processing the repository.
	 */
	public static RevCommit getCommit(Repository repository, String revisionBranchOrTag) throws RepositoryException {
		try (RevWalk revWalk = new RevWalk(repository)) {
			// A ref name is tried first; only if no ref matches is the string parsed as a full hex
			// object id. An abbreviated or otherwise invalid id makes fromString throw an
			// unchecked exception, not a RepositoryException.
			Ref head = repository.findRef(revisionBranchOrTag);
			if (head != null) {
				// getLeaf follows symbolic refs such as HEAD to the ref that holds the actual
				// object id.
				return revWalk.parseCommit(head.getLeaf().getObjectId());
			}
			return revWalk.parseCommit(ObjectId.fromString(revisionBranchOrTag));
		} catch (IOException e) {
			throw new RepositoryException(e);
		}

	}

	/**
	 * Searches for a object that belongs to a given target path for the given {@link RevCommit}
	 *
	 * @throws RepositoryException is thrown for any issues parsing the {@link RevCommit}.
	 */
	public static Optional<ObjectId> getId(Repository repository, RevCommit commit, String path)
			throws RepositoryException {
		try (TreeWalk walk = TreeWalk.forPath(repository, path, commit.getTree())) {
			// forPath returns null when the path does not exist in the commit's tree.
			if (walk == null) {
				return Optional.empty();
			}
			return Optional.of(walk.getObjectId(0));
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Creates a {@link DiffFormatter}.
	 */
	public static DiffFormatter createDiffFormatter(Repository repository) {
		DiffFormatter diffFormatter = new DiffFormatter(DisabledOutputStream.INSTANCE);
		diffFormatter.setRepository(repository);
		diffFormatter.setDiffComparator(RawTextComparator.DEFAULT);
		diffFormatter.setDetectRenames(true);
		return diffFormatter;
	}

	/**
	 * Creates a {@link TreeWalk}.
	 */
	public static TreeWalk createTreeWalk(Repository repository) {
		TreeWalk treeWalk = new TreeWalk(repository);
		treeWalk.setFilter(TreeFilter.ANY_DIFF);
		treeWalk.setRecursive(true);
		return treeWalk;
	}

	/**
	 * Parses the protocol from the repository's URI.
	 */
	@Nullable
	public static EGitProtocol getProtocolFromUrl(String url) {
		return EGitProtocol.fromUri(url).orElse(null);
	}

	/**
	 * Parses the protocol from the repository's URI.
	 */
	public static Optional<EGitProtocol> getProtocolFromUri(URI uri) {
		return EGitProtocol.fromUri(uri);
	}

	/**
	 * Tries to extract a timestamp (in milliseconds since the epoch) from a revision (branch name, commit hash, or
	 * similar) in the given repository. If successful, the timestamp is returned. Otherwise, {@link Optional#empty()}
	 * is returned.
	 */
	public static Optional<Long> getTimestampFromRevision(Repository repository, String revision) {
		try (RevWalk revWalk = new RevWalk(repository)) {
			// resolve accepts any revision expression; null means the revision does not exist, and
			// in that case no commit is parsed.
			ObjectId commitId = repository.resolve(revision);
			if (commitId != null) {
				RevCommit commit = revWalk.parseCommit(commitId);
				return Optional.of(getCommitTimestamp(commit));
			}
		} catch (IOException e) {
			// ignore
		}
		return Optional.empty();
	}

	/**
	 * Tries to extract a Revision name from a tag name in the given repository. If successful, the Revision hash is
	 * returned. Otherwise, {@link Optional#empty()} is returned.
	 */
	public static Optional<String> getTaggedRevision(Repository repository, String tagName) {
		try {
			Ref tagRef = repository.findRef(tagName);
			if (tagRef == null) {
				return Optional.empty();
			}
			// getObjectId only returns hash values for regular tags. To also retrieve the hash values for
			// annotated tags, we need to process them additionally with the RefDatabase#peel method.
			Ref ref = repository.getRefDatabase().peel(tagRef);
			ObjectId objectId;
			// Annotated tags peel to the commit they point at; lightweight tags have no peeled id,
			// so their own object id is used.
			if (ref.getPeeledObjectId() != null) {
				objectId = ref.getPeeledObjectId();
			} else {
				objectId = ref.getObjectId();
			}
			return Optional.ofNullable(objectId)
					.map(ObjectId::name);
		} catch (IOException e) {
			return Optional.empty();
		}
	}

	/**
	 * Returns the commit's timestamp to a full second (i.e., milliseconds are stripped off).
	 */
	public static long getCommitTimestamp(RevCommit commit) {
		// The committer time is returned as epoch milliseconds from the ident's date.
		return commit.getCommitterIdent().getWhen().getTime();
	}

	/**
	 * Interpret Git URL and add implicit "ssh://" prefix if it starts with "git@".
	 */
	public static @NonNull String rewriteGitAtUrl(@NonNull String url) {
		return rewriteGitAtUrl(url, false);
	}

	/**
	 * Interpret Git URL and add implicit "ssh://" prefix if it starts with "git@".
	 *
	 * @param convertSshToHttps
	 * 		Whether all ssh:// protocol urls should be converted to https://
	 */
	public static @NonNull String rewriteGitAtUrl(@NonNull String url, boolean convertSshToHttps) {
		if (!StringUtils.startsWithOneOf(url, "ssh://", "git@")) {
			// Not an SSH URL and not shortcut style
			return url;
		}

		// Replace first ':' not followed by a digit or "//", e.g. github.com:workspace/repo.git
		// => replace ':' by '/' so that the path is not read as a port number.
		url = url.replaceFirst(":(?!\\d|//)", "/");

		// Add the protocol for the shortcut style.
		if (url.startsWith("git@")) {
			url = "ssh://" + url;
		}

		if (convertSshToHttps) {
			url = url.replaceFirst("ssh://git@", "https://");
		}

		return url;
	}

	public static Optional<DiffEntry.ChangeType> determineChangeType(DiffEntry diff) {
		boolean wasActualFile = isActualFile(diff.getOldMode());
		boolean isActualFile = isActualFile(diff.getNewMode());
		// When the file kind changes, for example from symlink to regular file, the diff is
		// reported as a plain add or delete of an actual file. When neither side is a regular or
		// executable file, the diff is dropped by returning an empty result.
		if (wasActualFile && isActualFile) {
			return Optional.of(diff.getChangeType());
		} else if (!wasActualFile && isActualFile) {
			return Optional.of(DiffEntry.ChangeType.ADD);
		} else if (wasActualFile) {
			return Optional.of(DiffEntry.ChangeType.DELETE);
		}
		return Optional.empty();
	}

	/**
	 * Checks if the file mode represents a regular file or an executable file. This filters out directories,
	 * symlinks, and gitlinks (submodules) which are not actual files we want to analyze.
	 */
	private static boolean isActualFile(FileMode mode) {
		return isActualFile(mode.getBits());
	}

	/**
	 * Checks if the file mode represents a regular file or an executable file. This filters out directories,
	 * symlinks, and gitlinks (submodules) which are not actual files we want to analyze.
	 */
	public static boolean isActualFile(int modeBits) {
		return FileMode.REGULAR_FILE.equals(modeBits) || FileMode.EXECUTABLE_FILE.equals(modeBits);
	}

	public static Optional<String> getBranchNameFromRef(Ref ref) {
		if (!isBranchHeadRef(ref)) {
			return Optional.empty();
		}

		// For example, "refs/heads/feature/x" yields "feature/x"; tags and remote refs yield an
		// empty result.
		return Optional.of(StringUtils.stripPrefix(ref.getName(), "refs/heads/"));
	}

	public static boolean isBranchHeadRef(Ref ref) {
		return ref.getName().startsWith("refs/heads/");
	}

	/**
	 * Returns the committer time of the given commit in milliseconds.
	 */
	public static long extractLocalCommitTime(RevCommit commit) {
		return commit.getCommitterIdent().getWhen().getTime();
	}

	/**
	 * Converts a JGit commit to the time the commit is represented to be made.
	 */
	public static Instant getCommitTime(RevCommit revCommit) {
		return Instant.ofEpochMilli(getCommitTimestamp(revCommit));
	}

	private GitUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
