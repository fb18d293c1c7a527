package org.solmerio.engine.dotnet.resource;

import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Extracts the project files listed in a Visual Studio solution file ({@code .sln}).
 */
public class SolutionProjectExtractor {

	/** The first line of every solution file (after an optional blank line or byte order mark). */
	private static final String SOLUTION_HEADER = "Microsoft Visual Studio Solution File";

	/**
	 * Matches a project entry {@code Project("{type}") = "Name", "Relative\Path.csproj", "{guid}"}, with the
	 * relative path as group 1.
	 */
	private static final Pattern PROJECT_PATTERN = Pattern
			.compile("^\\s*Project\\(\"[^\"]*\"\\)\\s*=\\s*\"[^\"]*\"\\s*,\\s*\"([^\"]*)\"", Pattern.MULTILINE);

	/** Matches paths of project files (e.g. ".csproj", ".vbproj"); solution folders and web sites have none. */
	private static final Pattern PROJECT_FILE_PATTERN = Pattern.compile("(?i).*\\.[a-z]*proj$");

	/** Constructor. */
	private SolutionProjectExtractor() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the uniform paths of the project files listed in the solution file with the given content and uniform
	 * path.
	 *
	 * @throws SolmeRioException
	 *             if the content is no solution file.
	 */
	public static Set<String> extractAbsolutePaths(String solutionFileContent, String solutionFileUniformPath)
			throws SolmeRioException {
		if (!solutionFileContent.contains(SOLUTION_HEADER)) {
			throw new SolmeRioException("Missing solution file header '" + SOLUTION_HEADER + "'");
		}
		Set<String> paths = new TreeSet<>();
		Matcher matcher = PROJECT_PATTERN.matcher(solutionFileContent);
		while (matcher.find()) {
			String relativePath = UniformPathUtils.normalizeAllSeparators(matcher.group(1));
			if (PROJECT_FILE_PATTERN.matcher(relativePath).matches()) {
				paths.add(UniformPathUtils.resolveRelativePath(solutionFileUniformPath, relativePath));
			}
		}
		return paths;
	}
}
