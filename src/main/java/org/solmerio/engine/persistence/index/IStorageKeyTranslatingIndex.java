package org.solmerio.engine.persistence.index;

import com.melnevo.core.analysis.KeyDelta;

import java.util.Collection;
import java.util.Set;

import org.solmerio.engine.persistence.store.util.StorageKey;

/**
 * An index whose internal store keys differ from the keys it exposes, e.g. in key deltas of its store.
 */
public interface IStorageKeyTranslatingIndex {

	/**
	 * Translates internal store keys of the index to the keys the index exposes.
	 *
	 * @throws IllegalArgumentException
	 *             if a key is not a key of this index.
	 */
	Set<StorageKey> resolveToPublicKeys(Collection<StorageKey> keys) throws IllegalArgumentException;

	/** Translates both sides of a key delta of the index's store to the keys the index exposes. */
	default KeyDelta resolveDelta(KeyDelta delta) {
		return new KeyDelta(resolveToPublicKeys(delta.getAddedOrChangedKeys()),
				resolveToPublicKeys(delta.getDeletedKeys()));
	}
}
