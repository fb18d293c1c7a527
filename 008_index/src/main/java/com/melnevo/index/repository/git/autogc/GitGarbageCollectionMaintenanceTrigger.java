/*
 * Runs scheduled Git garbage collection for repositories queued in PendingGarbageCollectionIndex.
 * execute checks the server option, takes all pending paths and handles them one at a time until
 * the trigger is canceled or the global timeout passes, putting the unhandled rest back into the
 * index. For each repository it takes the write lock, deletes leftover temporary pack files and
 * runs native "git gc", turning to JGit's GC when the native run times out, exits with an error or
 * throws IOException, unless the fallback is disabled. The JGit run is bounded by a progress
 * monitor that reports cancellation when the trigger is canceled or the JGit timeout passes.
 */
package com.melnevo.index.repository.git.autogc;

import com.melnevo.core.analysis.trigger.OptionScheduledTriggerBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerCost;
import com.melnevo.index.repository.git.GitUtils;
import com.melnevo.index.repository.git.GitWriteLockManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.eclipse.jgit.internal.storage.file.GC;
import org.eclipse.jgit.lib.ProgressMonitor;
import org.eclipse.jgit.lib.Repository;

/**
 * Schedule trigger that runs the Git repository cleanup.
 */
public class GitGarbageCollectionMaintenanceTrigger extends OptionScheduledTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Expiration age for unreferenced objects and packs pruned by the JGit
	 * garbage collection.
	 */
	private static final Duration GARBAGE_COLLECTION_FILE_EXPIRATION = Duration.ofDays(1);

	@Override
	public void execute() throws Exception {
		// Returning here happens before popPendingGCs, so queued paths stay in the index for a
		// later run.
		if (!GitAutoGCOption.isEnabled(indexLayer.openGlobalStorageSystem())) {
			LOGGER.info("Skipping Git auto GC because the server option is disabled.");
			return;
		}

		GitAutoGCOption option = getTriggeringOption(GitAutoGCOption.class);
		Instant startTime = Instant.now();
		// The global timeout is checked only between repositories, so a run can overrun it by as
		// much as one repository's native and JGit gc.
		Duration globalTimeout = Duration.ofMinutes(option.globalMaintenanceTriggerTimeoutMinutes);

		PendingGarbageCollectionIndex pendingGarbageCollections = indexLayer
				.openGlobalIndex(PendingGarbageCollectionIndex.class);
		// Paths taken here are no longer queued, so every early exit below requeues the ones not
		// yet handled.
		List<String> pendingRepositoryPaths = pendingGarbageCollections.popPendingGCs();
		for (int i = 0; i < pendingRepositoryPaths.size(); i++) {
			String repositoryPath = pendingRepositoryPaths.get(i);
			if (isCanceled()) {
				// Index i is the first repository not yet handled, so it is requeued along with
				// everything after it.
				requeueRemaining(pendingGarbageCollections, pendingRepositoryPaths, i);
				return;
			}

			Duration elapsed = Duration.between(startTime, Instant.now());
			// Example: with a 60 minute timeout and 5 paths, if 61 minutes have passed at i = 3,
			// paths 3 and 4 are requeued and the log reports 2 remaining.
			if (elapsed.compareTo(globalTimeout) >= 0) {
				LOGGER.warn(
					"Global maintenance trigger timeout of {} minutes exceeded. Re-queuing the {} remaining repositories for the next run.",
					option.globalMaintenanceTriggerTimeoutMinutes,
					pendingRepositoryPaths.size() - i);
				requeueRemaining(pendingGarbageCollections, pendingRepositoryPaths, i);
				return;
			}

			try (Git git = Git.open(new File(repositoryPath))) {
				runGC(git.getRepository(), repositoryPath, option);
			} catch (RepositoryNotFoundException e) {
				LOGGER.warn("Cancelling garbage collection because repository was not found at \"{}\". It may have been deleted in the meantime.",
						repositoryPath, e);
			} catch (Exception e) {
				LOGGER.warn("Garbage collection failed for repository '{}'. Re-queuing for next run.", repositoryPath, e);
				pendingGarbageCollections.requestGC(repositoryPath);
			}
		}
	}

	private static void requeueRemaining(PendingGarbageCollectionIndex pendingGarbageCollections,
										 List<String> repositoryPaths, int startIndex) throws StorageException {
		// The sublist runs from startIndex through the last element, so requeuing starts with the
		// repository at startIndex.
		for (String repositoryPath : repositoryPaths.subList(startIndex, repositoryPaths.size())) {
			pendingGarbageCollections.requestGC(repositoryPath);
		}
	}

	private void runGC(Repository repository, String repositoryPath, GitAutoGCOption option)
			throws IOException, ParseException, RepositoryException, GitAPIException {
		try (GitWriteLockManager.GitDirectoryLock ignored = GitWriteLockManager
				.lockGitRepositoryForWriting(repository)) {
			// Cleanup failures are only logged inside the helpers, so they never stop the gc that
			// follows.
			deleteStaleTemporaryPackFiles(repository);

			LOGGER.info("Running Git garbage collector on '{}'.", repositoryPath);
			ProcessUtils.ExecutionResult result = GitUtils.runNativeGitCommand(repository, repositoryPath,
					Duration.ofMinutes(option.nativeGitGcTimeoutMinutes), "gc");

			// When another gc is running, neither native nor JGit gc runs and the path is not
			// requeued.
			if (terminatedBecauseGCAlreadyRunning(result)) {
				LOGGER.debug(
						"Skipping running native git gc for '{}', because gc is already running (process exit code: {})\n\nError output:\n{}",
						repositoryPath, result.getReturnCode(), result.getStderr());
				return;
			}

			// Exit code 0 means native gc succeeded; a timeout, interruption or any other nonzero
			// exit leads to the JGit fallback.
			if (result.terminatedByTimeoutOrInterruption() || result.getReturnCode() != 0) {
				runJGitGC(repository, repositoryPath, option);
			}
		} catch (IOException e) {
			// An IOException from the native gc step also leads to the JGit fallback.
			LOGGER.warn("Problem executing native GC on '{}', attempting JGit fallback.", repositoryPath, e);
			runJGitGC(repository, repositoryPath, option);
		}
	}

	/**
	 * Deletes leftover temporary pack files ("tmp_pack_*" and "tmp_idx_*") in the
	 * repository's pack folder, which a previous garbage collection left behind
	 * when it was killed.
	 * <p>
	 * This must be called while holding the repository's write lock.
	 */
	private static void deleteStaleTemporaryPackFiles(Repository repository) {
		// The pack folder is resolved as objects/pack under the repository's Git directory.
		for (Path temporaryPackFilePath : getTemporaryPackFilePaths(
				repository.getDirectory().toPath().resolve("objects").resolve("pack"))) {
			deleteTemporaryPackFile(temporaryPackFilePath);
		}
	}

	private static List<Path> getTemporaryPackFilePaths(Path packDirectory) {
		// The Files.list stream holds an open directory handle, so it is closed here after toList
		// has collected the matches.
		try (Stream<Path> packDirectoryEntries = Files.list(packDirectory)) {
			return packDirectoryEntries.filter(GitGarbageCollectionMaintenanceTrigger::isTemporaryPackFile).toList();
		} catch (NoSuchFileException e) {
			// The repository has no pack folder
			return Collections.emptyList();
		} catch (IOException e) {
			LOGGER.debug("Could not list '{}' to clean up leftover temporary git pack files.", packDirectory, e);
			// Any listing error yields an empty list, so cleanup never stops garbage collection; a
			// missing pack folder is not even logged.
			return Collections.emptyList();
		}
	}

	private static boolean isTemporaryPackFile(Path file) {
		String fileName = file.getFileName().toString();
		// Only the prefix is checked; "tmp_pack_x" matches while "pack-x.pack" does not.
		return fileName.startsWith("tmp_pack_") || fileName.startsWith("tmp_idx_");
	}

	private static void deleteTemporaryPackFile(Path temporaryPackFilePath) {
		try {
			// The size is read before deletion, for the log message; a file that vanishes in
			// between is silently skipped.
			long sizeInBytes = Files.size(temporaryPackFilePath);
			Files.delete(temporaryPackFilePath);
			LOGGER.debug(
					"Deleted leftover temporary git pack file '{}' ({} bytes), which a previous garbage collection left behind when it was killed.",
					temporaryPackFilePath, sizeInBytes);
		} catch (NoSuchFileException e) {
			// The file is already gone, nothing to do
		} catch (IOException e) {
			LOGGER.warn("Could not delete leftover temporary git pack file '{}'. Manual cleanup may be required.",
					temporaryPackFilePath, e);
		}
	}

	private void runJGitGC(Repository repository, String repositoryPath, GitAutoGCOption option)
			throws IOException, ParseException, GitAPIException {

		// With the fallback disabled the IOException reaches execute's general handler, so the
		// repository is requeued for the next run.
		if (!option.enableJGitFallback) {
			LOGGER.fatal(
					"Native git gc failed for repository '{}' and JGit fallback is disabled. No garbage collection will be performed. This may lead to performance degradation over time.",
					repositoryPath);
			throw new IOException(
					"Native git gc failed and JGit fallback is disabled for repository: " + repositoryPath);
		}

		LOGGER.warn("Problem executing native GC on '{}', falling back to JGit GC. Might be much slower.",
				repositoryPath);
		// JGit's GC class needs a file-based repository, so a repository of any other type fails
		// this cast.
		GC gc = new GC(CCSMAssert.checkedCast(repository, FileRepository.class));
		// With now at 12:00 on some day, unreferenced objects and packs older than 12:00 on the
		// previous day become eligible for pruning.
		Instant expirationInstant = Instant.now().minus(GARBAGE_COLLECTION_FILE_EXPIRATION);
		gc.setPackExpire(expirationInstant);
		gc.setExpire(expirationInstant);
		// The JGit timeout starts now, independent of the global run timeout; passing this trigger
		// as the cancelable lets trigger cancellation stop JGit as well.
		gc.setProgressMonitor(new TimeoutAwareProgressMonitor(
				this, Instant.now(), Duration.ofMinutes(option.jGitGcTimeoutMinutes), repositoryPath));
		gc.gc();
		LOGGER.info("JGit garbage collection completed successfully for repository '{}'.", repositoryPath);
	}

	/**
	 * Exit code 128 alone is not enough; the stderr text must match as well.
	 */
	private static boolean terminatedBecauseGCAlreadyRunning(ProcessUtils.ExecutionResult result) {
		// Native git exits with code 128 and reports this on stderr if another gc is running.
		return result.getReturnCode() == 128 && result.getStderr().contains("gc is already running");
	}

	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.EXPENSIVE;
	}

	/**
	 * Progress monitor that cancels the JGit garbage collection when the trigger
	 * is canceled or the timeout is exceeded.
	 */
	private static class TimeoutAwareProgressMonitor implements ProgressMonitor {

		private final ICancelable cancelable;

		private final Instant startTime;

		private final Duration timeout;

		private final String repositoryPath;

		/**
		 * isCancelled is polled repeatedly, so this flag keeps the timeout error to one log entry
		 * per gc.
		 */
		private boolean timeoutLogged;

		private TimeoutAwareProgressMonitor(ICancelable cancelable, Instant startTime, Duration timeout,
											String repositoryPath) {
			this.cancelable = cancelable;
			this.startTime = startTime;
			this.timeout = timeout;
			this.repositoryPath = repositoryPath;
		}

		/**
		 * Progress callbacks do nothing; only isCancelled affects the gc.
		 */
		@Override
		public void start(int totalTasks) {
		}

		@Override
		public void beginTask(String title, int totalWork) {
		}

		@Override
		public void update(int completed) {
		}

		@Override
		public void endTask() {
		}

		@Override
		public boolean isCancelled() {
			// Trigger cancellation is checked first, so a canceled run stops without logging a
			// timeout.
			if (cancelable.isCanceled()) {
				return true;
			}

			// The comparison is inclusive: with a 30 minute timeout started at 10:00, the gc
			// counts as timed out from exactly 10:30.
			boolean timedOut = Duration.between(startTime, Instant.now()).compareTo(timeout) >= 0;
			if (timedOut && !timeoutLogged) {
				LOGGER.error("Aborting JGit garbage collection for repository '{}' because it exceeded the timeout of {} minutes.", repositoryPath, timeout.toMinutes());
				timeoutLogged = true;

			}

			return timedOut;
		}

		@Override
		public void showDuration(boolean enabled) {
		}
	}
}
