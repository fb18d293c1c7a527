package com.melnevo.core.concurrency;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.core.logging.MelnevoLogAppender;

/**
 * Creates {@link ExecutorService}s that are wrapped by {@link MelnevoLogAppender} and {@link EFeatureToggle}.
 */
public class WrappedExecutorServiceProducer {

	/**
	 * Creates a new {@link ExecutorService} with a fixed number of threads.
	 */
	public static @NonNull ExecutorService newFixedThreadPool(int nThreads) {
		// The wrapped pool is returned, not the raw ThreadPoolExecutor. Whether
		// ExecutorServiceParallelTaskExecutor can still see its parallelism depends on the type
		// the wrappers return.
		return wrap(Executors.newFixedThreadPool(nThreads));
	}

	/**
	 * Creates a new {@link ExecutorService} with a single thread.
	 */
	public static @NonNull ExecutorService newSingleThreadPool() {
		return wrap(Executors.newSingleThreadExecutor());
	}

	private static @NonNull ExecutorService wrap(ExecutorService executorService) {
		// The log-appender wrapper is applied first and the feature-toggle wrapper goes outside
		// it, so the order in which the two wrap each task follows from this nesting.
		return EFeatureToggle.wrap(MelnevoLogAppender.wrap(executorService));
	}

}
