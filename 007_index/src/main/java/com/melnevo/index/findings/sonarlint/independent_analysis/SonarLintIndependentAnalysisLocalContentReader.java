/*
 * Reads file content stored on this server for the files an external analysis asks about, keyed by
 * the hash the caller sent for each file. readLocalContentByHash first checks that the project id
 * and the commit are given together, then opens that project's storage. getTokensByHash then reads
 * the "content" index at the commit's branch and timestamp, and addTokenInfoIfAvailable keeps an
 * entry only when hashing the stored path and text gives back the requested hash. All methods are
 * static and share no state beyond the logger.
 */
package com.melnevo.index.findings.sonarlint.independent_analysis;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.SchemaNotFoundException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Reads local file content for analysis hosted on the local Melnevo server. */
public final class SonarLintIndependentAnalysisLocalContentReader {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Read locally hosted file content for analysis via {@link ISonarLintIndependentAnalysisServiceApi}.
	 *
	 * @return A mapping of a file's {@link SonarLintFileInfo#hash()} to its {@link TokenElementInfo}.
	 */
	public static Map<String, TokenElementInfo> readLocalContentByHash(
			IndexLayer indexLayer,
			@Nullable IProjectId projectId,
			@Nullable UnresolvedCommitDescriptor commit,
			List<SonarLintFileInfo> fileInfos
	) throws StorageException {
		// When neither value is given, reading local content is simply switched off and an empty
		// map is returned instead of an error.
		if (projectId == null && commit == null) {
			LOGGER.debug(
					"External SonarLint analysis request without project id and commit descriptor. Continuing " +
							"without local file contents."
			);
			return CollectionUtils.emptyMap();
		}

		// Exactly one missing value counts as a misconfigured request; for example, a project id
		// with a null commit throws here rather than silently skipping content.
		if (projectId == null || commit == null) {
			throw new StorageException(
					"Provided project id '" + projectId + "' and commit descriptor '" + commit + "'. Please provide " +
							"both to enable reading content from server storage or none to disable reading content."
			);
		}

		// A null here means the project's schema was not found, and that is reported to the caller
		// as an unknown project id.
		ProjectStorageSystem projectStorage = tryOpenProjectStorage(indexLayer, projectId);
		if (projectStorage == null) {
			throw new StorageException(
					"External SonarLint analysis request referenced unknown project id '" + projectId + "'.");
		}
		LOGGER.debug("Continuing independent SonarLint analysis with local file content from project id '{}'.",
				projectId
		);
		return getTokensByHash(fileInfos, projectStorage, commit);
	}

	/**
	 * Only SchemaNotFoundException is turned into null; any other StorageException from opening
	 * the storage propagates unchanged.
	 */
	private static @Nullable ProjectStorageSystem tryOpenProjectStorage(IndexLayer indexLayer, IProjectId projectId) throws StorageException {
		try {
			return indexLayer.openNonCommitResolvingProjectStorageSystem(projectId);
		} catch (SchemaNotFoundException e) {
			return null;
		}
	}

	private static Map<String, TokenElementInfo> getTokensByHash(
			List<SonarLintFileInfo> fileInfos,
			ProjectStorageSystem projectStorage,
			UnresolvedCommitDescriptor commit
	) throws StorageException {
		// Opening the index with a read timestamp makes the content reflect the branch state at
		// the commit's time, not the latest state.
		TokenElementIndex tokenElementIndex = projectStorage.openProjectIndex(
				TokenElementIndex.class,
				"content",
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp())
		);
		Map<String, TokenElementInfo> tokensByHash = new HashMap<>();
		// Walks the file infos and the elements looked up for their uniform paths side by side, so
		// each file info is checked against the element read for its own path.
		CollectionUtils.forEach(
				fileInfos,
				tokenElementIndex.getTokenElements(CollectionUtils.map(fileInfos, SonarLintFileInfo::uniformPath)),
				(fileInfo, tokenElementInfo) -> addTokenInfoIfAvailable(tokensByHash, commit, fileInfo, tokenElementInfo)
		);
		if (!tokensByHash.isEmpty()) {
			LOGGER.debug(
					"Found local content for {} file(s) by {}.",
					tokensByHash::size,
					() -> HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp())
			);
		}
		// Files whose content was absent or did not match by hash have no map entry; for example,
		// 5 requested and 3 matched gives 2 missing, which are logged as an error.
		int missingFiles = fileInfos.size() - tokensByHash.size();
		if (missingFiles > 0) {
			// The suppliers defer building the quoted, comma-joined path list until the error
			// message is actually written.
			LOGGER.error(
					"Missing local content at {} for file(s): {}",
					() -> HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()),
					() -> fileInfos.stream()
							.filter(Predicate.not(fileInfo -> tokensByHash.containsKey(fileInfo.hash())))
							.map(SonarLintFileInfo::uniformPath)
							.map(StringUtils::surroundWithSingleQuotes)
							.collect(Collectors.joining(", "))
			);
		}
		return tokensByHash;
	}

	/**
	 * Adds the element under the requested hash only when it exists and its content hashes to that
	 * same value; otherwise the file stays missing.
	 */
	private static void addTokenInfoIfAvailable(
			Map<String, TokenElementInfo> tokensByHash,
			UnresolvedCommitDescriptor commit,
			SonarLintFileInfo fileInfo,
			TokenElementInfo contentInfo
	) {
		// A null element means the index holds nothing for that path at the requested time.
		if (contentInfo == null) {
			return;
		}
		// Recomputing the hash from the stored path and text ensures the server's content equals
		// what the client analysed; on a mismatch the entry is left out and only a debug line is
		// written.
		if (fileInfo.hash().equals(SonarLintIndependentAnalysisUtils
				.generateSonarLintFileHash(contentInfo.getUniformPath(), contentInfo.getText()))) {
			tokensByHash.put(fileInfo.hash(), contentInfo);
		} else {
			LOGGER.debug(
					"Content will not be used for analysis: Found '{}' reading from {}, but hashes did not match.",
					fileInfo.uniformPath(),
					HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp())
			);
		}
	}
}
