package com.melnevo.service.precommit;

import static org.solmerio.engine.index.shared.PreCommit3Result.EPrecommit3ErrorType.FILE_EXCLUDED_BY_PROJECT_CONFIGURATION;
import static org.solmerio.engine.index.shared.PreCommit3Result.EPrecommit3ErrorType.NO_VALID_CONNECTOR;
import static org.solmerio.engine.index.shared.PreCommit3Result.PreCommit3ErrorDetail.createFileIndependentError;

import com.google.common.collect.Sets;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.index.repository.RepositoryOriginalPathIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.PreCommit3Result;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Filters the uploaded files for pre-commit analysis, based on the project configuration (include/exclude path
 * pattern and content excludes).
 */
public class PreCommitUploadDataFilter {

	/**
	 * Prefix used for internal snippet-analysis file names. Such files are not checked against the include/exclude
	 * path patterns and content excludes of the connectors, but only against the accepted languages.
	 */
	public static final String INTERNAL_SNIPPET_ANALYSIS_FILE_PREFIX = "snippet-analysis-file";

	private final List<RepositoryConnectorShallowConfig> connectorShallowConfigs;
	private final RepositoryOriginalPathIndex originalPathIndex;

	public PreCommitUploadDataFilter(List<RepositoryConnectorShallowConfig> connectorShallowConfigs,
			RepositoryOriginalPathIndex originalPathIndex) {
		this.connectorShallowConfigs = connectorShallowConfigs;
		this.originalPathIndex = originalPathIndex;
	}

	/**
	 * Filters the given {@code uploadData} according to the connectors of this PreCommitUploadDataFilter.
	 * 
	 * @param uploadData
	 *            maps uniform paths to file content (which may be null) for pre-commit analysis for a given project.
	 * @param acceptedLanguages
	 *            the languages for which precommit analysis is currently supported.
	 * @param errorCallback
	 *            is invoked for any errors that occur during the filtering of the data.
	 * 
	 * @return the entries of the given {@code uploadData} that would be used by at least one of the current
	 *         repository connectors.
	 */
	public Map<String, String> filterUploadData(Map<String, @Nullable String> uploadData,
			Set<ELanguage> acceptedLanguages, Consumer<PreCommit3Result.PreCommit3ErrorDetail> errorCallback)
			throws StorageException {

		// Source-library connectors and connector types that pre-commit ignores never retain
		// files, so they are dropped before any file is checked.
		List<RepositoryConnectorShallowConfig> relevantConnectors = connectorShallowConfigs.stream()
				.filter(config -> !config.sourceLibraryConnector)
				.filter(config -> !ERepositoryConnector.isIgnoredByPreCommit3(
						ERepositoryConnector.findByReadableName(config.getType())))
				.toList();

		// Without a usable connector every file would be rejected, so one file-independent error
		// replaces the per-file errors.
		if (relevantConnectors.isEmpty()) {
			errorCallback.accept(createFileIndependentError(NO_VALID_CONNECTOR,
					"The project has no connector which accepts pre-commits.", true));
			return Collections.emptyMap();
		}

		// Files retained by an earlier connector are removed from this set, so later connectors do
		// not check them again.
		Set<String> notYetRetainedUniformPaths = new HashSet<>(uploadData.keySet());
		HashMap<String, String> retainedUploadData = new HashMap<>(uploadData.size());

		// For files no connector has retained so far, we take note of the reason preventing inclusion.
		HashMap<String, EExclusionReason> exclusionReasonForUniformPaths = new HashMap<>(uploadData.size());

		// A file is kept if any connector includes it; connectors are tried in list order.
		for (RepositoryConnectorShallowConfig connectorShallowConfig : relevantConnectors) {
			filterAgainstConnector(connectorShallowConfig, uploadData, notYetRetainedUniformPaths,
					retainedUploadData, acceptedLanguages, exclusionReasonForUniformPaths);
			// The reason map is only filled for checked paths, so an empty map means the last
			// connector left nothing excluded and the remaining connectors can be skipped.
			if (exclusionReasonForUniformPaths.isEmpty()) {
				// Retained files for all given uniformPaths.
				break;
			}
		}
		// Entries left here were rejected by every connector that checked them; each gets one
		// error with the reason kept for it.
		for (Map.Entry<String, EExclusionReason> entry : exclusionReasonForUniformPaths.entrySet()) {
			String uniformPath = entry.getKey();
			EExclusionReason reason = entry.getValue();
			// No connector has been configured which would include the file in the upload.
			errorCallback.accept(PreCommit3Result.PreCommit3ErrorDetail.createErrorForFile(
					FILE_EXCLUDED_BY_PROJECT_CONFIGURATION, reason.getMessage(uniformPath),
					uniformPath, true));
		}
		return retainedUploadData;
	}

