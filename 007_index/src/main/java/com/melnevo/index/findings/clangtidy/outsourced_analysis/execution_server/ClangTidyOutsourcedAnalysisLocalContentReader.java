/*
 * Picks, from the files named in an analysis request, those whose content on the execution server
 * has the hash the requester sent. All paths are read from the basic token element index in one
 * batch. Each element is hashed with the Clang-Tidy content hash, and only matching elements are
 * kept, keyed by uniform path. Files that do not match are logged one by one at debug level, and
 * all paths left unmatched are then listed together in one error entry.
 */
package com.melnevo.index.findings.clangtidy.outsourced_analysis.execution_server;

import com.melnevo.index.findings.clangtidy.outsourced_analysis.ClangTidyOutsourcedAnalysisHashUtils;
import com.melnevo.index.resource.BasicTokenElementIndex;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Reads the local source code contents and creates {@link BasicTokenElementInfo}s from that, if the hashes match.
 */
public final class ClangTidyOutsourcedAnalysisLocalContentReader {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Compares the given content hashes with the content stored in the local basic token element index of the
	 * execution server.
	 * <p>
	 * If a hash matches, the local contents will be used for the analysis.
	 */
	public static Map<String, BasicTokenElementInfo> loadLocalBasicTokenElements(
			@Nullable UnresolvedCommitDescriptor commit, Map<String, String> fileContentHashes,
			BasicTokenElementIndex basicTokenElementIndex) throws StorageException {
		// Collects only the elements whose hashes match; it becomes the return value.
		Map<String, BasicTokenElementInfo> basicTokenElements = new HashMap<>();
		// A single batch lookup for every requested path, so a path the index lacks gives null
		// from get below, and that null goes straight to the hash function.
		Map<String, BasicTokenElementInfo> elements =
				basicTokenElementIndex.getTokenElementsByPath(fileContentHashes.keySet());

		for (Map.Entry<String, String> fileInfo : fileContentHashes.entrySet()) {
			String uniformPath = fileInfo.getKey();
			String contentHash = fileInfo.getValue();
			BasicTokenElementInfo elementOnExecutionServer = elements.get(uniformPath);
			// Each expected hash must be non-null, since equals is called on it. Matches are keyed
			// by the element's own uniform path, and the missing-file filter below checks request
			// keys against those keys.
			if (contentHash.equals(ClangTidyOutsourcedAnalysisHashUtils.generateClangTidyFileContentHash(elementOnExecutionServer))) {
				// Add local element with path
				basicTokenElements.put(elementOnExecutionServer.getUniformPath(), elementOnExecutionServer);
			} else {
				// The message names the branch and timestamp that were read, so a mismatch can be
				// traced to the exact state compared.
				LOGGER.debug("Content will not be used for analysis: Found '{}' reading at {}, but hashes did not match.",
						uniformPath, HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
			}
		}

		if (!basicTokenElements.isEmpty()) {
			LOGGER.debug("Found local content for {} file(s) at {}.", basicTokenElements.size(),
					HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
		}
		// Example: five paths requested and three matched gives 2, so the error names the two
		// requested paths with no entry in the result.
		int missingFiles = fileContentHashes.size() - basicTokenElements.size();
		if (missingFiles > 0) {
			// The unmatched paths are wrapped in single quotes and joined with commas, so the
			// whole set shows in one log line.
			LOGGER.error("Missing local content at {} for file(s): {}",
					HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()),
					fileContentHashes.entrySet().stream().filter(Predicate.not(
									entry -> basicTokenElements.containsKey(entry.getKey()))).map(Map.Entry::getKey)
							.map(StringUtils::surroundWithSingleQuotes).collect(Collectors.joining(", ")));
		}
		// A mutable HashMap holding only the matched files, which is empty if no hash matched.
		return basicTokenElements;
	}
}
