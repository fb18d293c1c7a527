package com.melnevo.index.report.coverage;

import com.melnevo.index.resource.path_lookup.IPathMatchingPlausibilityCheck;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.Level;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A specialized implementation of {@link CoverageReportParserInvokerBase} that helps matching compiled classes to their
 * source code files based on the classes' names and the uniform paths of the available source code files. Type based
 * mapping is attempted first, except for languages that are always mapped path based.
 */
public abstract class ClassNameMatchingCoverageReportParserInvokerBase extends CoverageReportParserInvokerBase {

	// Separate markers so that the different warnings are rate-limited independently
	private static final String FILE_AND_TYPE_NOT_FOUND_MARKER = "file-and-type-not-found";
	/**
	 * Each marker is rate-limited on its own, so a flood of one warning kind does not hide the
	 * others.
	 */
	private static final String TYPE_NOT_FOUND_MARKER = "type-not-found";
	private static final String MULTIPLE_MATCHING_UNIFORM_PATHS_MARKER = "multiple-matching-uniform-paths";

	/**
	 * Files of these languages skip type lookup and go straight to path matching.
	 */
	private static final List<ELanguage> PATH_BASED_HANDLED_LANGUAGES = Arrays.asList(ELanguage.KOTLIN, ELanguage.GOSU);

	private ListMap<String, String> typeFileLookupMap;

	@Override
	protected CoverageInfoRetriever createCoverageInfoRetriever() {
		// This retriever is created with a flag of true, unlike the default retriever of the base
		// class.
		return new CoverageInfoRetriever(true);
	}

	/**
	 * Returns whether the given file should be matched type based.
	 * <p>
	 * For Kotlin and Gosu files, we always use path based matching only.
	 * </p>
	 * <p>
	 * For other files, the type based matching is used and the file path is used as a fallback.
	 * </p>
	 */
	private static boolean shouldHandleTypeBased(String fileName) {
		// True only if none of the languages inferred from the file name is in
		// PATH_BASED_HANDLED_LANGUAGES.
		return Collections.disjoint(ELanguage.getAllLanguagesForPath(fileName), PATH_BASED_HANDLED_LANGUAGES);
	}

	@Override
	protected Optional<String> resolvePath(String pathFromReport, IPathMatchingPlausibilityCheck plausibilityCheck,
			String pathPrefix) throws StorageException {

		if (shouldHandleTypeBased(pathFromReport)) {
			String fullQualifiedClassName = convertToFullyQualifiedClassName(pathFromReport);

			// The type lookup map is fetched once, on the first type-based lookup, and reused for
			// every later path in this parser.
			if (typeFileLookupMap == null) {
				CCSMAssert.isNotNull(typeIndexCache);
				typeFileLookupMap = typeIndexCache.getTypeFileLookupMap();
			}

			List<String> uniformPaths = typeFileLookupMap.getCollection(fullQualifiedClassName);
			// A found type wins; path matching is used only when no source file declares the
			// class.
			if (!CollectionUtils.isNullOrEmpty(uniformPaths)) {
				String bestMatchingPath = getBestMatchingPath(fullQualifiedClassName, uniformPaths, pathPrefix);
				return Optional.of(bestMatchingPath);
			}

			// Beyond the rate limit the message drops to DEBUG; the callback logs one notice that
			// messages are being reduced.
			LOGGER.atLevel(loggingRateLimiting.applyLimit(TYPE_NOT_FOUND_MARKER, Level.WARN, Level.DEBUG, () -> {
				LOGGER.warn("Reduced similar log messages. Turn on debug logging to see all.");
			})).log(
					"Could not find a matching type for '{}' and report path '{}'. Falling back to path matching.",
					fullQualifiedClassName, pathFromReport);

		}
		/* try to match by path only */
		Optional<String> result = super.resolvePath(pathFromReport, plausibilityCheck, pathPrefix);
		// Reached both for path-based languages and after a failed type lookup, so the message
		// names both the class and the path.
		if (result.isEmpty()) {
			LOGGER.atLevel(loggingRateLimiting.applyLimit(FILE_AND_TYPE_NOT_FOUND_MARKER, Level.WARN, Level.DEBUG, () -> {
				LOGGER.warn("Reduced similar log messages. Turn on debug logging to see all.");
			})).log(
					"Could neither find a file that contains a type called {}, nor a file with a uniform path matching {}",
					convertToFullyQualifiedClassName(pathFromReport), pathFromReport);
		}
		return result;
	}

	/**
	 * Converts a path, e.g. com/foo/bar/MyClass.class into a fully qualified class name, e.g. com.foo.bar.MyClass
	 * <p>
	 * This is quite simple as we only have to replace the '/' with '.' and remove the file extension.
	 */

	private static @NonNull String convertToFullyQualifiedClassName(String pathFromReport) {
		// Drops everything after the last dot, then turns slashes into dots, e.g.
		// com/foo/Bar.class becomes com.foo.Bar.
		return StringUtils.removeLastPart(pathFromReport, '.').replace('/', '.');
	}

	/**
	 * Tries to find the best match of matching source file paths for a given type. If multiple paths match, the
	 * shortest one is chosen.
	 *
	 * @param fullQualifiedClassName
	 * 		of the type for which we want to find the source code file.
	 * @param possiblePaths
	 * 		the list of paths that match the given type.
	 * @param pathPrefix
	 * 		optional path prefix to limit the possible paths that would match a type.
	 */
	private String getBestMatchingPath(String fullQualifiedClassName, List<String> possiblePaths,
			@Nullable String pathPrefix) {
		// Copies the list so sorting never changes the lists held by the type lookup map.
		List<String> filteredPaths = new ArrayList<>(possiblePaths);

		if (pathPrefix != null) {
			// With a prefix only paths under it stay; if none do, filteredPaths is empty here.
			filteredPaths = CollectionUtils.filter(filteredPaths, path -> path.startsWith(pathPrefix));
		}

		if (filteredPaths.size() > 1) {
			// log out choices of matching paths to create transparency for
			// users with unmatched coverage
			filteredPaths.sort(Comparator.comparing(String::length));
			String message = "Multiple matching uniform paths for: " + fullQualifiedClassName + " (choosing first):\n"
					+ StringUtils.concat(filteredPaths.subList(0, 2), "\n");
			if (filteredPaths.size() > 2) {
				message += "\n...";
			}
			LOGGER.atLevel(
					loggingRateLimiting.applyLimit(MULTIPLE_MATCHING_UNIFORM_PATHS_MARKER, Level.WARN, Level.DEBUG,
							() -> {
								LOGGER.warn(
										"Reduced similar log messages. Turn on debug logging to see all.");
							}
					)).log(message);
		}

		// The result is the single remaining candidate or, after sorting, the shortest one.
		return filteredPaths.get(0);
	}

}
