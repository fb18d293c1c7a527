package com.melnevo.index.findings;

import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.configuration.CodeScopeUtils;
import com.melnevo.index.resource.TokenElementInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base for linters that run over the added or changed files of a delta and sync the parsed
 * findings into one partition. Subclasses supply executeLint and parseReport, and may override
 * filterFindings.
 */
public abstract class LintFindingsSynchronizerBase extends FindingsSynchronizingAnalyzingStepBase {

	/** The logger. */
	protected static final Logger LOGGER = LogManager.getLogger();

	/** Partition name that is used. */
	protected final String partition;

	/**
	 * Holds extensions as UniformPathUtils.getExtension returns them. Only paths whose extension
	 * is in this set are linted.
	 */
	private final Set<String> fileExtensions;

	/** Allowed settings file extensions for linters */
	private static final List<String> ALLOWED_SETTING_FILE_EXTENSIONS = Arrays.asList(".json", ".yml", ".yaml");

	/**
	 * Non-default Java property to "force" allowing all potentially executable
	 * settings files
	 */
	public static final String ALLOW_EXECUTABLE_CONFIG_FILE_FLAG = "com.melnevo.allow-executable-lint-config-file";

	/**
	 * Constructor.
	 */
	protected LintFindingsSynchronizerBase(String partition, Collection<String> fileExtensions) {
		this.partition = partition;
		// Copied into a HashSet so later changes to the caller's collection don't affect
		// filtering, and lookups are constant time.
		this.fileExtensions = new HashSet<>(fileExtensions);
	}

	/**
	 * Writes each element's text as UTF-8 under tempDirectory at its transformed uniform path.
	 * Returns the paths relative to tempDirectory, in input order.
	 */
	protected static List<String> createTemporaryFiles(CanonicalFile tempDirectory, List<TokenElementInfo> tokenElementInfos,
			FunctionWithException<String, String, SolmeRioException> uniformPathTransformer)
			throws IOException, SolmeRioException {
		Path tempDirectoryPath = tempDirectory.toPath();
		List<String> relativeFilePaths = new ArrayList<>();
		for (TokenElementInfo tokenElementInfo : tokenElementInfos) {
			// The transformer can rewrite or fail per path. A SolmeRioException aborts the whole
			// loop, and files already written stay on disk.
			String uniformPath = uniformPathTransformer.apply(tokenElementInfo.getUniformPath());
			File file = new File(tempDirectory, uniformPath);
			// Parent folders must exist before writing nested paths such as a/b/c.js.
			FileSystemUtils.mkdirs(file.getParentFile());
			FileSystemUtils.writeFileUTF8(file, tokenElementInfo.getText());

			// For example, tempDirectory /tmp/x and file /tmp/x/src/a.js give src/a.js.
			String relativePath = tempDirectoryPath.relativize(file.toPath()).toString();
			relativeFilePaths.add(relativePath);
		}
		return relativeFilePaths;
	}

	/** Retrieves a sublist of the current added/updated resources */
	protected List<String> getFilesFromDeltaSourcesToBeLinted() throws StorageException {
		// Only added or changed keys are considered, so deleted files are never linted here.
		return CollectionUtils.filter(contentDelta.getAddedOrChangedKeysAsStrings(),
				uniformPath -> fileExtensions.contains(UniformPathUtils.getExtension(uniformPath)));
	}

	/**
	 * Executes the Linter on the snapshot files and synchronizes findings with the
	 * partition.
	 */
	public void execute() throws StorageException {
		try {
			CodeScopeAware<ListMap<String, IndexFinding>> findingsPerCodeScope = lintFiles(
					getFilesFromDeltaSourcesToBeLinted());
			synchronizeFindingsForTokenElementIndexDelta(findingsPerCodeScope, partition);
		} catch (SolmeRioException e) {
			// Lint failures are logged and swallowed, so no synchronization happens for this run.
			// StorageException still propagates.
			LOGGER.error("Error running " + getClass() + ": " + e, e);
		}
	}

