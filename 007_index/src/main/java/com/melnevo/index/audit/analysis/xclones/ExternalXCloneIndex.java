package com.melnevo.index.audit.analysis.xclones;

import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ResultListCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Caches results of x-clone detection between the project and the specified
 * external repository.
 */
@Index(name = ExternalXCloneIndex.INDEX_NAME, options = { EStorageOption.NO_ROLLBACK,
		EStorageOption.COMPRESSED }, valueClasses = { ExternalXCloneStatus.class })
public class ExternalXCloneIndex extends IndexBase implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "ext-x-clones";

	/** The status key within the index. */
	private static final String STATUS_KEY = "status";

	/** Prefix for clone keys. */
	private static final byte[] CLONE_KEY_PREFIX = { 'c' };

	/** Constructor. */
	public ExternalXCloneIndex(IStore store) {
		// The store is supplied by the project storage system, which opens this index by its
		// class.
		super(store);
	}

	/** Returns the current status of the x-clone analysis. */
	public ExternalXCloneStatus getStatus() throws StorageException {
		// The status is kept under one fixed string key, separate from the clone keys under the
		// byte prefix.
		byte[] value = store.getWithString(STATUS_KEY);
		if (value == null) {
			// Before any detection has stored a status, a fresh one is returned that has no
			// trigger token and is not completed, so the first trigger may run.
			return new ExternalXCloneStatus("No detection scheduled");
		}
		return StorageUtils.deserialize(value);
	}

	/** Updates the current status of the x-clone analysis. */
	public void updateStatus(ExternalXCloneStatus status) throws StorageException {
		store.putWithString(STATUS_KEY, StorageUtils.serialize(status));
	}

	/** Adds a new clone class. */
	public void addCloneClass(ExternalXCloneClass cloneClass) throws StorageException {
		// Keys are the prefix followed by the encoded id, so a clone class with an id already
		// stored replaces the earlier entry.
		store.put(makeCloneKey(cloneClass.getId()), StorageUtils.serialize(cloneClass));
	}

	/** Returns all cached clone classes. */
	public List<ExternalXCloneClass> getAllCloneClasses() throws StorageException {
		ResultListCallback<ExternalXCloneClass> callback = new ResultListCallback<>();
		// Every clone class shares the one-byte prefix, so a prefix scan returns all of them and
		// never the status entry.
		store.scan(CLONE_KEY_PREFIX, callback);
		return callback.getResultOrThrowException();
	}

	/** Creates a key for writing clone class data. */
	private static byte[] makeCloneKey(int id) {
		return ByteArrayUtils.concat(CLONE_KEY_PREFIX, ByteArrayUtils.intToByteArray(id));
	}

	/** Clears all previously stored clones. */
	public void clearClones() throws StorageException {
		// Only keys under the clone prefix are removed; the stored status stays.
		store.removeByPrefix(CLONE_KEY_PREFIX);
	}

}
