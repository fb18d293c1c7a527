/*
 * Exposes a GET endpoint that reads the default branch's token element index, finds every .sln
 * entry, parses it for project file paths and then parses each indexed project file for source
 * file paths. Each source path is marked known when it is also an index key that is neither a
 * solution nor a project file. Known paths are additionally condensed into regex patterns by
 * PathRegexGenerator, checked against all source paths. The debugInfo field is filled while
 * project and source lookups run, so it must be complete before generateStringArray appends it to
 * the first output block.
 */
package com.melnevo.service.audit;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.dotnet.resource.ProjectSourceExtractor;
import org.solmerio.engine.dotnet.resource.SolutionProjectExtractor;
import org.solmerio.engine.dotnet.resource.parser.ESolutionFormatVersion;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Service that extracts the source paths from .sln and .*proj files.
 */
@Path("api/projects/{project}/audit/dotnet-source-paths-extractor")
public class DotNetSourcePathsExtractorService extends ApiBase {

	/**
	 * Matches a path whose final extension ends in "proj": "src/App.csproj" matches with "src/App"
	 * and "cs" as groups, "build.proj" matches with an empty second group, and "src/proj" does not
	 * match because no dot precedes it.
	 */
	private static final Pattern PROJECT_FILE_EXTENSION = Pattern.compile("(.*)[.]([^.]*)proj$");

	/**
	 * Collects "## [...]" lines for project files missing from the index and for projects yielding
	 * no source files; it is only ever appended to, never cleared.
	 */
	private final StringBuilder debugInfo = new StringBuilder();
	private static final Logger LOGGER = LogManager.getLogger();

	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get included source file paths", description = "Gets paths to all source files that are included in a project file which is included in a solution file. Requires the Project Connector to be configured so that only solution (.sln), project (.*proj) and source files (e.g. .cs, .cpp, .hpp, ...) are included. Also, solution (.sln) and project (.*proj) files need to be mapped to the language LINE.", tags = "Audit")
	public List<String> getIncludedDotNetSourcePaths() throws StorageException {
		// TreeSet and TreeMap keep paths and solutions sorted; accessProjectIndex fills all three
		// collections in place.
		Set<String> allSourcePaths = new TreeSet<>();
		Set<BasicTokenElementInfo> solutionFiles = new HashSet<>();
		Map<String, Set<BasicTokenElementInfo>> solutionToProjectFiles = new TreeMap<>();
		accessProjectIndex(allSourcePaths, solutionFiles, solutionToProjectFiles);

		Set<SourceFileInfo> sourceFileInfos = getSourceFileInfos(solutionToProjectFiles, allSourcePaths);
		// Only known paths are passed on for regex generation.
		Set<String> fullIncludedSourcePathsKnown = sourceFileInfos.stream().filter(SourceFileInfo::known)
				.map(SourceFileInfo::uniformPath).collect(Collectors.toCollection(TreeSet::new));

		Set<String> regexIncludedSourcePaths = PathRegexGenerator.makeRegexFromPaths(fullIncludedSourcePathsKnown,
				allSourcePaths);

		return generateStringArray(solutionToProjectFiles, sourceFileInfos, regexIncludedSourcePaths);
	}

	/**
	 * Returns five blocks in fixed order: solutions with their projects plus debug lines, known
	 * full paths, unknown full paths, known paths as regex, and unknown paths under a regex
	 * header.
	 */
	private List<String> generateStringArray(Map<String, Set<BasicTokenElementInfo>> solutionToProjectFile,
											 Set<SourceFileInfo> sourceFileInfos, Set<String> regexIncludedSourcePaths) {
		List<String> strings = new ArrayList<>();
		StringBuilder sb = new StringBuilder("## SOLUTION AND PROJECT FILES:\n");
		solutionToProjectFile.forEach((solutionPath, projectInfos) -> {
			sb.append("## PROJECT FILES FOUND IN '").append(solutionPath).append("':\n");
			// projectInfos is a HashSet, so project lines within a solution appear in no defined
			// order.
			for (BasicTokenElementInfo projectInfo : projectInfos) {
				sb.append("## ").append(projectInfo.getUniformPath()).append("\n");
			}
			sb.append("\n");
		});
		sb.append(debugInfo);
		strings.add(sb.toString());

		StringBuilder knownSourceFilePaths = new StringBuilder("## TO INCLUDE AS FULL PATHS (FILES KNOWN TO TS):\n");
		StringBuilder unknownSourceFilePaths = new StringBuilder(
				"## TO INCLUDE AS FULL PATHS (FILES UNKNOWN TO TS):\n");
		appendFilePaths(sourceFileInfos, knownSourceFilePaths, unknownSourceFilePaths);
		strings.add(knownSourceFilePaths.toString());
		strings.add(unknownSourceFilePaths.toString());

		strings.add("## TO INCLUDE AS REGEX (FILES KNOWN TO TS):\n" + String.join("\n", regexIncludedSourcePaths));
		// The header replacement turns "TO INCLUDE AS FULL PATHS" into "TO INCLUDE AS REGEX"; the
		// unknown paths themselves are listed unchanged.
		strings.add(unknownSourceFilePaths.toString().replace("FULL PATHS", "REGEX"));

		return strings;
	}

