package com.melnevo.index.repository.git;

import com.melnevo.core.shutdown.ShutdownLock;
import com.melnevo.core.shutdown.ShutdownManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.concurrent.ThreadUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.eclipse.jgit.lib.Repository;

/**
 * <p>
 * Some git operations should not be running concurrently, such as commits. These operations need a lock on the
 * ".git" dir.
 * </p>
 * <p>
 * Use {@link #lockGitRepositoryForWriting} or {@link #lockGitDirectoryForWriting} to obtain locks as needed. The
 * commands used explicitly should obtain this lock.
 * </p>
 */
public class GitWriteLockManager {

	private static final String INDEX_LOCK_FILE_NAME = "index.lock";
	private static final Duration MAX_LOCK_FILE_WAIT_TIME = Duration.ofMinutes(15);
	private static final Map<Path, GitDirectoryLock> EXISTING_LOCKS = Collections.synchronizedMap(new HashMap<>());

	/**
	 * Locks the given repository's Git metadata directory for writing. This must be called in a try-with-resources
	 * statement and should wrap all Git commands which must not run concurrently with other Git commands (on the same
	 * Git metadata directory). It will also wait until no running external native git commands are detected, based on
	 * whether Git's index.lock file exists. The locked section should be kept as small as possible to reduce the number
	 * of commands blocked.
	 */
	public static GitDirectoryLock lockGitRepositoryForWriting(Repository repository) throws RepositoryException {
		return lockGitDirectoryForWriting(repository.getDirectory().toPath());
	}

	/**
	 * Locks the given Git directory for writing. This must be called in a try-with-resources statement and should wrap
	 * all Git commands which must not run concurrently with other Git commands (on the same Git metadata directory). It
	 * will also wait until no running external native git commands are detected, based on whether Git's index.lock file
	 * exists. The locked section should be kept as small as possible to reduce the number of commands blocked.
	 *
	 * @param gitMetadataDirectory
	 *            the .git directory of the Git repository, which may be the file system location of a bare repository.
	 */
	public static GitDirectoryLock lockGitDirectoryForWriting(Path gitMetadataDirectory) throws RepositoryException {
		// One lock object per path for the lifetime of the process; different spellings of the
		// same directory get different locks.
		GitDirectoryLock lock = EXISTING_LOCKS.computeIfAbsent(gitMetadataDirectory, x -> new GitDirectoryLock());
		lock.lock();
		Path lockFile = gitMetadataDirectory.resolve(INDEX_LOCK_FILE_NAME);
		Instant timeout = DateTimeUtils.now().plus(MAX_LOCK_FILE_WAIT_TIME);
		// Waits while an external git process holds index.lock, for at most 15 minutes, and stops
		// early once shutdown starts; after the timeout the lock is taken anyway.
		while (Files.exists(lockFile) && DateTimeUtils.now().isBefore(timeout)
				&& !ShutdownManager.getInstance().isShutdownStarted()) {
			ThreadUtils.sleep(10);
		}
		// Entered only after the in-process lock is held, so the reentrant count is read and
		// changed by the owning thread alone.
		lock.beginNoShutdownRegion();
		return lock;
	}

	/** Represents a lock on a Git repository directory for writing purposes. */
	public static final class GitDirectoryLock implements AutoCloseable {

		/**
		 * Delegate for the actual locking, as {@link ReentrantLock} is locked reentrantly when a thread tries to
		 * acquire it multiple times.
		 */
		private final Lock delegate = new ReentrantLock();

		/**
		 * Melnevo blocks until all no-shutdown regions have been exited. To make locking reentrant, we need to track
		 * which of this lock's {@link #lock()}s opened this no-shutdown region and which closed it.
		 */
		private final ShutdownLock shutdownLock = ShutdownManager.getInstance().obtainShutdownLock();

		/** Track the number of locks to avoid double shutdown locking by one thread. */
		private int reentrantLockCount;

		private void lock() {
			delegate.lock();
		}

		private void beginNoShutdownRegion() throws RepositoryException {
			// Only the outermost acquisition by a thread enters the no-shutdown region, so nested
			// locks do not enter it twice.
			if (reentrantLockCount == 0) {
				boolean couldEnterNoShutdownRegion = shutdownLock.enterNoShutdownRegion();
				if (!couldEnterNoShutdownRegion) {
					/*
					 * Would only fail if shutdown was already started. Then it's safe to release the lock so shutdown
					 * can take place. If we hold the lock, the shutdown hook for cancelling command does not happen as
					 * it will be blocked.
					 */
					delegate.unlock();
					throw new RepositoryException("Melnevo is already shutting down");
				}
			}
			reentrantLockCount++;
		}

		/** Release the lock again, see {@link ReentrantLock#unlock} */
		public void unlock() {
			reentrantLockCount--;
			// The region is exited only when the outermost holder releases, balancing the single
			// enter in beginNoShutdownRegion.
			if (reentrantLockCount == 0) {
				shutdownLock.exitNoShutdownRegion();
			}
			delegate.unlock();
		}

		@Override
		public void close() {
			unlock();
		}
	}
}
