/*
 * Memoizes module and plan lookups by URI in two bounded Guava loading caches. On a miss, each
 * cache calls the matching PolarionServiceClient method and blocks on its future. Plans are stored
 * as Optional, so an absent plan is cached too and is not fetched again. Guava wraps checked
 * failures from the loader in ExecutionException, and handleException unwraps them so callers see
 * the original PolarionServerException or InterruptedException.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.polarion.alm.ws.client.types.planning.Plan;
import com.polarion.alm.ws.client.types.tracker.Module;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;

import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.function.Supplier;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.concurrent.FutureWithException;
import org.jetbrains.annotations.Contract;
import org.jspecify.annotations.NonNull;

/**
 * Utility class to cache {@link Module}s and {@link Plan}s loaded from Polarion.
 */
public class PolarionExternalElementCache {

	/**
	 * Each cache holds at most this many entries before Guava evicts, so the two caches together
	 * hold up to 20,000 entries.
	 */
	private static final int MAXIMUM_CACHE_SIZE = 10_000;

	private final LoadingCache<String, Module> moduleCache;
	private final LoadingCache<String, Optional<Plan>> planCache;

	public PolarionExternalElementCache(PolarionServiceClient client) {
		this.moduleCache = buildCache(client::getModuleByUri);
		this.planCache = buildCache(client::getPlanByUri);
	}

	private static <T> @NonNull LoadingCache<String, T> buildCache(
			Function<String, FutureWithException<T, PolarionServerException>> loader) {
		// concurrencyLevel(1) sizes the cache's internal locking for one concurrent writer. Guava
		// caches still accept calls from several threads.
		return CacheBuilder.newBuilder().maximumSize(MAXIMUM_CACHE_SIZE).concurrencyLevel(1).build(new CacheLoader<String, T>() {
			@Override
			public @NonNull T load(@NonNull String moduleUri) throws PolarionServerException, InterruptedException {
				// A checked exception thrown here is not seen directly by callers; Guava's get
				// rethrows it as the cause of an ExecutionException.
				return loader.apply(moduleUri).getWithException();
			}
		});
	}

	public Module getModuleByUri(String moduleUri) throws PolarionServerException, InterruptedException {
		try {
			return moduleCache.get(moduleUri);
		} catch (ExecutionException e) {
			return handleException(e, () -> "Unexpected Exception while fetching module for URI: %s".formatted(moduleUri));
		}
	}

	public Optional<Plan> getPlanByUri(String planUri) throws PolarionServerException, InterruptedException {
		try {
			return planCache.get(planUri);
		} catch (ExecutionException e) {
			return handleException(e, () -> "Unexpected Exception while fetching plan for URI: %s".formatted(planUri));
		}
	}

	/**
	 * Never returns normally. The generic return type lets callers write return
	 * handleException(...) where a value is expected.
	 */
	@Contract("_, _ -> fail")
	private static <T> T handleException(ExecutionException e, Supplier<String> failMessage)
			throws PolarionServerException, InterruptedException {
		Throwable cause = e.getCause();
		if (cause instanceof PolarionServerException serverException) {
			throw serverException;
		} else if (cause instanceof InterruptedException interruptedException) {
			throw interruptedException;
		} else if (cause instanceof RuntimeException runtimeException) {
			throw runtimeException;
		}
		// Any other cause goes to CCSMAssert.fail, and the message supplier is evaluated only on
		// this path.
		return CCSMAssert.fail(failMessage.get(), cause);
	}
}
