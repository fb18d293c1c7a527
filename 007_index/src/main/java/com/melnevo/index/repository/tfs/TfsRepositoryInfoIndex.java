package com.melnevo.index.repository.tfs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Index for storing infos about the state of the TFS repository as required for
 * continuous updates.
 */
@Index(name = "(dynamic)", options = EStorageOption.COMPRESSED, valueClasses = { String.class,
		Integer.class })
public class TfsRepositoryInfoIndex extends ProjectIndexWithDynamicNameBase implements IRollbackableIndex {

	/** The base name for the actual index names. */
	public static final String BASE_NAME = "tfs-repository-infos";

	/** Key to store the last revision that was scanned. */
	private static final String LAST_SCAN_KEY = "last-scan";

	/** Key to store the first revision that was scanned in the last update. */
	private static final String START_REVISION_KEY = "start-revision";

	/** Key to store the last revision that was scanned in the last update. */
	private static final String END_REVISION_KEY = "end-revision";

	/** Stores the branches that were detected in the last scan. */
	private static final String KNOWN_BRANCHES_KEY = "branches";

	private static final Logger LOGGER = LogManager.getLogger();

	/** Constructor */
	public TfsRepositoryInfoIndex(IStore store) {
		super(store);
	}

	/** Set known branches. */
	public void setKnownBranches(Collection<String> branches) throws StorageException {
		// Branches are sorted before serialization, so the same set always gives the same stored
		// bytes.
		store.putWithString(KNOWN_BRANCHES_KEY,
				StorageUtils.serialize(new ArrayList<>(CollectionUtils.sort(branches))));
	}

	/**
	 * Returns all branches that were known at the last scan.
	 * <p>
	 * If this is the first run and no branches are known yet, this returns the
	 * empty set!
	 */
	public Set<String> getKnownBranches() throws StorageException {
		Set<String> result = new HashSet<>();

		// A missing key yields no values, so the first run returns an empty set instead of
		// failing.
		ArrayList<String> values = StorageUtils.deserializeStringList(store.getWithString(KNOWN_BRANCHES_KEY));
		if (values != null) {
			result.addAll(values);
		}
		return result;
	}

	/** Returns the revision that was scanned last. */
	public OptionalInt getLastScanRevision() throws StorageException {
		return getOptionalIntValue(LAST_SCAN_KEY);
	}

	/** Sets the last scan revision */
	public void setLastScanRevision(int revision) throws StorageException {
		LOGGER.info("Setting last scan revision to " + revision);
		store.putWithString(LAST_SCAN_KEY, ByteArrayUtils.intToByteArray(revision));
	}

	// Stores the first revision scanned in the last update, as a byte-encoded int.
	public void setStartRevision(int revision) throws StorageException {
		store.putWithString(START_REVISION_KEY, ByteArrayUtils.intToByteArray(revision));
	}

	// Stores the last revision scanned in the last update, as a byte-encoded int.
	public void setEndRevision(int revision) throws StorageException {
		store.putWithString(END_REVISION_KEY, ByteArrayUtils.intToByteArray(revision));
	}

	public OptionalInt getStartRevision() throws StorageException {
		return getOptionalIntValue(START_REVISION_KEY);
	}

	public OptionalInt getEndRevision() throws StorageException {
		return getOptionalIntValue(END_REVISION_KEY);
	}

	// Missing keys give an empty OptionalInt, so callers can tell "never scanned" apart from
	// revision 0.
	private OptionalInt getOptionalIntValue(String key) throws StorageException {
		byte[] value = store.getWithString(key);
		if (value != null) {
			return OptionalInt.of(ByteArrayUtils.byteArrayToInt(value));
		}
		return OptionalInt.empty();
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		LOGGER.info("Clearing TFS repository infos due to rollback");
		// Every key is removed, whatever branches or timestamps are given, so the next update
		// starts as a first run with no known branches or revisions.
		StorageUtils.clearStore(store);
	}
}
