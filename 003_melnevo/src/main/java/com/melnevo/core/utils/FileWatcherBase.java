package com.melnevo.core.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.Nullable;

/**
 * Abstract base class for watching a file for changes. Subclasses handle the actual change notification.
 *
 * <p>The change check is made every {@code checkInterval} by inspecting {@code lastModified}. To detect situations
 * such as the file being touched but not actually changed, we do a full comparison of the content every
 * {@code fullCheckInterval}.
 */
public abstract class FileWatcherBase implements AutoCloseable {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final Duration DEFAULT_CHECK_INTERVAL = Duration.ofSeconds(10);
	private static final Duration DEFAULT_FULL_CHECK_INTERVAL = Duration.ofMinutes(1);

	private final Path path;

	private final Duration checkInterval;
	private final Duration fullCheckInterval;
	private final Timer timer;

	/** Last modification time. May not always be set. */
	private @Nullable FileTime lastModificationTime;
	/** Last content hash, see {@link XXHashUtils}. May not always be set. */
	private @Nullable Long lastContentHash;
	/** Whether the file watcher is closed. */
	private volatile boolean closed;

	protected FileWatcherBase(Path path, Duration checkInterval, Duration fullCheckInterval) {
		this.path = path;
		this.checkInterval = checkInterval;
		this.fullCheckInterval = fullCheckInterval;
		// Daemon timer named after the subclass and absolute path, so it does not keep the JVM
		// alive and its thread is identifiable in dumps.
		timer = new Timer(getClass().getSimpleName() + "-" + path.toAbsolutePath(), true);
	}

	void startWatching() {
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				checkForModification(false);
			}
		}, 0, checkInterval.toMillis());
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				checkForModification(true);
			}
		}, fullCheckInterval.toMillis(), fullCheckInterval.toMillis());
	}

	/**
	 * Called when the file has been created or its content changed. Whenever the file no longer exists,
	 * {@link #handleDisappearance()} is called instead.
	 *
	 * @param content safe until this method returns, will be zeroed afterwards.
	 */
	protected abstract void handleChange(byte[] content) throws IOException;

	/**
	 * Called when the file disappears.
	 */
	protected abstract void handleDisappearance();

	/**
	 * Synchronized because both timer tasks and checkNow may call it; each check sees and updates
	 * the cached time and hash atomically.
	 */
	private synchronized void checkForModification(boolean checkContent) {
		if (closed) {
			return;
		}
		if (!Files.isRegularFile(path) || !Files.isReadable(path)) {
			// Disappearance is reported only if content was seen before, so a file that never
			// existed, or two missing checks in a row, trigger nothing.
			if (lastContentHash != null) {
				handleDisappearance();
			}
			lastContentHash = null;
			lastModificationTime = null;
			return;
		}
		try {
			FileTime modificationTime = Files.getLastModifiedTime(path);
			// A full check skips the timestamp test and always rereads, catching rewrites that
			// kept the same or an older mtime.
			if (!checkContent
					&& lastModificationTime != null) {
				// Use isAfter as some file systems don't do sub-second resolution. Some might even
				// keep the mtime the same on rewrite.
				if (!modificationTime.toInstant().isAfter(lastModificationTime.toInstant())) {
					return;
				}
			}
			byte[] content = Files.readAllBytes(path);
			try {
				long contentHash = XXHashUtils.xxhash64(content);
				// The time is recorded before the hash comparison, so a touched but unchanged file
				// is not reread on every cheap check.
				this.lastModificationTime = modificationTime;
				if (lastContentHash != null && contentHash == lastContentHash) {
					// Content not modified, e.g. only the modification time changed.
					return;
				}
				// The hash is stored before the callback, so a throwing callback is not retried
				// for the same content; the error is only logged.
				this.lastContentHash = contentHash;
				handleChange(content);
			} finally {
				// Zeroed in finally, even when hashing or the callback throws, as the handleChange
				// contract promises.
				Arrays.fill(content, (byte) 0);
			}
		} catch (Throwable e) {
			LOGGER.error("Failed to access {}", path, e);
		}
	}

	/**
	 * Immediately perform a check, do not wait for timer.
	 */
	@TestOnly
	public void checkNow() {
		checkForModification(true);
	}

	/**
	 * Whether this file watcher is closed. No further changes will be notified then.
	 */
	@TestOnly
	public boolean isClosed() {
		return closed;
	}

	@Override
	public void close() {
		// Set before cancelling the timer, so a task that is already running returns at its next
		// closed check.
		closed = true;
		timer.cancel();
	}

	/** Base builder for {@link FileWatcherBase}. */
	public static abstract class BuilderBase<SELF extends BuilderBase<SELF, T>, T extends FileWatcherBase> {

		private final Path path;
		private Duration checkInterval = DEFAULT_CHECK_INTERVAL;
		private Duration fullCheckInterval = DEFAULT_FULL_CHECK_INTERVAL;

		protected BuilderBase(Path path) {
			this.path = path;
		}

		/** Sets the check interval. Default to 10 seconds. */
		public SELF checkInterval(Duration checkInterval) {
			this.checkInterval = checkInterval;
			return self();
		}

		/** Sets the full comparison check interval. Default is once per minute. */
		public SELF fullCheckInterval(Duration fullCheckInterval) {
			this.fullCheckInterval = fullCheckInterval;
			return self();
		}

		/** Returns {@code this}. */
		protected abstract SELF self();

		/** Creates the file watcher, called as part of {@link #build()} before watching starts. */
		protected abstract T create(Path path, Duration checkInterval, Duration fullCheckInterval);

		/**
		 * Builds the file watcher.
		 */
		public final T build() {
			T watcher = create(path, checkInterval, fullCheckInterval);
			// Watching starts only after the subclass constructor has finished, so the timer never
			// calls into a half-built watcher.
			watcher.startWatching();
			return watcher;
		}
	}
}