	/**
	 * Runs the linter for the given files and returns findings
	 *
	 * @param files List of uniform paths
	 * @return Map with findings for each file
	 */
	protected CodeScopeAware<ListMap<String, IndexFinding>> lintFiles(List<String> files) throws SolmeRioException {
		// The cache can hand back nulls for paths it holds no element for, and the next step
		// removes them.
		List<TokenElementInfo> values = getContentIndexCache().getValues(files);

		// Remove null values for safety as they can be present in the index.
		values = values.stream().filter(Objects::nonNull).toList();

		// Linting runs once per code scope, so each run sees only files of one scope.
		CodeScopeAware<List<TokenElementInfo>> tokenElementsPerCodeScope = CodeScopeUtils
				.groupElementsByCodeScope(values);
		// Scopes that had no elements never get an entry.
		CodeScopeAware<ListMap<String, IndexFinding>> findingsPerCodeScope = CodeScopeAware.empty();

		for (CodeScopeName codeScopeName : tokenElementsPerCodeScope.getCodeScopeNames()) {
			ListMap<String, IndexFinding> findings = getFindingsForTokenElementInfos(
					tokenElementsPerCodeScope.getValue(codeScopeName), codeScopeName);

			findingsPerCodeScope.setValue(codeScopeName, findings);
		}
		return findingsPerCodeScope;
	}

	private ListMap<String, IndexFinding> getFindingsForTokenElementInfos(List<TokenElementInfo> tokenElementInfos,
			CodeScopeName codeScopeName) throws SolmeRioException {
		ListMap<String, IndexFinding> findings = new ListMap<>();
		// An empty Optional means the linter failed. The scope then gets an empty ListMap and
		// filterFindings is not called.
		Optional<String> report = executeLint(tokenElementInfos, codeScopeName);
		if (report.isPresent()) {
			findings = parseReport(report.get());
			// Uniform paths of the linted elements, given to filterFindings so findings for other
			// paths can be dropped.
			Set<String> relevantPaths = tokenElementInfos.stream().map(BasicTokenElementInfo::getUniformPath)
					.collect(Collectors.toSet());
			return filterFindings(findings, relevantPaths, tokenElementInfos);
		}
		return findings;
	}

	/**
	 * Executes the Linter with the given token elements. In some scenarios, the
	 * Linter execution is decided by the elements contained within
	 * {@link TokenElementInfo}'s {@link CodeScopeName}, which is why the
	 * {@link CodeScopeName} is passed along. If executing the Linter fails for any
	 * reason, an empty optional is returned
	 */
	protected abstract Optional<String> executeLint(List<TokenElementInfo> tokenElementInfos,
			CodeScopeName codeScopeName) throws SolmeRioException;

	/**
	 * Parses the created report by the Linter and generates a list {@link IndexFinding}s
	 */
	protected abstract ListMap<String, IndexFinding> parseReport(String report) throws SolmeRioException;

	/**
	 * Filters findings post-hoc to remove duplicates or restrict to relevant
	 * paths. Override this method if required.
	 */
	protected ListMap<String, IndexFinding> filterFindings(ListMap<String, IndexFinding> unfilteredFindings,
			Set<String> relevantPaths, List<TokenElementInfo> tokenElementInfos) {
		return unfilteredFindings;
	}

	/** Checks, whether the given file is a valid settings file for the Linter */
	protected static boolean checkSettingsFile(String settingsFile) {
		// A missing settings file is not an error. It just means the linter runs without one.
		if (settingsFile == null || settingsFile.isEmpty()) {
			return false;
		} else if (!FileSystemUtils.isReadableFile(new File(settingsFile))) {
			LOGGER.error("Cannot read settings file: " + settingsFile);
			return false;
		}
		return true;
	}

	/** Asserts that the config file is not an executable file type */
	protected static void assertConfigFileExtensionsIsAllowed(String configurationFilePath) {
		// Boolean.getBoolean is true only when the system property equals "true",
		// case-insensitive.
		boolean allowExecutableSettingsFile = Boolean.getBoolean(ALLOW_EXECUTABLE_CONFIG_FILE_FLAG);
		// An empty path or the override flag skips the check entirely.
		if (StringUtils.isEmpty(configurationFilePath) || allowExecutableSettingsFile) {
			return;
		}

		// The match is case-insensitive on the path, so ".JSON" passes while ".js" or ".cjs"
		// throws.
		if (!StringUtils.endsWithOneOf(configurationFilePath.toLowerCase(),
				CollectionUtils.toArray(ALLOWED_SETTING_FILE_EXTENSIONS, String.class))) {
			throw new SecurityException("Invalid settings file extension for ESLint: '" + configurationFilePath
					+ "'. For security reasons, only the file extensions " + ALLOWED_SETTING_FILE_EXTENSIONS
					+ " are enabled by default. Use the JVM flag -D" + ALLOW_EXECUTABLE_CONFIG_FILE_FLAG
					+ "=true to allow arbitrary (potentially executable) setting file extensions like '.js' "
					+ "(discouraged!)");
		}
	}

}
