package com.melnevo.index.resource;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;

/** Index entry that stores the system include directories for C/C++ code. */
@IndexValueClass
public class CppSystemIncludeDirectories implements MetaIndex.IMetaIndexEntry {

    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LogManager.getLogger();

    /** Sample start text of include search in gcc or clang output. */
    private static final Pattern INCLUDE_SEARCH_START_PATTERN = Pattern.compile(".*include.*search starts here:");

    /** Text that marks the end of the include search in gcc or clang output. */
    private static final Pattern INCLUDE_SEARCH_END_PATTERN = Pattern.compile("End of search list\\.");

    /** Include paths to check for existence as last attempt to determine sensible defaults. */
    private static final List<String> DEFAULT_CANDIDATE_INCLUDE_PATHS = List.of("");

    /**
     * Default system include directories based on default configuration. Separate directories by new line.
     */
    public static final String DEFAULT_DIRECTORIES = determineDefaultIncludeDirectories();

    /**
     * The system include directories to search for header files as part of a code-scope based configuration. The
     * directories are not canonical.
     */
    private final CodeScopeAware<List<String>> directoriesPerCodeScope;

    /** Constructor. The directories of each code scope are separated by new lines. */
    public CppSystemIncludeDirectories(CodeScopeAware<String> directoriesSeparatedByNewLinePerCodeScope) {
        String defaultText = directoriesSeparatedByNewLinePerCodeScope.defaultValue();
        if (defaultText != null) {
            List<String> defaultDirectories = CollectionUtils
                    .filterAndMap(StringUtils.splitLinesAsList(defaultText), s -> !StringUtils.isEmpty(s),
                            String::trim);
            // Blank lines are dropped and entries trimmed; without a default text there is no
            // fallback list.
            directoriesPerCodeScope = CodeScopeAware.emptyWithDefault(defaultDirectories);
        } else {
            directoriesPerCodeScope = CodeScopeAware.empty();
        }

        // Per-scope values are parsed the same way and override the default for their scope.
        for (CodeScopeName codeScopeName : directoriesSeparatedByNewLinePerCodeScope.getCodeScopeNames()) {
            String directoriesSeparatedByNewLine = directoriesSeparatedByNewLinePerCodeScope.getValue(codeScopeName);
            List<String> directories = CollectionUtils
                    .filterAndMap(StringUtils.splitLinesAsList(directoriesSeparatedByNewLine),
                                  s -> !StringUtils.isEmpty(s), String::trim);
            directoriesPerCodeScope.setValue(codeScopeName, directories);
        }
    }

    public CodeScopeAware<List<String>> getDirectoriesForAllCodeScopes() {
		return directoriesPerCodeScope;
	}

	/**
	 * This method determines the default include directories by checking the default configuration from compilers and
	 * checking the candidate paths in {@link #DEFAULT_CANDIDATE_INCLUDE_PATHS}.
	 * <p>
	 * If none of these yields a directory, an empty string is returned.
	 */
	private static String determineDefaultIncludeDirectories() {
		// Clang is tried first; gcc and the candidate paths are only used if the earlier source
		// gave no directories.
		List<String> result = determineDefaultIncludeDirectoriesFromCompiler("clang");
		if (result.isEmpty()) {
			result = determineDefaultIncludeDirectoriesFromCompiler("gcc");
		}
		if (result.isEmpty()) {
			result = getDefaultIncludeDirectoriesIfExisting();
		}
		return StringUtils.concat(result, "\n");
	}

	/**
	 * Checks if the default include directories exist as directories in the current system and uses the existing as the
	 * default include directories.
	 */
	private static List<String> getDefaultIncludeDirectoriesIfExisting() {
		return DEFAULT_CANDIDATE_INCLUDE_PATHS.stream().filter(path -> new File(path).isDirectory()).toList();
	}

	/** Runs the given compiler and extracts its include directories from the output. */
	private static @NonNull List<String> determineDefaultIncludeDirectoriesFromCompiler(String compilerExecutable) {
		try {
			// Verbose preprocessing of empty C++ input from stdin prints the include search list
			// to stderr without compiling anything.
			String errorOutput = ProcessUtils.execute(new String[]{compilerExecutable, "-v", "-E", "-xc++", "-"}, "")
					.getStderr();
			return parseIncludeDirectoriesFromCompilerOutput(errorOutput);
		} catch (IOException e) {
			// A missing compiler is expected, so it is logged at debug level only and gives an
			// empty list.
			LOGGER.debug("Failed to check {} (likely not installed): {}", compilerExecutable, e.getMessage(), e);
			return Collections.emptyList();
		}
	}

	/** Tries to extract include directories from compiler output (std-err) as strings. */
	@VisibleForTesting
	static List<String> parseIncludeDirectoriesFromCompilerOutput(String compilerStderrOutput) {
		List<String> result = new ArrayList<>();
		boolean inIncludes = false;
		for (String line : StringUtils.splitLinesAsList(compilerStderrOutput)) {
			// Only lines strictly between the start and end markers count; lines outside them are
			// ignored.
			if (INCLUDE_SEARCH_START_PATTERN.matcher(line).matches()) {
				inIncludes = true;
			} else if (INCLUDE_SEARCH_END_PATTERN.matcher(line).matches()) {
				inIncludes = false;
			} else if (inIncludes && !line.startsWith("#")) {
				// Only the first space-separated token is kept. For example, "/usr/include
				// (framework directory)" becomes "/usr/include".
				result.add(StringUtils.getFirstPart(line.trim(), ' '));
			}
		}
		return result;
	}
}
