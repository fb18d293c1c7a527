package com.melnevo.index.repository.svn;

import com.melnevo.core.accounts.ExternalCredentials;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.concurrent.ThreadUtils;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.io.ISVNSession;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNWCUtil;
import org.tmatesoft.svn.core.wc2.SvnList;
import org.tmatesoft.svn.core.wc2.SvnOperationFactory;
import org.tmatesoft.svn.core.wc2.SvnTarget;

/** Utility methods for working with SVN. */
public class SVNUtils {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The number of times we try operations on the SVN repository.
	 */
	private static final int MAX_RETRIES = 3;

	/**
	 * Retry delay in between failed SVN transmissions in seconds
	 */
	private static final int RETRY_DELAY_SECONDS = 10;

	/**
	 * 2 less than Long.MAX_VALUE.
	 */
	public static final long UNLIMITED = Long.MAX_VALUE - 2;

	public static final String TRUNK_DIR_NAME = "trunk";

	private static final Pattern TRUNK_DIR_PATTERN = Pattern.compile(".*/" + TRUNK_DIR_NAME + "/?");

	/**
	 * Default timeout for SVN connections in milliseconds. Equals 5 minutes by default and can be
	 * configured via System property. Doesn't have any effect when a timeout is already set on SVN
	 * server side.
	 */
	private static final int SVN_CONNECTION_TIMEOUT_MS =
			Integer.getInteger("com.melnevo.svn.timeout.minutes", 5) * 60 * 1000;

	private static final int ROOT_REPOSITORY_CACHE_SIZE = 200;

	/**
	 * A {@link Map} that caches repository roots determined by
	 * {@link #determineRepositoryRoot(SVNRepository, boolean)}. The key of the cache (String)
	 * represents the repository location and the authentication manager of the respective
	 * {@link org.tmatesoft.svn.core.io.SVNRepository}.
	 */
	private static final Map<String, SVNURL> ROOT_REPOSITORY_CACHE =
			Collections.synchronizedMap(new LinkedHashMap<>(ROOT_REPOSITORY_CACHE_SIZE * 2, 0.6f, true) {
				@Override
				protected boolean removeEldestEntry(Map.Entry<String, SVNURL> eldest) {
					return size() > ROOT_REPOSITORY_CACHE_SIZE;
				}
			});

	/**
	 * Initializes the DAV, SVN and FS protocols.
	 */
	private static void initializeProtocols() {
		DAVRepositoryFactory.setup();
		SVNRepositoryFactoryImpl.setup();
		FSRepositoryFactory.setup();
	}

	/**
	 * Creates a {@link org.tmatesoft.svn.core.io.SVNRepository}. The repository can then be used,
	 * e.g. for obtaining log entries or file contents.
	 *
	 * @param repositoryUrl the URL of the SVN repository
	 * @param username the username used for authentication
	 * @param password the password used for authentication
	 * @throws SVNException if creation of the repository object fails (invalid URL, etc.)
	 */
	public static SVNRepository createRepository(SVNURL repositoryUrl, String username, String password)
			throws SVNException {
		// Registers the protocol factories on every call so that the repository factory below can
		// handle http(s), svn and file URLs.
		initializeProtocols();

		File defaultConfigurationDirectory = SVNWCUtil.getDefaultConfigurationDirectory();
		// A null password becomes an empty char array, so the manager never receives null.
		char[] passwordChar = new char[0];
		if (password != null) {
			passwordChar = password.toCharArray();
		}

		// Uses the read timeout as connection timeout and falls back to a custom
		// default if no read timeout is configured.
		DefaultSVNAuthenticationManager authManager =
				new DefaultSVNAuthenticationManager(defaultConfigurationDirectory, false, username, passwordChar, null,
						null) {
					// Uses the read timeout as the connect timeout. Only when no read timeout is
					// set (zero or negative) does it fall back to the system-property default of 5
					// minutes.
					@Override
					public int getConnectTimeout(SVNRepository repository) {
						int readTimeout = super.getReadTimeout(repository);
						if (readTimeout <= 0) {
							return SVN_CONNECTION_TIMEOUT_MS;
						}
						return readTimeout;
					}
				};

		SVNRepository repository = SVNRepositoryFactory.create(repositoryUrl, ISVNSession.KEEP_ALIVE);
		repository.setAuthenticationManager(authManager);

		return repository;
	}

