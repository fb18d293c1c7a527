package com.melnevo.core.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Helper which watches a configured file. If the file does not exist / cannot be accessed, or if the file changes,
 * informs the configured action.
 * <p>
 * Checking whether the file changed is effected by checking the last-modified timestamp of the file and the content
 * hash of its contents. All actual changes are duplicate-eliminated.
 */
public class FileWatcher implements AutoCloseable {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final Duration DEFAULT_CHECK_INTERVAL = Duration.ofSeconds(10);

	private static final Duration DEFAULT_FULL_CHECK_INTERVAL = Duration.ofMinutes(1);

	/**
	 * The path to watch.
	 */
	private final Path path;

	/**
	 * Action to be ran in case the file changes.
	 */
	private final Consumer<String> changeAction;

	/**
	 * Last modification time of the file.
	 */
	private @Nullable FileTime lastModificationTime;

	/**
	 * Last content hash of the file.
	 */
	private @Nullable Long lastContentHash;

	/**
	 * A daemon timer thread, so an unclosed watcher does not keep the JVM alive.
	 */
	private final Timer timer = new Timer(getClass().getSimpleName(), true);

	/**
	 * Creates a new file watcher to watch the given path that will execute the passed action as soon as the file
	 * changes. The action may be run on a separate thread.
	 */
	public FileWatcher(Path path, Consumer<String> changeAction) {
		this(path, changeAction, DEFAULT_CHECK_INTERVAL, DEFAULT_FULL_CHECK_INTERVAL);
	}

	/**
	 * Creates a new file watcher to watch the given path that will execute the passed action as soon as the file
	 * changes. The action may be run on a separate thread.
	 */
	public FileWatcher(Path path, Consumer<String> changeAction, Duration checkInterval, Duration fullCheckInterval) {
		this.path = path;
		this.changeAction = changeAction;
		// The first check runs at once, so the initial content is reported right after
		// construction if the file is readable.
		this.timer.schedule(new TimerTask() {
			@Override
			public void run() {
				checkForModification(false);
			}
		}, 0, checkInterval.toMillis());
		// The periodic full check rereads the content even when the timestamp did not advance,
		// catching changes that keep or move back the modification time.
		this.timer.schedule(new TimerTask() {
			@Override
			public void run() {
				checkForModification(true);
			}
		}, fullCheckInterval.toMillis(), fullCheckInterval.toMillis());

	}

	/**
	 * Will be called periodically to check whether the file got updated or deleted.
	 */
	private synchronized void checkForModification(boolean checkContent) {
		// A missing or unreadable file is reported as null only once, and only if content was
		// reported before; resetting both fields makes a reappearing file be reported again.
		if (!Files.isRegularFile(path) || !Files.isReadable(path)) {
			// file does not exist or is not readable
			if (lastContentHash != null) {
				changeAction.accept(null);
			}
			lastContentHash = null;
			lastModificationTime = null;
			return;
		}

		try {
			FileTime modificationTime = Files.getLastModifiedTime(path);
			// A cheap check rereads the file only when the timestamp moved forward or no timestamp
			// is known yet.
			if (checkContent
					|| lastModificationTime == null || modificationTime.toInstant().isAfter(
					lastModificationTime.toInstant())) {
				String content = Files.readString(path);
				long contentHash = XXHashUtils.xxhash64(content);

				// update these even if the content hash is the same. This means, if the file was touched, then we now
				// ignore modifications up until the touch timestamp.
				lastModificationTime = modificationTime;

				// The action runs only when the hash differs from the last reported one, so
				// touched but unchanged files cause no call.
				if (lastContentHash == null || contentHash != lastContentHash) {
					lastContentHash = contentHash;
					changeAction.accept(content);
				}

			}
		} catch (IOException e) {
			// Read errors are only logged; the stored state stays as it was and the next run
			// retries.
			LOGGER.error("Failed to access " + path + ": " + e.getMessage());
		}
	}

	@Override
	public void close() {
		// Cancels both scheduled checks; a check already running may still finish.
		timer.cancel();
	}
}
