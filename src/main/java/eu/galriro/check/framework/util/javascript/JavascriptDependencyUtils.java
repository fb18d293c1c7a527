package eu.galriro.check.framework.util.javascript;

import java.util.regex.Pattern;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Converts JavaScript/TypeScript file paths into the names of dependency types. The type of a file
 * is its path without the script extension, with path separators replaced by dots, and prefixed
 * with {@value #FILE_TYPE_PREFIX}; types exported from the file are named by that path followed by
 * a dot and the exported name.
 */
public class JavascriptDependencyUtils {

	/** The prefix of the types that stand for whole files. */
	public static final String FILE_TYPE_PREFIX = "file:";

	/** Matches the script extension at the end of a path, including declaration files. */
	private static final Pattern SCRIPT_EXTENSION_PATTERN = Pattern.compile("\\.(d\\.)?[mc]?(js|ts)x?$");

	/** Matches path separators. */
	private static final Pattern PATH_SEPARATOR_PATTERN = Pattern.compile("[/\\\\]+");

	/** Constructor. */
	private JavascriptDependencyUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Converts the path of a script file (or module) into type format: the script extension is
	 * removed and path separators become dots, e.g. {@code src/app/main.ts} becomes
	 * {@code src.app.main}.
	 */
	public static String convertUniformPathToTypeFormat(String uniformPath) {
		return normalizeSlashes(SCRIPT_EXTENSION_PATTERN.matcher(uniformPath).replaceFirst(""));
	}

	/** Replaces the path separators (slashes and backslashes) in the path by dots. */
	public static String normalizeSlashes(String path) {
		return PATH_SEPARATOR_PATTERN.matcher(path).replaceAll(".");
	}

	/** Returns the name of the type standing for the whole file with the given type-format path. */
	public static String createFileType(String typeFormatPath) {
		return FILE_TYPE_PREFIX + typeFormatPath;
	}
}