	/**
	 * Creates a {@link org.tmatesoft.svn.core.io.SVNRepository}. The repository can then be used,
	 * e.g. for obtaining log entries or file contents.
	 *
	 * @param repositoryUrl the URL of the SVN repository
	 * @param username the username used for authentication
	 * @param password the password used for authentication
	 * @throws SVNException if creation of the repository object fails (invalid URL, etc.)
	 */
	public static SVNRepository createRepository(String repositoryUrl, String username, String password)
			throws SVNException {
		SVNURL svnRepositoryUrl = SVNURL.parseURIEncoded(repositoryUrl);
		return createRepository(svnRepositoryUrl, username, password);
	}

	/**
	 * Determines whether the item described by <code>path</code> is a file or not. Performs an RPC call
	 * if necessary.
	 */
	public static boolean isFile(SVNLogEntryPath path, long revision, SVNRepository repository) {
		SVNNodeKind nodeKind = path.getKind();
		return nodeKind == SVNNodeKind.FILE
				|| (nodeKind == SVNNodeKind.UNKNOWN && fileExists(path.getPath(), revision, repository));
	}

	/**
	 * Checks whether the given file path exists in the given SVN revision.
	 */
	public static boolean fileExists(String path, long revision, SVNRepository repository) {
		try {
			return repository.checkPath(path, revision) == SVNNodeKind.FILE;
		} catch (SVNException e) {
			return false;
		}
	}

	/**
	 * Checks whether the given directory path exists in the given SVN revision.
	 */
	public static boolean directoryExists(String path, long revision, SVNRepository repository) {
		try {
			return repository.checkPath(path, revision) == SVNNodeKind.DIR;
		} catch (SVNException e) {
			return false;
		}
	}

	/**
	 * Determines whether the item described by <code>path</code> is a directory. Performs an RPC call if
	 * necessary.
	 */
	public static boolean isDirectory(SVNLogEntryPath path, long revision, SVNRepository repository) {
		try {
			SVNNodeKind nodeKind = path.getKind();
			return nodeKind == SVNNodeKind.DIR
					|| (nodeKind == SVNNodeKind.UNKNOWN && (repository.checkPath(path.getPath(),
					revision) == SVNNodeKind.DIR));
		} catch (SVNException e) {
			return false;
		}
	}

	/**
	 * Returns the SVN location as String. Ensures the URL ends with a trailing slash.
	 */
	public static String getSVNRepositoryLocation(SVNRepository repository) {
		// toDecodedString has no trailing slash, so exactly one is appended.
		return repository.getLocation().toDecodedString() + "/";
	}

