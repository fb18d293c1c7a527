package com.melnevo.index.resource;

import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Wrapper class for carrying per-code-scope system include information */
public class CppSystemIncludeDirectories implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LogManager.getLogger();

	/** System include directories of the default compiler on this system */
	public static final String DEFAULT_DIRECTORIES = determineDefaultIncludeDirectories();

	/** List of system include directories for all relevant code scopes and build files */
	private final CodeScopeAware<List<String>> directoriesPerCodeScope = CodeScopeAware.empty();

	/** Constructor */
	public CppSystemIncludeDirectories(CodeScopeAware<String> directoriesSeparatedByNewLinePerCodeScope) {
		for (CodeScopeName codeScopeName : directoriesSeparatedByNewLinePerCodeScope.getCodeScopeNames()) {
			String directoriesSeparatedByNewLine = directoriesSeparatedByNewLinePerCodeScope.getValue(codeScopeName);
			// Blank lines are dropped and the rest are trimmed.
			List<String> directories = CollectionUtils.filterAndMap(
					StringUtils.splitLinesAsList(directoriesSeparatedByNewLine),
					s -> !StringUtils.isEmpty(s), String::trim
			);
			directoriesPerCodeScope.setValue(codeScopeName, directories);
		}
	}

	/** List of system include directories for all relevant code scopes and build files */
	public CodeScopeAware<List<String>> getDirectoriesForAllCodeScopes() {
		return directoriesPerCodeScope;
	}

	/**
	 * Returns the system include directories of the default compiler on this system (if one could be found), separated
	 * by newline.
	 */
	private static String determineDefaultIncludeDirectories() {
		// Tries clang first and uses gcc only when clang yields nothing.
		List<String> result = determineDefaultIncludeFromLinuxCompiler("clang");
		if (CollectionUtils.isNullOrEmpty(result)) {
			result = determineDefaultIncludeFromLinuxCompiler("gcc");
		}
		return StringUtils.concat(CollectionUtils.emptyIfNull(result), "\n");
	}

	/**
	 * Returns the System Includes of the compiler or null if the compiler is not available.
	 */
	private static List<String> determineDefaultIncludeFromLinuxCompiler(String compilerExecutableName) {
		List<String> result = new ArrayList<>();
		try {
			String errorOutput = ProcessUtils
					.execute(new String[] {compilerExecutableName, "-v", "-E", "-xc++", "-"}, "").getStderr();
			boolean inIncludes = false;
			for (String line : StringUtils.splitLinesAsList(errorOutput)) {
				// Matches both the quoted and the angle-bracket "search starts here:" headers.
				if (line.matches(".*include.*search starts here:")) {
					inIncludes = true;
					continue;
				}
				if (line.matches("End of search list.")) {
					inIncludes = false;
					continue;
				}
				// Skips "#" lines such as "#include ..." headers inside the block.
				if (inIncludes && !line.startsWith("#")) {
					// ignore strings such as (framework directory) that follow path after whitespace
					result.add(StringUtils.getFirstPart(line.trim(), ' '));
				}
			}
			return result;
		} catch (IOException e) {
			LOGGER.debug("Failed to check " + compilerExecutableName + " (likely not installed): " + e.getMessage(), e);
			// Returns null only when the process cannot run. A compiler that prints no list gives
			// an empty list instead.
			return null;
		}
	}
}