	/**
	 * Relies on the iteration order of sourceFileInfos (known flag, then project path, then source
	 * path) so that entries of one project are adjacent; a "## FROM" header is written whenever
	 * the project path differs from the previous entry's.
	 */
	private static void appendFilePaths(Set<SourceFileInfo> sourceFileInfos, StringBuilder knownSourceFilePaths,
										StringBuilder unknownSourceFilePaths) {
		// Starting from the empty string makes the first entry write a header.
		String currentProjectFile = "";
		for (SourceFileInfo sourceFileInfo : sourceFileInfos) {
			StringBuilder toWriteTo;
			if (sourceFileInfo.known()) {
				toWriteTo = knownSourceFilePaths;
			} else {
				toWriteTo = unknownSourceFilePaths;
			}

			if(!sourceFileInfo.projectFilePath().equals(currentProjectFile)) {
				currentProjectFile = sourceFileInfo.projectFilePath();
				toWriteTo.append("\n").append("## FROM '").append(currentProjectFile).append("':\n");
			}
			toWriteTo.append(sourceFileInfo.uniformPath()).append("\n");
		}
	}

	private void accessProjectIndex(Set<String> allSourcePaths, Set<BasicTokenElementInfo> solutionFiles,
									Map<String, Set<BasicTokenElementInfo>> solutionToProjectFiles) throws StorageException {
		// The index is read at the head of the default branch, not at a requested commit.
		BasicTokenElementIndex index = openProjectIndex(BasicTokenElementIndex.class, readDefaultBranchHead());
		Map<String, BasicTokenElementInfo> allEntries = index.getAllTokenElements().toMap();

		Set<String> allKeys = allEntries.keySet();
		// Every key that is not a solution or project file counts as a source path, whatever its
		// extension.
		allSourcePaths.addAll(getAllSourcePaths(allKeys));
		solutionFiles.addAll(getSolutionFiles(allEntries));
		solutionToProjectFiles.putAll(getProjectFilesFromAllSolutionFiles(solutionFiles, allEntries));
	}

	private Set<BasicTokenElementInfo> getSolutionFiles(Map<String, BasicTokenElementInfo> allIndexEntries) {
		Set<BasicTokenElementInfo> solutionFiles = new HashSet<>();
		allIndexEntries.forEach((uniformPath, file) -> {
			// The suffix test is case-sensitive, so "App.SLN" is not treated as a solution.
			if (uniformPath.endsWith(".sln")) {
				solutionFiles.add(file);
			}
		});
		return solutionFiles;
	}

	private Map<String, Set<BasicTokenElementInfo>> getProjectFilesFromAllSolutionFiles(
			Set<BasicTokenElementInfo> solutionFiles, Map<String, BasicTokenElementInfo> allIndexEntries) {
		Map<String, Set<BasicTokenElementInfo>> solutionToProjectFiles = new TreeMap<>();
		for (BasicTokenElementInfo solutionFile : solutionFiles) {
			Set<String> projectFilePaths = new TreeSet<>();
			try {
				// If parsing throws, projectFilePaths stays empty and the solution is still added
				// to the map with no project files.
				projectFilePaths = SolutionProjectExtractor.extractAbsolutePaths(solutionFile.getText(),
						solutionFile.getUniformPath());
			} catch (SolmeRioException e) {
				LOGGER.warn("'{}' is not a valid solution file: {}", solutionFile.getUniformPath(), e);
			}

			Set<BasicTokenElementInfo> projectFiles = getProjectFilesFromSingleSolutionFile(projectFilePaths,
					solutionFile.getUniformPath(), allIndexEntries);
			// Keying by the solution's uniform path in a TreeMap orders the output block
			// alphabetically by solution.
			solutionToProjectFiles.put(solutionFile.getUniformPath(), projectFiles);
		}
		return solutionToProjectFiles;
	}