	/**
	 * Returns binary content for the specified file from the repository.
	 *
	 * @param path the path of the file relative to repository root.
	 * @param revision the revision number of the file in the repository.
	 * @param repository the repository from which the data will be fetched.
	 * @return returns a byte[] with the contents of the file.
	 * @throws SVNException If an error occurs while fetching data from the repository. Most common
	 * cause for this is an incorrect file path.
	 */
	public static byte[] getBinaryContent(String path, long revision, SVNRepository repository) throws SVNException {
		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
			repository.getFile(path, revision, null, outputStream);
			// getFile writes into the in-memory stream, so only SVNException can really occur.
			return outputStream.toByteArray();

		} catch (IOException e) {
			// as we are in memory we can just jail this
			throw new AssertionError("Can never happen, as we are in memory!", e);
		}
	}

	/**
	 * Determines the SVN revision corresponding to the given timestamp.
	 */
	public static long getRevisionForTimestamp(SVNRepository repository, long timestamp) throws SVNException {
		// One millisecond is added so that a commit made exactly at the timestamp counts as at or
		// before it. The check below then steps back one revision if the dated revision's commit
		// lies after the timestamp.
		Date date = new Date(timestamp + 1);
		long revision = repository.getDatedRevision(date);
		// Revision 0 has no log entry, so it is returned as is.
		if (revision == 0) {
			return 0;
		}
		Collection<SVNLogEntry> logEntries;
		try {
			logEntries = repository.log(null, null, revision, revision, false, false);
		} catch (SVNException e) {
			// FS_NOT_FOUND here means the configured path does not exist at this revision. The
			// dated revision is then kept without the date check.
			if (e.getErrorMessage().getErrorCode() == SVNErrorCode.FS_NOT_FOUND) {
				return revision;
			} else {
				throw e;
			}
		}
		if (logEntries.isEmpty()) {
			return revision;
		}

		CCSMAssert.isTrue(logEntries.size() == 1,
				"Expected exactly one log entry for returned revision " + revision + " Entries: " + logEntries);
		SVNLogEntry logEntry = CollectionUtils.getAny(logEntries);
		// Entries without a date (for example because of missing read rights) are not adjusted.
		if (Objects.requireNonNull(logEntry).getDate() != null && logEntry.getDate().getTime() > timestamp) {
			return revision - 1;
		}
		return revision;
	}

	/**
	 * Converts a revision to a timestamp. Returns {@link Optional#empty()} if the revision is empty or "0".
	 *
	 * @throws RepositoryException if the revision is invalid.
	 */
	public static Optional<Long> convertRevisionToTimestamp(String revision, SVNRepository repository)
			throws RepositoryException {
		if (StringUtils.isEmpty(revision) || revision.equals("0")) {
			return Optional.empty();
		}
		try {
			long integerRevision = Long.parseLong(revision);
			Optional<SVNLogEntry> firstLogEntryByRevision = getFirstLogEntryByRevision(repository, integerRevision);
			// A present entry without a date is reported as its own error, not as an invalid
			// revision.
			if (firstLogEntryByRevision.filter(entry-> entry.getDate() == null).isPresent()) {
				throw new RepositoryException(
						"No date set on revision " + revision + " on repository " + repository.getLocation().toDecodedString());
			}
			Optional<Long> timestamp = firstLogEntryByRevision
					.map(entry -> entry.getDate().getTime());
			if (timestamp.isEmpty()) {
				throw new RepositoryException("Invalid revision " + integerRevision + " provided for URL "
						+ repository.getLocation().toDecodedString());
			} else {
				return timestamp;
			}
		} catch (NumberFormatException e) {
			throw new RepositoryException("Invalid revision number: " + revision);
		} catch (SVNException e) {
			throw new RepositoryException("Invalid revision number: " + revision, e);
		}
	}

	/**
	 * Iterates the SVN history starting at the given start date and returns the first {@link
	 * SVNLogEntry} that is found after that time. If no such entry is found or there was a problem in
	 * retrieving the log entries, a {@link org.solmerio.engine.index.shared.RepositoryException} is thrown.
	 */
	public static Optional<SVNLogEntry> getFirstLogEntry(SVNRepository repository, long startTimestamp)
			throws RepositoryException {
		try {
			// Revision 0 holds no commit, so the search starts at revision 1 at the earliest.
			long startRevision = Math.max(1, getRevisionForTimestamp(repository, startTimestamp));
			return getFirstLogEntryByRevision(repository, startRevision);
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Iterates the SVN history starting at the given start revision and returns the first {@link SVNLogEntry} that is found after that revision.
	 *
	 * @throws SVNException if there are no further revisions after <code>startRevision</code>.
	 */
	public static Optional<SVNLogEntry> getFirstLogEntryByRevision(SVNRepository repository, long startRevision)
			throws SVNException {
		ArrayList<SVNLogEntry> entries = new ArrayList<>();
		long latestRevision = repository.getLatestRevision();
		long endRevision = latestRevision;
		// The loop ends when the window passes startRevision without an entry, and the exception
		// below is thrown. When startRevision is above the latest revision, no log call is made at
		// all.
		while (endRevision >= startRevision) {
			try {
				repository.log(new String[]{""}, startRevision, endRevision, false, true, 1, entries::add);
			} catch (SVNException e) {
				SVNErrorCode errorCode = e.getErrorMessage().getErrorCode();
				if (errorCode == SVNErrorCode.FS_NOT_FOUND) {
					// log entry with this start/end revision doesn't exist yet, go even more backwards.
					latestRevision = endRevision;
					// Halves the window towards startRevision and stays below the failed end.
					// Example: start 10, end 30 gives end 20, then 15, and so on. latestRevision
					// keeps the last failing end as the upper bound for growing again.
					endRevision = Math.min(endRevision - 1, startRevision + (endRevision - startRevision) / 2);
					continue;
				} else {
					throw e;
				}
			}
			if (!entries.isEmpty()) {
				return Optional.of(entries.get(0));
			}
			// No entries in current range, continue with the range after it.
			startRevision = endRevision + 1;
			// Moves the window forward to half way between the old end and latestRevision, by at
			// least one. Example: end 20 and latest 30 give end 25; end 29 and latest 30 give end
			// 30.
			endRevision = Math.min(endRevision + 1, endRevision + (latestRevision - endRevision) / 2);
		}
		throw new SVNException(SVNErrorMessage.create(SVNErrorCode.FS_NOT_FOUND));
	}

	/**
	 * Retrieves at most <code>limit</code> latest log entries of <code>branchPath</code> on <code>repository</code><br>
	 */
	public static List<SVNLogEntry> getLatestLogEntries(String branchPath, SVNRepository repository, int limit) throws SVNException {
		ArrayList<SVNLogEntry> entries = new ArrayList<>();
		long endRevision = repository.getLatestRevision();
		// Logs backwards from HEAD to revision 1, so the newest entries come first.
		repository.log(new String[]{branchPath}, endRevision, 1, false, true, limit, entries::add);
		return entries;
	}

	/**
	 * Runs an SVN command and retries if it fails with a not fatal error.
	 * 
	 * @param runnable
	 *        the generic operation a caller wants to execute. It is assumed that the operation is
	 *        idempotent such that repeated executions do not change the service state.
	 * @param warningHandler
	 *        is called with {@link SVNException}s if the operation will be retried.
	 * @param fatalHandler
	 *        is called with fatal {@link SVNException}s or after all retry attempts are exhausted.
	 * @throws SVNException
	 *         if thrown by the <code>fatalHandler</code>.
	 */
	public static void runWithRetry(ISvnRunnable runnable, Consumer<SVNException> warningHandler,
										   ConsumerWithException<SVNException, SVNException> fatalHandler) throws SVNException {
		// Runs at most MAX_RETRIES (3) times in total, with a 10 second sleep between tries. A
		// fatal error, or a failure on the last try, goes to fatalHandler, and no exception
		// escapes unless that handler throws.
		int retriesLeft = MAX_RETRIES;
		while (retriesLeft > 0) {
			retriesLeft--;
			try {
				runnable.run();
				return;
			} catch (SVNException e) {
				// we only retry on not fatal errors
				if (!isFatal(e) && retriesLeft > 0) {
					warningHandler.accept(e);
					ThreadUtils.sleep(RETRY_DELAY_SECONDS * 1000);
				} else {
					fatalHandler.accept(e);
					return;
				}
			}
		}
	}

	@FunctionalInterface
	public interface ISvnRunnable {
		/** Throws {@link SVNException} if the operation fails. */
		void run() throws SVNException;
	}

	/** Returns <code>true</code> if the given exception should not be ignored. */
	private static boolean isFatal(SVNException e) {
		SVNErrorCode errorCode = e.getErrorMessage().getErrorCode();
		// Only FS_NOT_FOUND is fatal, because a missing path will not show up on retry. Every
		// other error, including authentication errors, is retried.
		return errorCode == SVNErrorCode.FS_NOT_FOUND;
	}

	/**
	 * Returns the repository root of the given SVN repository. A SVN Server may block access to a
	 * repository root without sufficient rights, like all other URLs. Therefore, we manually browse
	 * the URLs up to the repository location and check for sufficient rights.
	 *
	 * @throws SVNException The repository URL cannot be accessed via the repository object.
	 */
	public static SVNURL determineRepositoryRoot(SVNRepository repository, boolean forceConnection) throws SVNException {
		// The identity hash of the authentication manager is part of the key, so a root found with
		// one set of credentials is never reused for another manager instance. Identity hashes of
		// different managers can collide, though.
		String hashKey = getSVNRepositoryLocation(repository) + ":"
				+ System.identityHashCode(repository.getAuthenticationManager());

		SVNURL rootUrl = ROOT_REPOSITORY_CACHE.get(hashKey);
		if (rootUrl != null) {
			return rootUrl;
		}
		// We need to try this possibility first, as in some repositories all URLs, even the server root, are
		// authenticated
		// while in other repositories e.g. server-root/svn-repo/ and
		// server-root/svn-repo/project-path/ are authenticated
		rootUrl = repository.getRepositoryRoot(forceConnection);
		if (hasUrlAccess(rootUrl, repository.getAuthenticationManager())) {
			ROOT_REPOSITORY_CACHE.put(hashKey, rootUrl);
			return rootUrl;
		}

		// Walks from the root down towards the repository location one segment at a time. The
		// first URL that can be accessed becomes the root. If none can, the authentication
		// exception below is thrown.
		String[] localPathParts = StringUtils
				.stripPrefix(repository.getLocation().toDecodedString(), rootUrl.toDecodedString() + "/")
				.split("/");

		for (String localPathPart : localPathParts) {
			rootUrl = rootUrl.appendPath(localPathPart, false);
			if (hasUrlAccess(rootUrl, repository.getAuthenticationManager())) {
				ROOT_REPOSITORY_CACHE.put(hashKey, rootUrl);
				return rootUrl;
			}
		}

		throw new SVNAuthenticationException(SVNErrorMessage
				.create(SVNErrorCode.CLIENT_FORBIDDEN_BY_SERVER, "Seems like the client has no access to "
						+ repository.getLocation().toDecodedString()));
	}

	/**
	 * Returns <code>true</code> if access to the given {@link SVNURL} can be established given the
	 * provided {@link ISVNAuthenticationManager} instance.
	 */
	private static boolean hasUrlAccess(SVNURL url, ISVNAuthenticationManager authenticationManager) throws SVNException {
		SVNRepository repository = null;

		try {
			repository = SVNRepositoryFactory.create(url);
			repository.setAuthenticationManager(authenticationManager);
			// When the toggle is on, fetching a real log entry also catches servers that accept a
			// connection but refuse reads. Only SVNAuthenticationException counts as no access;
			// other SVNExceptions reach the caller.
			if (EFeatureToggle.SVN_THOROUGH_AUTH_CHECK_SUPPORT.isEnabled()) {
				// fetch a single log entry to check that access is actually granted
				repository.log(new String[]{""}, -1, -1, false, false, 1, logEntry -> {});
			} else {
				repository.testConnection();
			}
		} catch (SVNAuthenticationException e) {
			return false;
		} finally {
			if (repository != null) {
				// The temporary session is always closed, even when the check fails.
				repository.closeSession();
			}
		}
		return true;
	}

	/**
	 * Returns the revision for the given end timestamp, or {@link SVNRepository#INVALID_REVISION} (the
	 * latest revision) for {@link #UNLIMITED}.
	 */
	public static long getEndRevision(SVNRepository repository, long endTimestamp) throws SVNException {
		// Any timestamp at or above UNLIMITED means open ended and maps to the latest revision.
		if(endTimestamp >= SVNUtils.UNLIMITED) {
			return SVNRepository.INVALID_REVISION;
		} else {
			return SVNUtils.getRevisionForTimestamp(repository, endTimestamp);
		}
	}

	/**
	 * Checks that the repository URL exists when analyzing a repository and throws an exception otherwise.
	 */
	public static void verifyRepositoryUrlExistsAtRevision(SVNRepository repository, long revision,
														   SVNException cause) throws RepositoryException {
		// An empty path checks the repository location itself at that revision.
		if (!SVNUtils.directoryExists("", revision, repository)) {
			String revisionString = "the latest revision";
			if (revision != SVNRepository.INVALID_REVISION) {
				revisionString = "revision " + revision;
			}
			throw new RepositoryException(
					repository.getLocation() + "  does not exist at " + revisionString + ". " + "Please check the "
							+ "path. If the path has been deleted in the past you can analyze the repository up "
							+ "to the deletion by setting a revision where it existed as end revision.", cause);
		}
	}

	/**
	 * Determines the start timestamp for the repository. If the last change of the repository path (or,
	 * going up, one of its parent directories) lies before the start timestamp, the time of that change
	 * is returned. Otherwise the given start timestamp is returned.
	 */
	public static long updateStartRevisionIfTooLate(SVNRepository repository, long startTimestamp)
			throws SVNException {
		// determine full path
		String fullPath = repository.getLocation().toString().substring(SVNUtils.determineRepositoryRoot(repository,
				false).toString().length());
		List<String> fullPathSegments = StringUtils.splitWithEscapeCharacter(fullPath, '/');
		long startTimestampEffective = startTimestamp;
		// loop over directories until reaching root
		for (int i = fullPathSegments.size(); i >= 1; i--) {
			String subPath = String.join("/", fullPathSegments.subList(0, i));
			try {
				SVNDirEntry dirEntry = repository.info(subPath, -1);
				// A found entry is assumed to have a date.
				if ((dirEntry != null) && (dirEntry.getDate().getTime() < startTimestamp)) {
					startTimestampEffective = dirEntry.getDate().getTime();
					break;
				}
			} catch (SVNAuthenticationException ex) {
				LOGGER.info("No permission to retrieve repository directory {}. Attempting next sub directory.", subPath);
			}
		}
		return startTimestampEffective;
	}

	/**
	 * Fetch all (one-level deep) entry paths, files and directories, within the directory specified by
	 * {@code repositoryURL}
	 *
	 * @see #listFilesInDirectoryRecursively for recursive retrieval
	 */
	public static Set<String> listFilesInDirectory(String username, String password, SVNURL repositoryURL)
			throws SVNException {
		return listFilesInDirectoryWithDepth(username, password, repositoryURL, SVNDepth.IMMEDIATES, false);
	}

	/**
	 * Fetch all (deeply recursive) file paths within the directory specified by {@code repositoryURL}
	 *
	 * @see #listFilesInDirectory for one-level deep retrieval
	 */
	public static Set<String> listFilesInDirectoryRecursively(String username, String password, SVNURL repositoryURL)
			throws SVNException {
		return listFilesInDirectoryWithDepth(username, password, repositoryURL, SVNDepth.INFINITY, true);
	}

	private static Set<String> listFilesInDirectoryWithDepth(String username, String password, SVNURL repositoryURL,
															 SVNDepth depth, boolean filesOnly) throws SVNException {
		Set<String> paths = new HashSet<>();
		SVNRevision revision = SVNRevision.HEAD;
		SvnOperationFactory operationFactory = new SvnOperationFactory();
		char[] passwordValue = new char[0];
		if (password != null) {
			passwordValue = password.toCharArray();
		}

		operationFactory.setAuthenticationManager(BasicAuthenticationManager.newInstance(username, passwordValue));
		SvnList list = operationFactory.createList();
		list.setDepth(depth);
		list.setRevision(revision);
		list.addTarget(SvnTarget.fromURL(repositoryURL, revision));
		// Copied into an effectively final local so that the lambda can capture it.
		boolean finalFilesOnly = filesOnly;
		list.setReceiver((target, entry) -> {
			SVNDirEntry dirEntry = (SVNDirEntry) entry;
			boolean canAddEntry = true;
			if (finalFilesOnly) {
				// With filesOnly set, directories are skipped.
				canAddEntry = dirEntry.getKind().compareTo(SVNNodeKind.FILE) == 0;
			}
			String name = dirEntry.getRelativePath();
			// The listed directory itself has an empty relative path, so it is left out.
			if (name != null && !name.isEmpty() && canAddEntry) {
				paths.add(name);
			}
		});
		list.run();
		return paths;
	}

	/**
	 * Tries to determine the corresponding branch and reference timestamp for a given SVN revision. In case
	 * branch analysis is disabled it will assign the given <code>defaultBranchName</code>.
	 *
	 * @param pathSuffix The branch used to create the {@link SVNConnector}.
	 */
	public static CommitDescriptor determineCommitFromRevision(ExternalCredentials credentials,
															   boolean enableBranchAnalysis, String branchesDirectory, String pathSuffix, String revision, String defaultBranchName)
			throws SVNException {
		SVNClientManager clientManager =
				SVNClientManager.newInstance(new DefaultSVNOptions(), credentials.username, credentials.password);

		String fullUrl = UniformPathUtils.concatenate(credentials.uri, pathSuffix);

		SVNURL svnUrl = SVNURL.parseURIEncoded(fullUrl);
		SVNRevision svnRevision = SVNRevision.create(Long.parseLong(revision));

		AtomicLong timestamp = new AtomicLong();
		List<String> changedPaths = new ArrayList<>();
		// Start, peg and end are the same revision with limit 1, so at most one entry fills
		// changedPaths and the timestamp. If there is no entry, the timestamp stays 0.
		clientManager.getLogClient().doLog(svnUrl, new String[]{""}, svnRevision, svnRevision, svnRevision, false, true, 1,
				logEntry -> {
					changedPaths.addAll(logEntry.getChangedPaths().keySet());
					timestamp.set(logEntry.getDate().getTime());
				});

		if (!enableBranchAnalysis) {
			return new CommitDescriptor(defaultBranchName, timestamp.get());
		}

		CounterSet<String> branchNames = collectAffectedBranchNames(branchesDirectory, pathSuffix, changedPaths);

		// Assumes at least one changed path; an empty set here would fail on get(0).
		String primaryBranchName = branchNames.getKeysByValueDescending().get(0);
		// On a tie for the highest count, the default branch wins over the other branches.
		if (branchNames.getValue(defaultBranchName) == branchNames.getValue(primaryBranchName)) {
			// we prefer the default branch to other branches if ties occur
			primaryBranchName = defaultBranchName;
		}

		if (branchNames.getKeys().size() > 1) {
			// go with the most modified branch and only issue a warning
			LOGGER.warn("SVN revision {} affected multiple branches: [{}]. Assuming that this "
					+ "targets branch '{}' with {} affected path(s).", revision, StringUtils.concat(branchNames.getKeys(), ", "),
					primaryBranchName, branchNames.getValue(primaryBranchName));
		}

		return new CommitDescriptor(primaryBranchName, timestamp.get());
	}

	@NonNull
	private static CounterSet<String> collectAffectedBranchNames(String branchesDirectory, String pathSuffix,
																 List<String> changedPaths) {
		CounterSet<String> branchNames = new CounterSet<>();
		String normalizedPathSuffix = StringUtils.ensureStartsWith(
				StringUtils.ensureEndsWith(pathSuffix, UniformPathUtils.SEPARATOR),
				UniformPathUtils.SEPARATOR);
		for (String changedPath : changedPaths) {
			// Changed paths are made absolute and have the connector path stripped, so the prefix
			// test below matches. Example: suffix "proj" gives "/proj/", and "/proj/branches/b1/x"
			// becomes "branches/b1/x".
			changedPath = StringUtils.ensureStartsWith(changedPath, UniformPathUtils.SEPARATOR);
			changedPath = StringUtils.stripPrefix(changedPath, normalizedPathSuffix);
			if (changedPath.startsWith("tags/") && !branchesDirectory.equals("tags")) {
				// changes to tags are ignored unless the tags directory is the branches directory
				continue;
			}
			// After removing the "branches/" prefix, the first segment is the branch name, e.g.
			// "b1". A path outside the branches directory keeps its own first segment, such as
			// "trunk".
			String branchName = StringUtils.stripPrefix(changedPath, branchesDirectory + UniformPathUtils.SEPARATOR);
			branchNames.inc(StringUtils.getFirstPart(branchName, UniformPathUtils.SEPARATOR));
		}
		return branchNames;
	}

	/** Creates an svn branch url from the given repository uri, branchesDir and branchName */
	public static String createBranchUri(String repositoryUri, String branchesDir, String branchName) {
		if (!branchName.equals(TRUNK_DIR_NAME)) {
			return UniformPathUtils.concatenate(branchesDir, branchName);
		}
		// The pattern matches URIs ending in "/trunk" or "/trunk/", so "trunk" is not appended a
		// second time.
		if (TRUNK_DIR_PATTERN.matcher(repositoryUri).matches()) {
			// repositoryUri ends with "trunk", hence there is no need to append the branch name to the repo uri
			return "";
		}
		return TRUNK_DIR_NAME;
	}
}
