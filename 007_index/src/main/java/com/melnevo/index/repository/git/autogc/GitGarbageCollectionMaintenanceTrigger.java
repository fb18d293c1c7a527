/*
 * Runs as an expensive scheduled job that garbage collects the Git repositories queued in
 * PendingGarbageCollectionIndex, but only while GitAutoGCOption is enabled. execute takes every
 * queued path at once and handles them one by one, re-queuing paths skipped on cancellation or
 * that failed, so later runs retry them. Each repository first gets native git gc under its write
 * lock, with JGit's GC as fallback when the native run fails or times out.
 */
package com.melnevo.index.repository.git.autogc;

import com.melnevo.core.analysis.trigger.OptionScheduledTriggerBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerCost;
import com.melnevo.index.repository.git.GitUtils;
import com.melnevo.index.repository.git.GitWriteLockManager;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.eclipse.jgit.internal.storage.file.GC;
import org.eclipse.jgit.lib.Repository;

public class GitGarbageCollectionMaintenanceTrigger extends OptionScheduledTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Time after which files can be deleted after being freed for deletion.
	 */
	private final static Duration GARBAGE_COLLECTION_FILE_EXPIRATION = Duration.ofDays(1L);

	@Override
	public void execute() throws Exception {
		GlobalStorageSystem storageSystem = indexLayer.openGlobalStorageSystem();
		// Checked before popping, so a disabled option leaves the queue untouched.
		if (!GitAutoGCOption.isEnabled(storageSystem)) {
			LOGGER.info("Skipping Git auto GC because the server option is disabled.");
			return;
		}
		PendingGarbageCollectionIndex pendingGCIndex =
				indexLayer.openGlobalIndex(PendingGarbageCollectionIndex.class);
		// Popping empties the queue, so any path not re-requested below is dropped.
		List<String> pendingGCs = pendingGCIndex.popPendingGCs();

		for (String repositoryPath : pendingGCs) {
			// The loop keeps going after cancellation so every remaining popped path is put back.
			if (isCanceled()) {
				// re-request an already popped gc since we will cancel
				pendingGCIndex.requestGC(repositoryPath);
				continue;
			}

			try (Git git = Git.open(new File(repositoryPath))) {
				runGC(git.getRepository());
			} catch (RepositoryNotFoundException e) {
				// A missing repository is logged and not re-queued.
				LOGGER.warn(
						"Cancelling garbage collection because repository was not found at \"{}\". It may have been " +
								"deleted in the meantime.", repositoryPath, e);
			} catch (Exception e) {
				// Any other failure re-queues the path for the next run.
				pendingGCIndex.requestGC(repositoryPath);
			}
		}
	}

	private void runGC(Repository repository) throws IOException, ParseException, RepositoryException, GitAPIException {
		try (GitWriteLockManager.GitDirectoryLock lock = GitWriteLockManager.lockGitRepositoryForWriting(repository)) {
			LOGGER.info("Running Git garbage collector on '{}'.", repository.getDirectory());
			// Native gc gets ten minutes before it counts as timed out.
			ProcessUtils.ExecutionResult result = GitUtils.runNativeGitCommand(repository, Duration.ofMinutes(10), "gc");
			// Another gc already running means this one is skipped with no JGit fallback.
			if (terminatedBecauseGCAlreadyRunning(result)) {
				LOGGER.debug("Skipping running native git gc for '{}', because gc is already running (process exit code: {})\n\nError output:\n{}", repository.getDirectory(),
						result.getReturnCode(), result.getStderr());
				return;
			}
			// Timeout, interruption or any non-zero exit code switches to JGit.
			if (result.terminatedByTimeoutOrInterruption() || result.getReturnCode() != 0) {
				runJGitGC(repository);
			}
		} catch (IOException e) {
			// getting a lock or running the native gc failed
			runJGitGC(repository);
		}
	}

	private void runJGitGC(Repository repository) throws IOException, ParseException, GitAPIException {
		LOGGER.warn("Problem executing native GC, falling back to JGit GC. Might be much slower.");
		GC gc = new GC(CCSMAssert.checkedCast(repository, FileRepository.class));
		// With a one-day expiration, a run at noon lets unreferenced files and packs older than
		// noon the previous day be pruned.
		Date expirationDate = Date.from(Instant.now().minus(GARBAGE_COLLECTION_FILE_EXPIRATION));
		gc.setPackExpire(expirationDate);
		gc.setExpire(expirationDate);
		// Lets a shutdown or cancellation of this trigger reach the long JGit run.
		gc.setProgressMonitor(GitUtils.createShutdownAndCancelAwareProgressMonitor(this));
		gc.gc();
	}

	private static boolean terminatedBecauseGCAlreadyRunning(ProcessUtils.ExecutionResult result) {
		// Both exit code 128 and the stderr message are required; 128 on its own falls through to
		// the JGit path.
		return result.getReturnCode() == 128 && result.getStderr().contains("gc is already running");
	}

	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.EXPENSIVE;
	}
}