	private Set<BasicTokenElementInfo> getProjectFilesFromSingleSolutionFile(Set<String> projectFilePaths,
																			 String originSolutionFilePath, Map<String, BasicTokenElementInfo> allIndexEntries) {
		Set<BasicTokenElementInfo> projectFiles = new HashSet<>();
		projectFilePaths.forEach(path -> {
			Optional<BasicTokenElementInfo> projectFile = getProjectFiles(originSolutionFilePath,
					allIndexEntries, path);
			projectFile.ifPresent(projectFiles::add);
		});
		return projectFiles;
	}

	private Optional<BasicTokenElementInfo> getProjectFiles(String originSolutionFilePath,
															Map<String, BasicTokenElementInfo> allIndexEntries, String path) {
		// Lookup is by exact key; a referenced project absent from the index is noted in debugInfo
		// and dropped.
		BasicTokenElementInfo projectFile = allIndexEntries.get(path);
		if (projectFile == null) {
			debugInfo.append("## [PROJECT FILE FROM '").append(originSolutionFilePath).append("' NOT FOUND] ")
					.append(path).append("\n");
			LOGGER.debug(
					"Project file '{}' was found in solution file '{}', but not in Melnevo. The file might be excluded/not included.",
					path, originSolutionFilePath);
		}
		return Optional.ofNullable(projectFile);
	}

	private Set<SourceFileInfo> getSourceFileInfos(Map<String, Set<BasicTokenElementInfo>> solutionToProjectFiles,
												   Set<String> allSourcePaths) {
		// The TreeSet detects duplicates through this comparator, not through equals: the same
		// path referenced by two projects yields two entries, while a path repeated within one
		// project yields one. Since false sorts before true, unknown files come first.
		Set<SourceFileInfo> sourceFileInfos = new TreeSet<>(Comparator.comparing(SourceFileInfo::known)
				.thenComparing(SourceFileInfo::projectFilePath)
				.thenComparing(SourceFileInfo::uniformPath));

		for (Set<BasicTokenElementInfo> projectFiles : solutionToProjectFiles.values()) {
			for (BasicTokenElementInfo projectFile : projectFiles) {
				Set<String> sourceFilePaths = new TreeSet<>();
				try {
					// On either parse failure sourceFilePaths stays empty, which triggers the
					// debug line below.
					sourceFilePaths = ProjectSourceExtractor.extractAbsolutePaths(projectFile.getText(),
							projectFile.getUniformPath());
				} catch (SolmeRioException e) {
					LOGGER.warn("Project file '{}' could not be parsed: {}", projectFile.getUniformPath(), e);
				} catch (ESolutionFormatVersion.UnsupportedFormatException e) {
					LOGGER.warn("Version of project file '{}' is unknown: {}", projectFile.getUniformPath(), e);
				}

				if (sourceFilePaths.isEmpty()) {
					debugInfo.append("## [NO SOURCE FILES FOUND IN '").append(projectFile.getUniformPath()).append("']\n");
				}

				sourceFilePaths.forEach(path -> {
					// A path is known only if it exactly matches one of the index's source keys.
					SourceFileInfo sourceFileInfo = new SourceFileInfo(path, allSourcePaths.contains(path),
							projectFile.getUniformPath());
					sourceFileInfos.add(sourceFileInfo);
				});
			}
		}
		return sourceFileInfos;
	}

	/**
	 * Returns a HashSet; the caller copies it into a sorted set.
	 */
	private Set<String> getAllSourcePaths(Set<String> allIndexKeys) {
		return allIndexKeys.stream()
				.filter(key -> !key.endsWith(".sln") && !PROJECT_FILE_EXTENSION.matcher(key).matches())
				.collect(Collectors.toSet());
	}

	/**
	 * Pairs a source path with whether the index holds it and the project file that referenced it;
	 * equality and hash use only uniformPath.
	 */
	private record SourceFileInfo(String uniformPath, boolean known, String projectFilePath) {

		/**
		 * Two {@link SourceFileInfo} entries are equal when their {@code uniformPath} matches
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;
			SourceFileInfo that = (SourceFileInfo) o;
			return Objects.equals(uniformPath, that.uniformPath);
		}

		@Override
		public int hashCode() {
			return Objects.hash(uniformPath);
		}
	}
}
