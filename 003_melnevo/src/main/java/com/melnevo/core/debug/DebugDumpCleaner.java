package com.melnevo.core.debug;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Removes debug dumps that are older than a given maximum age. Each direct child directory of the dump root is a
 * project directory whose entries are the individual dumps; other entries of the dump root are ignored. The age check
 * is based on the last modification time of each dump.
 */
public class DebugDumpCleaner {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Prefix used when a dump directory is renamed before it is deleted. A failure in the middle of the deletion can
	 * leave such a directory behind; it is recognized by this prefix and removed by the next cleanup run.
	 */
	private static final String DELETION_MARKER_PREFIX = ".deleting-";

	private final Instant oldestAllowedModificationTime;

	/**
	 * @param maxAge maximum age of a dump; older ones are removed by {@link #cleanup(Path, ICancelable)}
	 * @param now the current instant, used to determine the oldest allowed modification time
	 */
	public DebugDumpCleaner(Duration maxAge, Instant now) {
		// For example, a max age of 30 days at noon on day 31 keeps only dumps modified after noon
		// on day 1; the cutoff is fixed at construction, so a long run does not drift.
		this.oldestAllowedModificationTime = now.minus(maxAge);
	}

	/**
	 * Removes all dumps under {@code dumpRoot} that are older than the configured maximum age. Returns early if the
	 * cancelable is canceled; re-run the cleanup afterwards to complete it.
	 */
	public void cleanup(Path dumpRoot, ICancelable cancelable) throws IOException {
		if (!Files.isDirectory(dumpRoot)) {
			// Debug dumps are disabled or have never been written.
			return;
		}

		int deletedCount = 0;
		for (Path entry : listChildren(dumpRoot)) {
			// Cancellation is checked per project directory and again per dump, so a canceled run
			// stops after at most one more deletion.
			if (cancelable.isCanceled()) {
				break;
			}
			// Only directories are project directories; plain files in the dump root are neither
			// inspected nor deleted.
			if (!Files.isDirectory(entry)) {
				continue;
			}
			deletedCount += cleanupProjectDirectory(entry, cancelable);
		}
		// Checked again because the loop can end either by cancellation or by running out of
		// entries.
		if (cancelable.isCanceled()) {
			LOGGER.info("Debug dump cleanup was canceled after deleting {} outdated dump(s) from {}.",
					deletedCount, dumpRoot);
		} else if (deletedCount > 0) {
			LOGGER.info("Deleted {} outdated debug dump(s) from {}.", deletedCount, dumpRoot);
		}
	}

	/**
	 * Removes the outdated dumps inside a single project directory and returns how many were deleted.
	 */
	private int cleanupProjectDirectory(Path projectDirectory, ICancelable cancelable) {
		List<Path> entries;
		try {
			entries = listChildren(projectDirectory);
		} catch (IOException e) {
			// A single unreadable project directory counts as zero deletions and does not stop the
			// other projects from being cleaned.
			LOGGER.error("Failed to list debug dumps in {}: {}", projectDirectory, e.getMessage(), e);
			return 0;
		}

		int deletedCount = 0;
		for (Path entry : entries) {
			if (cancelable.isCanceled()) {
				break;
			}
			try {
				// Leftover markers are removed regardless of age and are not counted, since they
				// were already counted when first renamed.
				if (isLeftoverDeletionMarker(entry)) {
					FileSystemUtils.deleteRecursively(entry);
				} else if (isOutdated(entry)) {
					deleteDump(entry);
					deletedCount++;
				}
			} catch (IOException e) {
				// Log and continue so that a single broken dump does not abort the rest of the cleanup.
				LOGGER.error("Failed to delete outdated debug dump {}: {}", entry, e.getMessage(), e);
			}
		}
		return deletedCount;
	}

	/**
	 * Deletes a dump. A dump directory is first renamed with the deletion marker prefix, so that a partially deleted
	 * directory is recognized and removed by the next cleanup run.
	 */
	private static void deleteDump(Path dump) throws IOException {
		if (!Files.isDirectory(dump)) {
			// Plain dump files are deleted directly.
			Files.delete(dump);
			return;
		}
		// The renamed directory stays in the same parent so the next run's listing of that project
		// directory finds it by its prefix.
		Path markedForDeletion = dump.resolveSibling(DELETION_MARKER_PREFIX + dump.getFileName());
		// The rename happens before the recursive delete, so an interrupted delete never leaves a
		// partial dump under its original name.
		Files.move(dump, markedForDeletion);
		FileSystemUtils.deleteRecursively(markedForDeletion);
	}

	private static boolean isLeftoverDeletionMarker(Path entry) {
		return entry.getFileName().toString().startsWith(DELETION_MARKER_PREFIX);
	}

	private boolean isOutdated(Path dump) throws IOException {
		// The timestamp of a directory is the directory's own, which the file system may not
		// update when files deep inside it change.
		Instant lastModified = Files.getLastModifiedTime(dump).toInstant();
		return lastModified.isBefore(oldestAllowedModificationTime);
	}

	private static List<Path> listChildren(Path directory) throws IOException {
		try (Stream<Path> entries = Files.list(directory)) {
			// The stream is closed before returning so the directory handle is released; the
			// returned list is a snapshot taken before any deletion.
			return entries.toList();
		}
	}
}
