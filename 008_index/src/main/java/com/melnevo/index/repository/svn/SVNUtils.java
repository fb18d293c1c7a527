package com.melnevo.index.repository.svn;

import com.melnevo.core.accounts.ExternalAccount;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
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
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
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

/** Utility methods for SVN access. */
public final class SVNUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Maximum number of retries for each SVN command. */
	private static final int MAX_RETRIES = 3;

	/** Waiting time between retries. */
	private static final Duration RETRY_DELAY = Duration.ofSeconds(10);
	/**
	 * Timestamp treated as "no upper bound" by getEndRevision; any end timestamp at or above this
	 * value maps to revision -1, the latest revision.
	 */
	public static final long UNLIMITED = Long.MAX_VALUE - 2;

	/** The file name used to identify a trunk branch directory */
	public static final String TRUNK_DIR_NAME = "trunk";

	/** The regex pattern used to identify a trunk repository id */
	private static final Pattern TRUNK_DIR_PATTERN = Pattern.compile(".*/trunk/?");

	/**
	 * The SVN connection timeout in milliseconds. Default is 5 minutes. Can be overridden via the system property
	 * "com.melnevo.svn.timeout.minutes".
	 */
	private static final int SVN_CONNECTION_TIMEOUT_MS =
			Integer.getInteger("com.melnevo.svn.timeout.minutes", 5) * 60 * 1000;

	/**
	 * Upper bound for the number of bytes we are willing to buffer in memory when reading a single file's content from
	 * the repository. Files exceeding this limit cause a {@link FileTooLargeException}, which is caught in
	 * {@link #getBinaryContent(String, long, SVNRepository, int)} and causes the file to be treated as empty with an
	 * error logged. The value is kept a bit below {@link Integer#MAX_VALUE}.
	 */
	private static final int MAX_IN_MEMORY_FILE_BYTES = Integer.MAX_VALUE - 8;

	/**
	 * Maximum number of cached root {@link SVNURL}s. Bounded to prevent unbounded memory growth when analyzing a large
	 * number of repositories/subfolders within a single process.
	 */
	private static final int ROOT_REPOSITORY_CACHE_SIZE = 200;

	/**
	 * Caches the results of {@link #determineRepositoryRoot(SVNRepository, boolean)}. Keyed by the repository
	 * location together with the identity hash of the authentication manager - so credentials are honored.
	 *
	 * <p>
	 * The map is thread-safe and bounded to {@link #ROOT_REPOSITORY_CACHE_SIZE} entries (LRU eviction via LinkedHashMap
	 * access-order).
	 */
	private static final Map<String, SVNURL> ROOT_REPOSITORY_CACHE = Collections.synchronizedMap(
			new LinkedHashMap<>(ROOT_REPOSITORY_CACHE_SIZE * 2, 0.6f, true) {

				// With access order set to true in the constructor, every get moves the entry to
				// the end, so the eldest entry is the least recently used one.
				@Override
				protected boolean removeEldestEntry(Map.Entry<String, SVNURL> eldest) {
					// Evicts after the insert that pushed the size past the bound, so the map
					// holds at most ROOT_REPOSITORY_CACHE_SIZE entries.
					return size() > ROOT_REPOSITORY_CACHE_SIZE;
				}
			});

	private static void initializeProtocols() {
		DAVRepositoryFactory.setup();
		SVNRepositoryFactoryImpl.setup();
		FSRepositoryFactory.setup();
	}

	/** Creates the {@link SVNRepository} instance for the given URL and credentials. */
	public static SVNRepository createRepository(SVNURL url, String username, String password)
			throws SVNException {
		initializeProtocols();
		File defaultConfigurationDirectory = SVNWCUtil.getDefaultConfigurationDirectory();
		// A null password becomes an empty char array, so the authentication manager always
		// receives a non-null value.
		char[] passwordChar = new char[0];
		if (password != null) {
			passwordChar = password.toCharArray();
		}
		DefaultSVNAuthenticationManager authManager = new DefaultSVNAuthenticationManager(
				defaultConfigurationDirectory,
				false, username, passwordChar, null, null) {
			// The connect timeout reuses the read timeout and falls back to
			// SVN_CONNECTION_TIMEOUT_MS only when no positive read timeout is configured.
			@Override
			public int getConnectTimeout(SVNRepository repository) {
				int readTimeout = super.getReadTimeout(repository);
				if (readTimeout <= 0) {
					return SVN_CONNECTION_TIMEOUT_MS;
				}
				return readTimeout;
			}
		};

		SVNRepository repository = SVNRepositoryFactory.create(url, ISVNSession.KEEP_ALIVE);
		repository.setAuthenticationManager(authManager);
		return repository;
	}

	/** Creates the {@link SVNRepository} instance for the given URL and credentials. */
	public static SVNRepository createRepository(String url, String username, String password)
			throws SVNException {
		return createRepository(SVNURL.parseURIEncoded(url), username, password);
	}

	/**
	 * Returns true if the given {@link SVNLogEntryPath} refers to a file
	 *
	 * @param path       the path to check
	 * @param revision   the revision at which to check
	 * @param repository the repository
	 * @return true if the file is a file, else false
	 */
	public static boolean isFile(SVNLogEntryPath path, long revision, SVNRepository repository) {
		SVNNodeKind nodeKind = path.getKind();
		// The log entry's kind can be UNKNOWN, in which case the repository is asked directly;
		// this costs one extra request per path.
		return nodeKind == SVNNodeKind.FILE
				|| nodeKind == SVNNodeKind.UNKNOWN && fileExists(path.getPath(), revision, repository);
	}

	/**
	 * Returns true if the file is a file
	 *
	 * @param path       the path to check
	 * @param revision   the revision at which to check
	 * @param repository the repository
	 * @return true if the file is a file, else false
	 */
	public static boolean fileExists(String path, long revision, SVNRepository repository) {
		try {
			return repository.checkPath(path, revision) == SVNNodeKind.FILE;
		} catch (SVNException e) {
			// if this throws no file system entry was there to lookup, else nothing we can do
			return false;
		}
	}

	/**
	 * Returns true if the file is a directory
	 *
	 * @param path       the path to check
	 * @param revision   the revision at which to check
	 * @param repository the repository
	 * @return true if the file is a directory, else false
	 */
	public static boolean directoryExists(String path, long revision, SVNRepository repository) {
		try {
			return repository.checkPath(path, revision) == SVNNodeKind.DIR;
		} catch (SVNException e) {
			// if this throws no file system entry was there to lookup, else nothing we can do
			return false;
		}
	}

	/**
	 * Returns true if the given {@link SVNLogEntryPath} refers to a directory
	 *
	 * @param path       the path to check
	 * @param revision   the revision at which to check
	 * @param repository the repository
	 * @return true if the file is a directory, else false
	 */
	public static boolean isDirectory(SVNLogEntryPath path, long revision, SVNRepository repository) {
		try {
			SVNNodeKind nodeKind = path.getKind();
			return nodeKind == SVNNodeKind.DIR
					|| nodeKind == SVNNodeKind.UNKNOWN && repository.checkPath(path.getPath(),
					revision) == SVNNodeKind.DIR;
		} catch (SVNException e) {
			return false;
		}
	}

	/** Returns the location as String, URL-decoded and with trailing slash */
	public static String getSVNRepositoryLocation(SVNRepository repository) {
		// With the trailing slash, the location can be used as a prefix and as part of the root
		// cache key without one location matching another that only extends its name.
		return repository.getLocation().toDecodedString() + "/";
	}

	/**
	 * Returns the content of a file given its path and revision. The maximum number of bytes we are willing to buffer
	 * in memory is controlled by {@link #MAX_IN_MEMORY_FILE_BYTES}.
	 */
	public static byte @Nullable [] getBinaryContent(String path, long revision, SVNRepository repository)
			throws SVNException {
		return getBinaryContent(path, revision, repository, MAX_IN_MEMORY_FILE_BYTES);
	}

	/**
	 * Returns the content of a file given its path and revision, buffered in memory. If the file exceeds
	 * {@code maxBytes}, an error is logged and empty content is returned. The package-private {@code maxBytes}
	 * parameter exists to make this bound testable.
	 */
	@VisibleForTesting
	static byte @Nullable [] getBinaryContent(String path, long revision, SVNRepository repository, int maxBytes)
			throws SVNException {
		// Writes past maxBytes throw FileTooLargeException out of getFile, which aborts the
		// transfer early instead of buffering the whole file.
		try (LimitedByteArrayOutputStream outputStream = new LimitedByteArrayOutputStream(maxBytes)) {
			repository.getFile(path, revision, null, outputStream);
			return outputStream.toByteArray();
		} catch (FileTooLargeException e) {
			LOGGER.error("File {} at revision {} exceeds the in-memory size limit of {} bytes and will be ignored. "
					+ "Exclude the file (or its file type) from the connector configuration to suppress this error.",
					path, revision, maxBytes);
			// An oversized file yields an empty array, not null, so callers go on as if the file
			// were empty.
			return StringUtils.stringToBytes("");
		} catch (IOException e) {
			throw new AssertionError("Can never happen, as we are in memory!", e);
		}
	}

	/**
	 * Returns the SVN revision that best represents the given timestamp. This is the revision with upper bound
	 * semantics (i.e. latest modification is at most at the timestamp) unless there is a pure addition at revision + 1
	 * (i.e. entry.getDate() > timestamp) which is the only way an addition is included. This is needed since there is
	 * no option to specify whether additions after the given timestamp use upper bound semantics or not.
	 *
	 * @param repository The SVNRepository to query
	 * @param timestamp  The target timestamp
	 * @return the SVN revision that best represents the timestamp
	 */
	public static long getRevisionForTimestamp(SVNRepository repository, long timestamp) throws SVNException {

		// NOTE: We add 1 millisecond because getDatedRevision handles the lower bound inclusive
		long revision = repository.getDatedRevision(new Date(timestamp + 1));
		// Revision 0 has no earlier revision to fall back to, so it is returned unchanged.
		if (revision == 0) {
			return 0;
		}
		Collection<SVNLogEntry> logEntries;
		try {
			logEntries = repository.log(null, null,
					revision, revision, false, false);
		} catch (SVNException e) {
			if (e.getErrorMessage().getErrorCode() == SVNErrorCode.FS_NOT_FOUND) {
				// Indicates that the current revision is a deletion, which
				// works for our inclusive semantics
				return revision;
			} else {
				throw e;
			}
		}

		if (logEntries.isEmpty()) {
			// Indicates that the current revision is a deletion, which works
			// for our inclusive semantics.
			return revision;
		}

		// Since revision 0 is always present in the repository, we can only
		// get multiple log entries if we refer to revision 0.
		CCSMAssert.isTrue(logEntries.size() == 1,
				"Expected exactly one log entry for returned revision " + revision + " Entries: " + logEntries);
		SVNLogEntry logEntry = CollectionUtils.getAny(logEntries);
		// The returned revision was committed after the timestamp, which happens because of the
		// added millisecond or a pure addition, so the previous revision is used. A revision with
		// no date is kept.
		if (Objects.requireNonNull(logEntry).getDate() != null && logEntry.getDate().getTime() > timestamp) {
			return revision - 1;
		} else {
			return revision;
		}
	}

	/**
	 * Converts the given revision number to a timestamp using the log entry at that revision.
	 */
	public static Optional<Long> convertRevisionToTimestamp(String revision, SVNRepository repository)
			throws RepositoryException {
		// An empty string or revision 0 yields no timestamp instead of an error.
		if (StringUtils.isEmpty(revision) || revision.equals("0")) {
			return Optional.empty();
		}

		try {
			long integerRevision = Long.parseLong(revision);

			Optional<SVNLogEntry> firstLogEntryByRevision = getFirstLogEntryByRevision(repository, integerRevision);
			if (firstLogEntryByRevision.filter(entry -> entry.getDate() == null).isPresent()) {
				throw new RepositoryException(
						"No date set on revision " + revision + " on repository " + repository.getLocation()
								.toDecodedString());
			}

			// Empty only when no log entry was found; the null-date case has already been rejected
			// above, so getDate() is non-null here.
			Optional<Long> timestamp = firstLogEntryByRevision.map(entry -> entry.getDate().getTime());
			if (timestamp.isEmpty()) {
				throw new RepositoryException("Invalid revision " + integerRevision + " provided for URL "
						+ repository.getLocation().toDecodedString());
			}
			return timestamp;
		} catch (NumberFormatException e) {
			throw new RepositoryException("Invalid revision number: " + revision);
		} catch (SVNException e) {
			throw new RepositoryException("Invalid revision number: " + revision, e);
		}
	}

	/**
	 * Returns the first log entry that follows the given timestamp, including that timestamp.
	 */
	public static Optional<SVNLogEntry> getFirstLogEntry(SVNRepository repository, long startTimestamp)
			throws RepositoryException {
		try {
			// The start is clamped to at least 1, since getRevisionForTimestamp can return 0.
			long startRevision = Math.max(1, getRevisionForTimestamp(repository, startTimestamp));
			return getFirstLogEntryByRevision(repository, startRevision);
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Returns the first log entry at or after the given start revision. Repositories can be huge, so querying the
	 * complete log range can be slow; therefore the search range is narrowed with a binary search based approach.
	 *
	 * <p>
	 * If a queried range fails with {@link SVNErrorCode#FS_NOT_FOUND} (e.g. as the path does not exist at the end of
	 * the range), the range is shrunk. If a range contains no entry, the search continues after that range. Throws an
	 * {@link SVNException} with {@link SVNErrorCode#FS_NOT_FOUND} if no entry is found.
	 */
	public static Optional<SVNLogEntry> getFirstLogEntryByRevision(
			SVNRepository repository, long startRevision) throws SVNException {
		ArrayList<SVNLogEntry> entries = new ArrayList<>();
		long latestRevision = repository.getLatestRevision();
		long endRevision = latestRevision;

		while (endRevision >= startRevision) {
			try {
				// Requests at most one entry, oldest first, so the first entry received is the
				// earliest one in the range.
				repository.log(new String[]{""}, startRevision, endRevision, false,
						true, 1, entries::add);
			} catch (SVNException e) {
				SVNErrorCode errorCode = e.getErrorMessage().getErrorCode();
				if (errorCode == SVNErrorCode.FS_NOT_FOUND) {
					// The failed end becomes the new upper bound, and the range halves toward
					// startRevision. For example, with start 10 and end 50, the next end is 30,
					// then 20, and so on. Math.min guarantees the end drops by at least one, so
					// the loop terminates.
					latestRevision = endRevision;
					endRevision = Math.min(endRevision - 1, startRevision + (endRevision - startRevision) / 2);
					continue;
				}
				throw e;
			}
			if (entries.isEmpty()) {
				// The empty range is skipped, and the end moves halfway toward the last known
				// upper bound but always advances by at least 1. Once it passes the bound without
				// a hit, the loop exits and throws.
				startRevision = endRevision + 1;
				endRevision = Math.min(endRevision + 1, endRevision + (latestRevision - endRevision) / 2);
			} else {
				return Optional.of(entries.getFirst());
			}
		}
		// No entry was found at or after startRevision.
		throw new SVNException(SVNErrorMessage.create(SVNErrorCode.FS_NOT_FOUND));
	}

	/** Returns at most {@code limit} of the latest log entries for the given branch path, newest first. */
	public static List<SVNLogEntry> getLatestLogEntries(String branchPath,
														SVNRepository repository,
														int limit)
			throws SVNException {
		ArrayList<SVNLogEntry> entries = new ArrayList<>();
		long endRevision = repository.getLatestRevision();
		// Runs from the latest revision down to 1, so the entries come newest first, and the limit
		// caps how many are collected.
		repository.log(new String[]{branchPath}, endRevision,
				1, false, true, limit, entries::add);
		return entries;
	}

	/** Interface for runnables without return value that can throw {@link SVNException}. */
	@FunctionalInterface
	public interface ISvnRunnable {

		/** Run the runnable */
		void run() throws SVNException;
	}

	/**
	 * Runs a runnable and retries if a non-fatal exception is thrown.
	 *
	 * @param runnable       The runnable
	 * @param warningHandler handler for exceptions that are retried
	 * @param fatalHandler   handler for fatal exceptions or when no retries are left
	 */
	public static void runWithRetry(ISvnRunnable runnable,
									Consumer<SVNException> warningHandler,
									ConsumerWithException<SVNException, SVNException> fatalHandler)
			throws SVNException {
		// Allows up to MAX_RETRIES + 1 attempts in total, with RETRY_DELAY between them. Both
		// fatal and exhausted errors go only to fatalHandler and return normally unless that
		// handler throws.
		int retriesLeft = MAX_RETRIES;
		while (true) {
			try {
				runnable.run();
				return;
			} catch (SVNException e) {
				if (isFatal(e) || retriesLeft == 0) {
					fatalHandler.accept(e);
					return;
				}
				warningHandler.accept(e);
			}

			// Reached only after a non-fatal failure, because a success returns directly.
			ThreadUtils.sleep(RETRY_DELAY.toMillis());
			retriesLeft -= 1;
		}
	}

	private static boolean isFatal(SVNException e) {
		SVNErrorCode errorCode = e.getErrorMessage().getErrorCode();

		// This exception indicates that a file will not be accessible even with multiple retries
		return errorCode == SVNErrorCode.FS_NOT_FOUND;
	}

	/**
	 * Determines the root svn repository {@link SVNURL}.
	 * <p>
	 * The root svn repository itself might not be accessible, the algorithm is therefore starting at the repository
	 * root, going down through the path elements towards the target svnurl and checks if their svnurl is accessible.
	 * The first accessible one is returned.
	 * <p>
	 * When analyzing a large number of repositories/subfolders (for example all projects in an SVN), this method is
	 * inherently slow, as opening the {@link SVNURL} has big performance impact.
	 * </p>
	 * <p>
	 * To make these repeated calls cheap, the result is cached, keyed by the repository location and the
	 * authentication manager. Results are only cached when they have been positively verified against the given
	 * authentication manager.
	 * </p>
	 */
	public static SVNURL determineRepositoryRoot(SVNRepository repository,
												 boolean forceConnection)
			throws SVNException {
		// The identity hash separates different authentication manager instances, so a root
		// verified under one set of credentials is not reused for another. Identity hashes can
		// collide, however.
		String hashKey =
				getSVNRepositoryLocation(repository) + ":" + System.identityHashCode(repository.getAuthenticationManager());
		SVNURL rootUrl = ROOT_REPOSITORY_CACHE.get(hashKey);
		if (rootUrl != null) {
			return rootUrl;
		}

		// The full repository root is tried first; if it is not accessible, the path segments are
		// walked downward.
		rootUrl = repository.getRepositoryRoot(forceConnection);
		if (hasUrlAccess(rootUrl, repository.getAuthenticationManager())) {
			ROOT_REPOSITORY_CACHE.put(hashKey, rootUrl);
			return rootUrl;
		}

		// These are the segments between the root and the repository location. Each loop iteration
		// appends one more segment, so the shallowest accessible URL wins.
		String[] localPathParts =
				StringUtils.stripPrefix(repository.getLocation().toDecodedString(), rootUrl.toDecodedString() + "/")
						.split("/");
		for (String localPathPart : localPathParts) {
			rootUrl = rootUrl.appendPath(localPathPart, false);
			if (hasUrlAccess(rootUrl, repository.getAuthenticationManager())) {
				ROOT_REPOSITORY_CACHE.put(hashKey, rootUrl);
				return rootUrl;
			}
		}

		// No URL along the path was accessible; failures are not cached, so later calls retry.
		throw new SVNAuthenticationException(SVNErrorMessage.create(SVNErrorCode.CLIENT_FORBIDDEN_BY_SERVER,
				"Seems like the client has no access to " + repository.getLocation().toDecodedString()));
	}

	private static boolean hasUrlAccess(SVNURL url, ISVNAuthenticationManager authenticationManager)
			throws SVNException {
		SVNRepository repository = null;
		try {
			repository = SVNRepositoryFactory.create(url);
			repository.setAuthenticationManager(authenticationManager);
			if (EFeatureToggle.SVN_THOROUGH_AUTH_CHECK_SUPPORT.isEnabled()) {
				// When the toggle is enabled, a one-entry log of HEAD is requested, which
				// exercises read permission more thoroughly than testConnection.
				repository.log(new String[]{""}, -1, -1, false, false, 1, entry -> {
				});
			} else {
				repository.testConnection();
			}
			return true;
		} catch (SVNAuthenticationException e) {
			// is thrown when client has not access
			return false;
		} finally {
			if (repository != null) {
				// A temporary session is opened for every check and always closed, whether the
				// check succeeds or fails.
				repository.closeSession();
			}
		}
	}

	/**
	 * Converts the given end timestamp to an SVN revision. If the end timestamp is at least {@link SVNUtils#UNLIMITED},
	 * -1 is returned, which denotes the latest revision.
	 */
	public static long getEndRevision(SVNRepository repository, long endTimestamp) throws
			SVNException {
		// The end timestamp can be unlimited, but this breaks some SVN implementations,
		// so check and optimize for this case
		if (endTimestamp >= SVNUtils.UNLIMITED) {
			return -1;
		}
		return SVNUtils.getRevisionForTimestamp(repository, endTimestamp);
	}

	/**
	 * Throws a {@link RepositoryException} if the given {@code repository} does not exist at the given {@code revision}
	 * after {@code cause} was thrown in an SVN operation executed on this {@code repository}.
	 */
	public static void verifyRepositoryUrlExistsAtRevision(SVNRepository repository, long revision, SVNException cause)
			throws RepositoryException {
		if (!directoryExists("", revision, repository)) {
			String revisionString = "the latest revision";
			if (revision != -1) {
				revisionString = "revision " + revision;
			}
			throw new RepositoryException(
					repository.getLocation() + "  does not exist at " + revisionString
							+ ". Please check the path. If the path has been deleted in the past you can analyze the "
							+ "repository up to the deletion by setting a revision where it existed as end revision.",
					cause);
		}
	}

	/**
	 * Checks if the given start timestamp lies after the creation date of the starting folder in the SVN repository.
	 * When this is true, the creation date is returned, otherwise the given start timestamp is returned.
	 */
	public static long updateStartRevisionIfTooLate(SVNRepository repository, long startTimestamp) throws SVNException {
		// The repository location relative to its accessible root is used, so info() receives
		// paths relative to that root.
		String fullPath = repository.getLocation().toString().substring(
				SVNUtils.determineRepositoryRoot(repository, false).toString().length());
		List<String> fullPathSegments = StringUtils.splitWithEscapeCharacter(fullPath, '/');

		// Iterate over all folders, starting with the actual repository
		for (int i = fullPathSegments.size(); i >= 1; i--) {
			String subPath = String.join("/", fullPathSegments.subList(0, i));
			try {
				SVNDirEntry dirEntry = repository.info(subPath, -1);
				// info() may return null for a missing path, and that case is skipped.
				if (dirEntry != null && dirEntry.getDate().getTime() < startTimestamp) {
					return dirEntry.getDate().getTime();
				}
			} catch (SVNAuthenticationException ex) {
				// This can happen on parent folders and is completely normal.
				LOGGER.info("No permission to retrieve repository directory {}. Attempting next sub directory.",
						subPath);
			}
		}
		return startTimestamp;
	}

	/**
	 * This is a util-function that returns the relative paths of all directories and files directly inside the given
	 * repository path.
	 */
	public static Set<String> listFilesInDirectory(String username, String password, SVNURL repositoryURL) throws
			SVNException {
		return listFilesInDirectoryWithDepth(username, password, repositoryURL, SVNDepth.IMMEDIATES,
				false);
	}

	/**
	 * This is a util-function that returns all files inside the given repository path, recursively (which might be
	 * expensive for large repositories).
	 */
	public static Set<String> listFilesInDirectoryRecursively(String username, String password, SVNURL repositoryURL)
			throws SVNException {
		return listFilesInDirectoryWithDepth(username, password, repositoryURL, SVNDepth.INFINITY, true);
	}

	private static Set<String> listFilesInDirectoryWithDepth(String username, String password, SVNURL repositoryURL,
															 SVNDepth depth, boolean filesOnly)
			throws SVNException {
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
		list.setReceiver((target, entry) -> {
			SVNDirEntry dirEntry = (SVNDirEntry) entry;
			boolean canAddEntry = true;
			if (filesOnly) {
				// Only FILE entries are kept when filesOnly is set; otherwise directories are
				// included as well.
				canAddEntry = dirEntry.getKind().compareTo(SVNNodeKind.FILE) == 0;
			}
			String name = dirEntry.getRelativePath();
			// The empty relative path, which is the listed target itself, is never added.
			if (name != null && !name.isEmpty() && canAddEntry) {
				paths.add(name);
			}
		});
		list.run();
		return paths;
	}

	/**
	 * Determines the {@link CommitDescriptor} of the given revision.
	 *
	 * @param credentials          credentials used to call the SVN repository
	 * @param enableBranchAnalysis whether the revision should be mapped to a branch or the defaultBranch name should
	 *                             be used
	 * @param branchesDirectory    the name of the branches directory(e.g. "branches", "tags", ...) or a empty string
	 * @param pathSuffix           the path (relative to the repository root) of the repository currently
	 *                             analyzed(whole repository, only subdirs)
	 * @param revision             the SCM revision which will be mapped to a {@link CommitDescriptor}
	 * @param defaultBranchName    the name of the default branch which should be used when no branch analysis is done
	 */
	public static CommitDescriptor determineCommitFromRevision(ExternalAccount credentials,
															   boolean enableBranchAnalysis,
															   String branchesDirectory, String pathSuffix,
															   String revision,
															   String defaultBranchName)
			throws SVNException {
		SVNClientManager clientManager =
				SVNClientManager.newInstance(new DefaultSVNOptions(), credentials.username, credentials.password);
		SVNURL svnUrl = SVNURL.parseURIEncoded(UniformPathUtils.concatenate(credentials.uri, pathSuffix));
		SVNRevision svnRevision = SVNRevision.create(Long.parseLong(revision));

		AtomicLong timestamp = new AtomicLong();
		List<String> changedPaths = new ArrayList<>();
		// Only the single given revision is logged, with changed paths enabled, so that the
		// branches touched by this commit can be counted.
		clientManager.getLogClient().doLog(svnUrl, new String[]{""}, svnRevision, svnRevision, svnRevision, false, true,
				1, logEntry -> {
					changedPaths.addAll(logEntry.getChangedPaths().keySet());
					timestamp.set(logEntry.getDate().getTime());
				});

		if (!enableBranchAnalysis) {
			return new CommitDescriptor(defaultBranchName, timestamp.get());
		} else {
			CounterSet<String> branchNames = collectAffectedBranchNames(branchesDirectory, pathSuffix, changedPaths);
			// This is the branch with the most changed paths. If no paths changed, the counter set
			// is empty and this call fails.
			String primaryBranchName = branchNames.getKeysByValueDescending().getFirst();
			// On a tie with the default branch, the default branch is chosen. If the default
			// branch has no hits, both values are 0 only when the leader also has 0.
			if (branchNames.getValue(defaultBranchName) == branchNames.getValue(primaryBranchName)) {
				// Prefer the default branch if multiple branches have identical hit counts
				primaryBranchName = defaultBranchName;
			}
			if (branchNames.getKeys().size() > 1) {
				LOGGER.warn(
						"SVN revision {} affected multiple branches: [{}]. Assuming that this targets branch '{}' "
								+ "with {} affected path(s).",
						revision,
						StringUtils.concat(branchNames.getKeys(), ", "),
						primaryBranchName,
						branchNames.getValue(primaryBranchName));
			}
			return new CommitDescriptor(primaryBranchName, timestamp.get());
		}
	}

	private static @NonNull CounterSet<String> collectAffectedBranchNames(String branchesDirectory,
																		  String pathSuffix, List<String> changedPaths) {
		CounterSet<String> branchNames = new CounterSet<>();
		// pathSuffix is wrapped in separators, for example "a/b" becomes "/a/b/", so it strips
		// cleanly from changed paths that start with a slash.
		String normalizedPathSuffix =
				StringUtils.ensureStartsWith(StringUtils.ensureEndsWith(pathSuffix, UniformPathUtils.SEPARATOR),
						UniformPathUtils.SEPARATOR);
		for (String changedPath : changedPaths) {
			changedPath = StringUtils.ensureStartsWith(changedPath, UniformPathUtils.SEPARATOR);
			changedPath = StringUtils.stripPrefix(changedPath, normalizedPathSuffix);
			// Changes under tags/ are ignored unless the tags directory is the branches directory
			// being analyzed.
			if (changedPath.startsWith("tags/") && !branchesDirectory.equals("tags")) {
				continue;
			}

			String branchName = StringUtils.stripPrefix(changedPath, branchesDirectory + UniformPathUtils.SEPARATOR);
			// Counts one hit per changed path for its first segment. A path outside
			// branchesDirectory, such as trunk, therefore counts under its own top-level name.
			branchNames.inc(StringUtils.getFirstPart(branchName, UniformPathUtils.SEPARATOR));
		}
		return branchNames;
	}

	/** Constructs a branch uri based on the repositoryName and branchFileName */
	public static String createBranchUri(String repositoryUri, String branchesDir, String branchName) {
		// Since branches mostly just have the name and the path to it as identifier,
		// it's enough to simply use the name as a id. However, for the trunk branch,
		// we should stick to something more defined, which is the trunk dir
		// (defaults to "trunk") or an empty string if the repository url itself is a
		// trunk repository
		if (!branchName.equals(TRUNK_DIR_NAME)) {
			return UniformPathUtils.concatenate(branchesDir, branchName);
		}
		// A repository URL that already ends in trunk maps the trunk branch to the empty path.
		if (TRUNK_DIR_PATTERN.matcher(repositoryUri).matches()) {
			return "";
		}
		return TRUNK_DIR_NAME;
	}

	private SVNUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Thrown when a single file's content exceeds the limit of a {@link LimitedByteArrayOutputStream} while being read
	 * into memory. This is a runtime exception as it has to pass through the {@link SVNRepository} file retrieval
	 * call and is caught inside {@link #getBinaryContent(String, long, SVNRepository, int)}.
	 */
	private static final class FileTooLargeException extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * A {@link ByteArrayOutputStream} that enforces an upper bound on the number of bytes it is willing to buffer.
	 * Throws {@link FileTooLargeException} if that bound would be exceeded.
	 */
	private static final class LimitedByteArrayOutputStream extends ByteArrayOutputStream {

		private final int limit;

		private LimitedByteArrayOutputStream(int limit) {
			this.limit = limit;
		}

		@Override
		public synchronized void write(int b) {
			ensureWithinLimit(1);
			super.write(b);
		}

		@Override
		public void write(byte[] b, int off, int len) {
			ensureWithinLimit(len);
			super.write(b, off, len);
		}

		private void ensureWithinLimit(int additional) {
			// The widening to long keeps count + additional from overflowing int near the limit.
			if ((long) this.count + additional > this.limit) {
				throw new FileTooLargeException();
			}
		}
	}
}
