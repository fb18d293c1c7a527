package org.solmerio.lib.commons.filesystem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Lists the files below a directory that match ANT include/exclude patterns. */
public class AntPatternDirectoryScanner {

	private AntPatternDirectoryScanner() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the sorted paths (relative to the base directory, with forward slashes) of all files below the
	 * base directory that match at least one include pattern and no exclude pattern. Without (non-empty)
	 * include patterns all files are included. Patterns are converted with
	 * {@link AntPatternUtils#convertPattern(String, boolean)}.
	 */
	public static String[] scan(String baseDirectory, boolean caseSensitive, String[] includePatterns,
			String[] excludePatterns) throws IOException {
		List<Pattern> includes = convertPatterns(includePatterns, caseSensitive);
		List<Pattern> excludes = convertPatterns(excludePatterns, caseSensitive);
		Path base = Paths.get(baseDirectory);
		try (Stream<Path> files = Files.walk(base)) {
			return files.filter(Files::isRegularFile)
					.map(file -> FileSystemUtils.normalizeSeparatorsPlatformIndependently(base.relativize(file).toString()))
					.filter(path -> (includes.isEmpty() || matchesAny(path, includes)) && !matchesAny(path, excludes))
					.sorted().toArray(String[]::new);
		}
	}

	private static List<Pattern> convertPatterns(String[] patterns, boolean caseSensitive) {
		return Stream.of(patterns).filter(pattern -> !pattern.isEmpty())
				.map(pattern -> AntPatternUtils.convertPattern(pattern, caseSensitive)).toList();
	}

	private static boolean matchesAny(String path, List<Pattern> patterns) {
		return patterns.stream().anyMatch(pattern -> pattern.matcher(path).matches());
	}
}
