package com.melnevo.index.resource.path_lookup;

import com.google.common.collect.ImmutableList;

import java.util.Optional;

import org.apache.logging.log4j.Level;
import org.solmerio.engine.core.logging.RateLimiting;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;

/**
 * An {@link IMatchingPathsLookup} that logs lookups of its delegate which yield no result.
 */
public class LoggingMatchingPathsLookup implements IMatchingPathsLookup {

	/** The delegate looking up uniform paths. */
	private final IMatchingPathsLookup matchingPathsLookup;

	/** The RateLimiting instance used to limit the logging. */
	private final RateLimiting rateLimiting;

	/** Constructor. */
	private LoggingMatchingPathsLookup(IMatchingPathsLookup matchingPathsLookup, RateLimiting rateLimiting) {
		this.matchingPathsLookup = matchingPathsLookup;
		this.rateLimiting = rateLimiting;
	}

	/** Factory method. */
	public static LoggingMatchingPathsLookup wrap(IMatchingPathsLookup matchingPathsLookup) {
		return wrap(matchingPathsLookup, new RateLimiting(100));
	}

	/** Factory method. */
	public static LoggingMatchingPathsLookup wrap(IMatchingPathsLookup matchingPathsLookup, RateLimiting rateLimiting) {
		// Only the rate limiter is checked; a null delegate fails on the first lookup.
		CCSMAssert.isNotNull(rateLimiting, () -> String.format("Expected \"%s\" to be not null", "rateLimiting"));
		return new LoggingMatchingPathsLookup(matchingPathsLookup, rateLimiting);
	}

	@Override
	public ImmutableList<String> lookupSuffix(String fileName) {
		ImmutableList<String> result = matchingPathsLookup.lookupSuffix(fileName);
		// The delegate result is tolerated as null here and returned unchanged.
		if (result == null || result.isEmpty()) {
			LOGGER.atLevel(getLevel()).log(
					"Could not find an exact-suffix matching uniform path for: {}",
					fileName
			);
		}
		return result;
	}

	/** Returns the appropriate log level produced by {@code rateLimiting}. */
	private Level getLevel() {
		// The limiter is keyed on this instance, so every wrapper throttles on its own. Once over
		// the limit, messages drop to DEBUG and the summary warning is emitted through the
		// callback.
		return rateLimiting.applyLimit(this, Level.WARN, Level.DEBUG,
				() -> LOGGER.warn("Reduced similar log messages. Turn on debug logging to see all.")
		);
	}

	@Override
	public Optional<Pair<String, ImmutableList<String>>> lookupPath(String path) {
		return logPathIfEmpty(path, matchingPathsLookup.lookupPath(path));
	}

	@Override
	public Optional<String> lookupBestPath(String path) {
		return logPathIfEmpty(path, matchingPathsLookup.lookupBestPath(path));
	}

	@Override
	public Optional<String> lookupBestPath(String path, IPathMatchingPlausibilityCheck plausibilityCheck) {
		return logPathIfEmpty(path, matchingPathsLookup.lookupBestPath(path, plausibilityCheck));
	}

	/** Logs the given {@code path} if {@code result} is empty and returns {@code result}. */
	private <T> Optional<T> logPathIfEmpty(String path, Optional<T> result) {
		if (result.isEmpty()) {
			LOGGER.atLevel(getLevel()).log("Could not find a matching uniform path for: {}", path);
		}
		return result;
	}

	/** Logs the given {@code path} if {@code result} is empty and returns {@code result}. */
	private <T> ImmutableList<T> logPathIfEmpty(String path, ImmutableList<T> result) {
		if (result.isEmpty()) {
			LOGGER.atLevel(getLevel()).log("Could not find a matching uniform path for: {}", path);
		}
		return result;
	}

	@Override
	public ImmutableList<String> lookupAllPaths(String filePath) {
		ImmutableList<String> result = matchingPathsLookup.lookupAllPaths(filePath);
		// This can log twice for one call, but never both messages, since the ambiguity warning
		// needs at least two results and the empty warning none.
		if (result.size() > 1) {
			LOGGER.atLevel(getLevel())
					.log("Path lookup (all paths) did return more than one path for: {}", filePath);
		}
		return logPathIfEmpty(filePath, result);
	}

}
