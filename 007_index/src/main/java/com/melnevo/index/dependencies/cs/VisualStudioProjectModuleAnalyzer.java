/*
 * Turns .csproj files into ProjectModule descriptions: filterKeys picks project files out of a key
 * collection, and extractModule parses one file's text, resolves its source files and project
 * references relative to the project file, and wraps them with the project's SDK-style flag. Parse
 * failures are logged and give an empty Optional instead of an exception.
 */
package com.melnevo.index.dependencies.cs;

import com.melnevo.index.dependencies.IProjectModuleAnalyzer;
import com.melnevo.index.dependencies.ProjectModule;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.dotnet.resource.parser.ESolutionFormatVersion;
import org.solmerio.engine.dotnet.resource.parser.ProjectParser;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.resource.util.UniformPathUtils;

public class VisualStudioProjectModuleAnalyzer implements IProjectModuleAnalyzer {
	private static final Logger LOGGER = LogManager.getLogger();

	private static final String VS_PROJECT_FILE_EXTENSION = "csproj";

	@Override
	public List<String> filterKeys(Collection<String> keys) {
		// The extension is compared ignoring case, so both App.csproj and App.CSPROJ pass.
		Predicate<String> isProjectFilePredicate = key -> VS_PROJECT_FILE_EXTENSION
				.equalsIgnoreCase(UniformPathUtils.getExtension(key));
		return keys.stream().filter(isProjectFilePredicate).collect(Collectors.toList());
	}

	@Override
	public Optional<ProjectModule> extractModule(BasicTokenElementInfo moduleFile) {
		try {
			ProjectParser.VisualStudioProject project = ProjectParser.parse(moduleFile.getText());
			Set<String> sourceFiles = resolveRelativePaths(moduleFile, project.getRelativeSources());
			Set<String> projectReferences = resolveRelativePaths(moduleFile, project.getProjectReferences());

			return Optional.of(new ProjectModule(moduleFile.getUniformPath(), sourceFiles, projectReferences,
					project.isSdkStyle(), project.isSdkStyle()));
		} catch (SolmeRioException e) {
			// A SolmeRioException is logged as an error with its stack trace, while an unsupported
			// format is only warned about; either way no module is returned.
			LOGGER.error("Error parsing project module " + moduleFile.getUniformPath() + ": " + e.getMessage(), e);
		} catch (ESolutionFormatVersion.UnsupportedFormatException e) {
			LOGGER.warn("Ignoring " + moduleFile.getUniformPath() + " with unsupported format");
		}

		return Optional.empty();
	}

	private static Set<String> resolveRelativePaths(BasicTokenElementInfo baseElement, Collection<String> relativePaths) {
		// A set, so entries that resolve to the same path appear only once.
		Set<String> result = new HashSet<>();
		for (String sourceFile : relativePaths) {
			// convert to uniform path
			String normalizedSourcePath = UniformPathUtils.normalizeAllSeparators(sourceFile);
			// Entries starting with $( begin with an MSBuild property reference whose value is
			// unknown here, so they are kept unresolved, with only their separators normalized.
			if (normalizedSourcePath.startsWith("$(")) {
				// this indicates a path referencing say a variable or something
				// We cannot handle this now so we just keep it as is
				result.add(normalizedSourcePath);
			} else {
				// resolve the path relative to the project file's location
				result.add(
					UniformPathUtils.resolveRelativePath(baseElement.getUniformPath(), normalizedSourcePath));
			}
		}
		return result;
	}
}
