/*
 * Feeds the base container synchronizer from the "content" token element index. Added, changed and
 * deleted keys come from the content delta, and each added or changed key gets a content hash
 * computed from its element's text.
 */
package com.melnevo.index.resource;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Synchronizes the {@link ContainerIndex} when using the {@link TokenElementIndex}
 * as content source.
 */
public class ContainerIndexSynchronizer extends ContainerSynchronizerBase {

	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	@Override
	protected List<String> getContentHashesForAddedOrChangedKeys(List<String> addedOrChangedKeys)
			throws StorageException {
		// The base class pairs hash i with key i, so this list must keep the keys' order and
		// length.
		List<TokenElementInfo> fileInfos = contentIndex.getTokenElements(addedOrChangedKeys);
		// Hashing goes through ContainerInfo.calculateContentDigest so stored file hashes share
		// one format.
		return fileInfos.stream().map(BasicTokenElementInfo::getText)
				.map(ContainerInfo::calculateContentDigest)
				.collect(Collectors.toList());
	}

	@Override
	protected List<String> getAddedOrChangedFiles() {
		return contentDelta.getAddedOrChangedKeysAsStrings();
	}

	/**
	 * Deleted keys are removed from their parent containers before added or changed keys are
	 * inserted.
	 */
	@Override
	protected List<String> getDeletedKeys() {
		return contentDelta.getDeletedKeysAsStrings();
	}
}
