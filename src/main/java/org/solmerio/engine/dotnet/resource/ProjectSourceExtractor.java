package org.solmerio.engine.dotnet.resource;

import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.dotnet.resource.parser.ESolutionFormatVersion;
import org.solmerio.engine.dotnet.resource.parser.ProjectParser;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Extracts the source files listed in a Visual Studio project file.
 */
public class ProjectSourceExtractor {

	/** Constructor. */
	private ProjectSourceExtractor() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the uniform paths of the source files listed in the project file with the given content and uniform
	 * path.
	 */
	public static Set<String> extractAbsolutePaths(String projectFileContent, String projectFileUniformPath)
			throws SolmeRioException, ESolutionFormatVersion.UnsupportedFormatException {
		Set<String> paths = new TreeSet<>();
		for (String relativePath : ProjectParser.parse(projectFileContent).getRelativeSources()) {
			paths.add(UniformPathUtils.resolveRelativePath(projectFileUniformPath,
					UniformPathUtils.normalizeAllSeparators(relativePath)));
		}
		return paths;
	}
}
