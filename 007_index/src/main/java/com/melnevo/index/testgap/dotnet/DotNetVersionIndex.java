package com.melnevo.index.testgap.dotnet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

@Index(name = DotNetVersionIndex.INDEX_NAME, options = { EStorageOption.BACKUP, EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK })
/**
 * Index holding the program version &lt;-&gt; timestamp mapping.
 */
public class DotNetVersionIndex implements IProjectIndex {

	public static final String INDEX_NAME = "dot-net-program-versions";

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * This index is a row sorted index which has as row key the version names and
	 * as value the timestamp.
	 */
	private final ValueIndex<CommitDescriptor> delegate;

	public DotNetVersionIndex(IStore store) {
		this.delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Sets the commit info to the given version name unless already exists. If it
	 * exists, this will only print a warning but not change the index. Returns the
	 * configured commit info.
	 */
	public CommitDescriptor setCommitForVersionUnlessItExists(String version, CommitDescriptor newCommit)
			throws StorageException {
		// Read-then-write is not atomic; two concurrent calls can both see no entry and the later
		// write wins.
		CommitDescriptor oldCommit = delegate.getValue(version);
		// An equal existing commit falls through and is rewritten with the same value.
		if (oldCommit != null && !oldCommit.equals(newCommit)) {
			LOGGER.warn("You uploaded new symbol files for an already existing version, but the timestamps for both "
					+ "uploads are different (was " + oldCommit + ", is now " + newCommit
					+ "). Using the timestamp from the first upload and merging" + " the mappings from both uploads.");
			// Returns the first commit so callers keep using the original timestamp for this
			// version.
			return oldCommit;
		}

		delegate.setValue(version, newCommit);
		return newCommit;
	}

	/**
	 * Lists all existing versions in the index.
	 */
	public PairList<String, CommitDescriptor> getAllVersions() throws StorageException {
		return delegate.getAllEntries();
	}

	/**
	 * Sets the given list of versions to the index.
	 */
	public void setVersions(PairList<String, CommitDescriptor> versions) throws StorageException {
		delegate.setValues(versions);
	}

	/**
	 * Gets the associated commit info for the version or null if there is no such
	 * version in the index.
	 */
	public @Nullable CommitDescriptor getVersionCommit(String versionName) throws StorageException {
		// Returns null when the version is absent.
		return delegate.getValue(versionName);
	}

	/**
	 * Removes the given version name from the index.
	 */
	public void removeVersion(String versionName) throws StorageException {
		delegate.removeValue(versionName);
	}
}
