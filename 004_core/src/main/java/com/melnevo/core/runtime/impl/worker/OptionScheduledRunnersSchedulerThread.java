/*
 * Wakes every 200 ms and handles each tick reported by the periodic scheduling data. For ticks on
 * a whole minute, it loads the option scheduled runnables due at that time from the index layer
 * and submits each to a cached thread pool. The static set of running classes is shared by all
 * instances, so at most one runnable of a given class runs at a time. The scheduler thread adds a
 * class before submitting it, and the pool thread removes it when the run ends. The pool is shut
 * down once the inherited run returns or throws.
 */
package com.melnevo.core.runtime.impl.worker;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.OptionScheduledRunnable;
import com.melnevo.core.option.ScheduleOptionUtils;
import com.melnevo.core.runtime.impl.scheduling.PeriodicSchedulingData;
import com.melnevo.core.shutdown.ShutdownManagerAwareThread;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntSupplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.SetMap;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Thread that cyclically loads all option scheduled runnables and executes them.
 */
public final class OptionScheduledRunnersSchedulerThread extends ShutdownManagerAwareThread {

	/**
	 * Shared counter across all instances, so each constructed scheduler gets a distinct index: 0
	 * for the first, 1 for the second, and so on.
	 */
	private static final IntSupplier THREAD_INDEX_FACTORY;

	private static final Logger LOGGER;
	/**
	 * Pause between loop passes, package-visible so tests can read it.
	 */
	@VisibleForTesting
	static final Duration SLEEP_DURATION;
	/**
	 * Synchronized because the scheduler thread adds to it while pool threads remove from it
	 * concurrently.
	 */
	private static final Set<Class<? extends OptionScheduledRunnable>> RUNNING_ELEMENTS;

	static {
		var indexCounter = new AtomicInteger();
		THREAD_INDEX_FACTORY = () -> indexCounter.getAndIncrement();

		LOGGER = LogManager.getLogger();

		SLEEP_DURATION = Duration.ofMillis(200);

		// Keep this in a static field so we retain this across restarts of this thread (if there still are tasks
		// running)
		RUNNING_ELEMENTS = Collections.synchronizedSet(new HashSet<>());
	}

	/** Object for periodic scheduling. */
	private final PeriodicSchedulingData periodicSchedulingData = new PeriodicSchedulingData();

	/** Executor service used to run all option scheduled runnables. */
	private final ExecutorService executorService;

	private final IndexLayer indexLayer;

	public OptionScheduledRunnersSchedulerThread(IndexLayer indexLayer) {
		this.indexLayer = indexLayer;

		// The same index names this thread and prefixes its pool's worker names; for example,
		// scheduler 1's third worker gets the suffix 1_2.
		int threadIndex = THREAD_INDEX_FACTORY.getAsInt();

		executorService = instantiateExecutorService(threadIndex);
		setName("Melnevo Option Scheduled Runner Scheduler " + threadIndex);
		setDaemon(true);
	}

	/** Instantiate thread pool for executing option scheduled runnables. */
	private static ExecutorService instantiateExecutorService(int threadIndex) {
		// A cached pool puts no bound on how many runnables run at once, and its worker threads
		// are daemons, so they don't keep the JVM alive.
		return Executors.newCachedThreadPool(new ThreadFactory() {

			private final IntSupplier runnerThreadIndexFactory;

			{
				var runnerIndexCounter = new AtomicInteger();
				// Per-pool counter, so worker numbering starts at 0 for each scheduler instance.
				runnerThreadIndexFactory = () -> runnerIndexCounter.getAndIncrement();
			}

			@Override
			public Thread newThread(@NonNull Runnable r) {
				Thread result = new Thread(r, "Melnevo Option Scheduled Runner %d_%d".formatted(threadIndex,
						runnerThreadIndexFactory.getAsInt()));
				result.setDaemon(true);
				return result;
			}
		});
	}

	@Override
	public void run() {
		try {
			super.run();
		} finally {
			// Shutdown in finally lets runnables already submitted finish but accepts no new ones,
			// even when the loop ended with an exception.
			executorService.shutdown();
		}
	}

	@Override
	protected void loop() {
		try {
			Thread.sleep(SLEEP_DURATION.toMillis());
		} catch (InterruptedException e) {
			// On interrupt, prepareExit is called and no ticks are processed in this pass.
			prepareExit();
			return;
		}

		// Each returned tick is handled in order, and only those on a minute boundary lead to
		// loading runnables.
		for (int periodicSchedulingTick : periodicSchedulingData.getPeriodicSchedulingTicks()) {
			scheduleRunners(periodicSchedulingTick);
		}
	}

	/** Loads and executes all option scheduled runnables for the given minute. */
	private void scheduleRunners(int timeSeconds) {
		// Ticks are seconds: 120 passes and becomes the timestamp 120000 ms, while 90 is skipped.
		if ((timeSeconds % 60) != 0) {
			// we only schedule jobs once per minute
			return;
		}
		List<OptionScheduledRunnable> scheduledRunners = getScheduledRunners(timeSeconds * 1000L);

		for (OptionScheduledRunnable scheduledRunner : scheduledRunners) {
			// Keyed by class, not instance: if two options yield the same class, the second is
			// skipped while the first still runs.
			if (!RUNNING_ELEMENTS.add(scheduledRunner.getClass())) {
				// already running --> don't start it again
				continue;
			}
			executorService.submit(() -> {
				try {
					scheduledRunner.run();
				} catch (Exception e) {
					LOGGER.error("Got uncaught exception while running: {}", scheduledRunner, e);
				} finally {
					// Only Exception is caught and logged, but this finally still frees the class
					// after an Error, so it can be started again at a later minute.
					RUNNING_ELEMENTS.remove(scheduledRunner.getClass());
				}
			});
		}
	}

	/** Loads all option scheduled runnables. */
	private List<OptionScheduledRunnable> getScheduledRunners(long timestamp) {
		SetMap<String, Class<? extends OptionScheduledRunnable>> optionsWithScheduledRunnableClasses;
		try {
			optionsWithScheduledRunnableClasses = ScheduleOptionUtils.getOptionScheduledRunnables(timestamp,
					indexLayer);
		} catch (StorageException e) {
			LOGGER.error("Failed to load scheduled runners", e);
			// A storage failure yields an empty list, so nothing runs for this minute and loading
			// is tried again at the next one.
			return Collections.emptyList();
		}

		List<OptionScheduledRunnable> result = new ArrayList<>();

		// Each entry maps an option name to its runnable classes, and one instance is created per
		// pair. A class that fails to instantiate is logged and skipped without affecting the
		// others.
		for (var optionWithScheduledRunnableClasses : optionsWithScheduledRunnableClasses) {
			String optionName = optionWithScheduledRunnableClasses.getKey();
			for (Class<? extends OptionScheduledRunnable> scheduledRunnableClass : optionWithScheduledRunnableClasses
					.getValue()) {
				try {
					result.add(OptionScheduledRunnable.createInstance(scheduledRunnableClass, optionName,
							indexLayer));
				} catch (ReflectiveOperationException e) {
					LOGGER.error("Unable to create OptionScheduledRunnable instance {} for option: {}",
							scheduledRunnableClass, optionName, e);
				}
			}
		}
		return result;
	}
}
