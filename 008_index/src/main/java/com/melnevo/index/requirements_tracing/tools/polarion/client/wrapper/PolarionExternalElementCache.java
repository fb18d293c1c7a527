/*
 * Keeps Polarion modules and plans fetched by URI in two bounded Guava LoadingCaches, so repeated
 * lookups of the same URI reach the server only once. On a miss, each cache loads through the
 * matching client method. The public getters unwrap Guava's ExecutionException and rethrow the
 * client's checked exceptions, so callers see the same failures a direct client call would raise.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_types.Plan;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Module;

import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.function.Supplier;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.concurrent.FutureWithException;
import org.jetbrains.annotations.Contract;
import org.jspecify.annotations.NonNull;

/**
 * Caches modules and plans fetched from Polarion by their URI.
 */

public class PolarionExternalElementCache {

    /**
     * The limit applies to each cache separately; past 10000 entries, Guava evicts older ones.
     */
    private static final int MAXIMUM_CACHE_SIZE = 10000;
    private final LoadingCache<String, Module> moduleCache;
    private final LoadingCache<String, Optional<Plan>> planCache;

    /** Constructor */
    public PolarionExternalElementCache(PolarionServiceClient client) {
        // Plans are cached as Optional values, so an absent plan is stored as an empty Optional
        // and is not loaded again on the next lookup.
        this.moduleCache = buildCache(client::getModuleByUri);
        this.planCache = buildCache(client::getPlanByUri);
    }

    private static <T> @NonNull LoadingCache<String, T> buildCache(
            Function<String, FutureWithException<T, PolarionServerException>> loader) {
        // concurrencyLevel(1) sizes the cache's internal locking for a single writer thread.
        return CacheBuilder.newBuilder()
                .maximumSize(MAXIMUM_CACHE_SIZE)
                // expects only 1 thread to update entries at a time.
                .concurrencyLevel(1)
                .build(new CacheLoader<String, T>() {
                    @Override
                    public @NonNull T load(@NonNull String moduleUri) throws PolarionServerException, InterruptedException {
                        // Checked exceptions thrown here reach the getters wrapped in
                        // ExecutionException by Guava.
                        return loader.apply(moduleUri).getWithException();
                    }
                });
    }

    /** Returns the module for the given URI, if it exists. */
    public Module getModuleByUri(String moduleUri) throws PolarionServerException, InterruptedException {
        try {
            // The first call for a URI loads it through the client; later calls return the cached
            // module until it is evicted.
            return moduleCache.get(moduleUri);
        } catch (ExecutionException e) {
            return handleException(e, () -> "Unexpected Exception while fetching module for URI: %s".formatted(moduleUri));
        }
    }

    /** Returns the Plan for the given URI, if it exists. */
    public Optional<Plan> getPlanByUri(String planUri) throws PolarionServerException, InterruptedException {
        try {
            return planCache.get(planUri);
        } catch (ExecutionException e) {
            return handleException(e, () -> "Unexpected Exception while fetching plan for URI: %s".formatted(planUri));
        }
    }


    /**
     * The contract marks the method as one that never returns normally.
     */
    @Contract("_, _ -> fail")
    private static <T> T handleException(ExecutionException e, Supplier<String> failMessage)
            throws PolarionServerException, InterruptedException {
        // The loader's original exception is the cause, and the branches below rethrow it
        // unchanged by its type.
        Throwable cause = e.getCause();
        if (cause instanceof PolarionServerException serverException) {
            throw serverException;
        }
        if (cause instanceof InterruptedException interruptedException) {
            throw interruptedException;
        }
        if (cause instanceof RuntimeException runtimeException) {
            throw runtimeException;
        }
        // Any other cause is passed to CCSMAssert.fail with the URI message; the return only
        // satisfies the generic return type.
        return CCSMAssert.fail(failMessage.get(), cause);
    }

}
