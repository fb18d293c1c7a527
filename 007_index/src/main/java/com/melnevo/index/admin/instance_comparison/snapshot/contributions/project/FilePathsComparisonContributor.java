/*
 * Builds the file contents contribution for one project. It opens the project's "content" token
 * element index with the contributor's history access option and reads every path/text pair. It
 * then replaces each text by its murmur3 128-bit hash and wraps the result under the contributor
 * name "File Contents". The snapshot therefore holds a fixed-size hash per file instead of the
 * file text.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

public class FilePathsComparisonContributor extends ProjectComparisonContributorBase {

	public FilePathsComparisonContributor(IndexLayer indexLayer, InternalProjectId internalProjectId,
			PublicProjectId publicProjectId, long endTimestamp, boolean detailed, @Nullable String branchName) {
		super(indexLayer, endTimestamp, detailed, internalProjectId, publicProjectId, branchName);
	}

	@Override
	public FilePathsComparisonContribution createComparisonInput() throws StorageException {
		TokenElementIndex contentIndex = (TokenElementIndex) getProjectStorageSystem()
				.openProjectIndex(TokenElementIndex.class, "content", getHistoryAccessOption());
		// Each pair holds the file path first and its token element info second.
		PairList<String, TokenElementInfo> contentEntries = contentIndex.getAllTokenElements();
		return new FilePathsComparisonContribution("File Contents", publicProjectId.toString(), hashEntries(contentEntries));
	}

	private static Map<String, String> hashEntries(PairList<String, TokenElementInfo> contentEntries) {
		// mapSecond keeps the paths and replaces only the second element, so toMap yields path ->
		// hash.
		return contentEntries.mapSecond(FilePathsComparisonContributor::hashContent).toMap();
	}

	private static String hashContent(TokenElementInfo tokenInfo) {
		// The text is encoded as UTF-8 before hashing, and HashCode.toString renders the 128-bit
		// result as 32 lowercase hex characters. Equal texts therefore give equal strings on both
		// instances.
		return Hashing.murmur3_128().newHasher().putString(tokenInfo.getText(), Charsets.UTF_8).hash().toString();
	}
}
