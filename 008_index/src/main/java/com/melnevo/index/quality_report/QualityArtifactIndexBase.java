package com.melnevo.index.quality_report;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.Nullable;

/**
 * Basic functionality for all implementations of this class.
 *
 * @param QUALITY_ARTIFACT Class for the type of quality artifact stored in this index, e.g. {@link QualityReport}.
 */
public abstract class QualityArtifactIndexBase<QUALITY_ARTIFACT extends QualityArtifactWithMetaInfo> {

	/** The delegate object to read/write the stored quality artifacts. */
	private final ValueIndex<QUALITY_ARTIFACT> delegate;

	/** Initialize the index on top of the given store. */
	protected QualityArtifactIndexBase(IStore store) {
		// Values are stored through Java serialization, so every stored artifact and everything it
		// references must stay serializable.
		delegate = ValueIndex.forSerializable(store);
	}

	/** Reads the given quality artifact by ID from the index. */
	@Nullable
	public QUALITY_ARTIFACT getById(String id) throws StorageException {
		return delegate.getValue(id);
	}

	/** Stores the given quality artifact in the index, assigning a new unique id to it. */
	public void storeQualityArtifactWithNewId(QUALITY_ARTIFACT artifact) throws StorageException {
		// Id generation and the write run under one lock so two concurrent stores cannot compute
		// and claim the same id.
		delegate.runLocked("update", () -> {
			String key = generateIdForNewArtifact();
			// The artifact is mutated before storing; the caller's instance carries the new id
			// afterwards.
			artifact.getMetaInfo().setId(key);
			delegate.setValue(key, artifact);
		});
	}

	/** Removes the given quality artifact from the index by ID. */
	public void remove(QUALITY_ARTIFACT artifact) throws StorageException {
		// Relies on the artifact already having an id; one that was never stored has a null id.
		delegate.removeValue(artifact.getMetaInfo().getId());
	}

	/**
	 * Generates a new id for a quality artifact. This is the first unused number, starting after the number of
	 * existing keys.
	 * 
	 * @return the new ID.
	 */
	private String generateIdForNewArtifact() throws StorageException {
		// Starting at size plus one skips most taken ids. For example, keys {1, 2, 4} give size 3,
		// so the search starts at 4, finds it taken and returns 5. Ids freed by removal below that
		// start are not reused.
		Set<String> existingKeys = new HashSet<>(delegate.getAllKeys());
		int newKey = existingKeys.size() + 1;
		while (existingKeys.contains(String.valueOf(newKey))) {
			newKey++;
		}
		return String.valueOf(newKey);
	}

	/** Returns all existing {@link QUALITY_ARTIFACT}s stored in this index. */
	public PairList<String, QUALITY_ARTIFACT> getAllQualityArtifacts() throws StorageException {
		return delegate.getAllEntries();
	}

	/** Overwrites the given {@link QUALITY_ARTIFACT} with the passed instance. */
	public void setQualityArtifact(String id, QUALITY_ARTIFACT qualityArtifact) throws StorageException {
		// Writes under the given id without touching the meta info id, so the caller must keep the
		// two consistent.
		delegate.setValue(id, qualityArtifact);
	}
}