	private void filterAgainstConnector(RepositoryConnectorShallowConfig connectorShallowConfig,
			Map<String, @Nullable String> uploadData, Set<String> notYetRetainedUniformPaths,
			HashMap<String, String> retainedUploadData, Set<ELanguage> acceptedLanguages,
			HashMap<String, EExclusionReason> exclusionReasonForUniformPaths) throws StorageException {

		// Looks up all uploaded paths, not only those still unretained, because the lookup depends
		// on this connector's repository.
		Map<String, String> originalPathMap = originalPathIndex.getRepositoryPaths(
				connectorShallowConfig.getRepositoryIdentifier(), new ArrayList<>(uploadData.keySet()));
		// Files the current connectorShallowConfig would include are retained, otherwise the reason for exclusion is
		// recorded in exclusionReasonForUniformPaths.
		for (String uniformPath : notYetRetainedUniformPaths) {
			String fileContent = uploadData.get(uniformPath);
			EExclusionReason exclusionReason = determineWhetherConnectorWouldIncludeFile(uniformPath, fileContent,
					connectorShallowConfig, originalPathMap, acceptedLanguages);
			if (exclusionReason == EExclusionReason.NONE) {
				retainedUploadData.put(uniformPath, fileContent);
				// Clears any reason an earlier connector recorded, so only files that no connector
				// retained are reported.
				exclusionReasonForUniformPaths.remove(uniformPath);
			} else {
				// When several connectors reject a file, the reason kept is the one declared
				// earliest in the enum. CONTENT_EXCLUDE comes before INCLUDE_EXCLUDE_PATTERN, so
				// it wins if both occur. Reordering the constants changes which message is
				// reported.
				exclusionReasonForUniformPaths.putIfAbsent(uniformPath, exclusionReason);
				// Always record the reason that comes first in enum order.
				if (exclusionReasonForUniformPaths.get(uniformPath).compareTo(exclusionReason) > 0) {
					exclusionReasonForUniformPaths.put(uniformPath, exclusionReason);
				}
			}

		}

		// Uniform paths retained by the current connectorShallowConfig are not considered for the further
		// connectors.
		notYetRetainedUniformPaths.removeAll(retainedUploadData.keySet());
	}

	/**
	 * Determines whether the given {@code connectorShallowConfig} would include the given {@code uniformPath} in the
	 * pre-commit-analysis, and whether the file content is acceptable per the {@code connectorShallowConfig}.
	 * 
	 * @param uniformPath
	 *            the uniform path.
	 * @param fileContent
	 *            the file content. No file-content check is done if it is null.
	 * @param connectorShallowConfig
	 *            the config of the connector, which is checked for whether it would include {@code uniformPath}.
	 * @param acceptedLanguages
	 *            the languages for which precommit analysis is currently supported. Only used if
	 *            {@code uniformPath} is an internal snippet-analysis file.
	 * @param originalPathMap
	 *            maps uniform paths to the original path of the corresponding repository.
	 * @return the reason for exclusion. {@link EExclusionReason#NONE} iff. the file shall be uploaded.
	 */
	private static EExclusionReason determineWhetherConnectorWouldIncludeFile(String uniformPath,
			@Nullable String fileContent, RepositoryConnectorShallowConfig connectorShallowConfig,
			Map<String, String> originalPathMap, Set<ELanguage> acceptedLanguages) {

		// Snippet files skip all path and content checks and depend only on whether their path
		// maps to an accepted language.
		if (uniformPath.startsWith(INTERNAL_SNIPPET_ANALYSIS_FILE_PREFIX)) {
			if (Sets.intersection(acceptedLanguages, ELanguage.getAllLanguagesForPath(uniformPath))
					.isEmpty()) {
				// A language mismatch is reported as an include/exclude-pattern exclusion because
				// no separate reason exists.
				return EExclusionReason.INCLUDE_EXCLUDE_PATTERN;
			}
			return EExclusionReason.NONE;
		}

		if (!fileIsIncluded(uniformPath, connectorShallowConfig, originalPathMap)) {
			return EExclusionReason.INCLUDE_EXCLUDE_PATTERN;
		}

		// Content excludes apply only after the path is included, and are skipped when the content
		// is null.
		if (fileContent != null && connectorShallowConfig.isContentExcluded(fileContent)) {
			return EExclusionReason.CONTENT_EXCLUDE;
		}
		return EExclusionReason.NONE;
	}

	/**
	 * Returns {@code true} if the given uniformPath is included in the analysis (either as uniform path or as
	 * original repository path) for that repository.
	 */
	private static boolean fileIsIncluded(String uniformPath, RepositoryConnectorShallowConfig connectorShallowConfig,
			Map<String, String> originalPathMap) {
		// First check whether the path without the prepended repository identifier is included.
		String uniformPathWithoutRepoIdentifier = StringUtils.stripPrefix(uniformPath,
				connectorShallowConfig.getPrependedRepositoryIdentifier());
		// Three path forms are tried in turn and any one match includes the file.
		if (connectorShallowConfig.fileIsIncluded(uniformPathWithoutRepoIdentifier)) {
			return true;
		}

		// Else check whether the original path of the corresponding repository is included, if one exists.
		String repositoryPath = originalPathMap.get(uniformPath);
		// Paths without an entry in the original-path index only get the other two checks.
		if (repositoryPath != null && connectorShallowConfig.fileIsIncluded(repositoryPath)) {
			return true;
		}

		// Finally check whether the path is included when the connector's path transformations are applied.
		return connectorShallowConfig.fileIsIncludedWithTransformations(uniformPathWithoutRepoIdentifier);
	}

	/**
	 * Declaration order is significant: the filter compares constants and keeps the lowest one as
	 * a file's reason.
	 */
	@VisibleForTesting
	enum EExclusionReason {
		/** The file is not excluded from pre-commit analysis. */
		NONE(null),
		/** The file has been excluded by a "content-exclude" clause in the project configuration. */
		CONTENT_EXCLUDE("%s is excluded by project content-exclude pattern."),

		/** The file has been excluded by an include/exclude-path clause in the project configuration. */
		INCLUDE_EXCLUDE_PATTERN("%s is excluded by project include/exclude-path pattern.");

		private final String message;

		EExclusionReason(String message) {
			this.message = message;
		}

		/**
		 * Formats the message of this reason, replacing its {@code %s} parameter with the given
		 * {@code uniformPath}. Returns null if this reason has no message.
		 */
		@VisibleForTesting
		String getMessage(String uniformPath) {
			// Only NONE has a null message; it is never reported, because NONE entries are removed
			// from the reason map.
			if (message == null) {
				return null;
			}
			return String.format(message, uniformPath);
		}
	}
}
