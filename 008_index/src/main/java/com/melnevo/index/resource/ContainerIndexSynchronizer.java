/*
 * Supplies the container synchronization with changes from the token element index. Added, changed
 * and deleted keys come from the content delta, and hashes come from digesting each changed
 * element's text read from the read-only content index; the base class's execute asks for the
 * changed keys, then their hashes, then the deleted keys.
 */
package com.melnevo.index.resource;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/** Synchronizes the {@link ContainerIndex} with the changes of the {@link TokenElementIndex}. */
public class ContainerIndexSynchronizer extends ContainerSynchronizerBase {

	/** Delta on content index. */
	@DeltaSource.Dynamic(TokenElementIndex.class)
	private KeyDelta contentDelta;

	/** The content index. */
	@IndexAccess.Dynamic(EIndexAccessMode.READ_ONLY)
	private TokenElementIndex contentIndex;

	@Override
	protected List<@Nullable String> getContentHashesForAddedOrChangedKeys(List<String> addedOrChangedKeys)
			throws StorageException {
		List<TokenElementInfo> fileInfos = contentIndex.getTokenElements(addedOrChangedKeys);
		// A null element or null text maps to a null hash at the same position, so hashes stay
		// aligned with keys and the base class logs and skips those entries.
		return fileInfos.stream().map(info -> Optional.ofNullable(info).map(BasicTokenElementInfo::getText)
				.map(ContainerInfo::calculateContentDigest).orElse(null)).collect(Collectors.toList());
	}

	@Override
	protected List<String> getAddedOrChangedFiles() {
		return contentDelta.getAddedOrChangedKeysAsStrings();
	}

	@Override
	protected List<String> getDeletedKeys() {
		return contentDelta.getDeletedKeysAsStrings();
	}
}
