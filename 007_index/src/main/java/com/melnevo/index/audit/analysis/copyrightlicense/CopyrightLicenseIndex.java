package com.melnevo.index.audit.analysis.copyrightlicense;

import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * An index which saves the copyright/license information of the indexed files
 */
@Index(name = "copyright-license", options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class CopyrightLicenseIndex implements IProjectIndex {

	// Values are stored per uniform path, so each file holds at most one entry; writing again for
	// the same path replaces the previous one.
	private final ValueIndex<CopyrightLicenseInfo> delegate;

	public CopyrightLicenseIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Remove the copyright/license information details of the element with the
	 * given uniformPath from the index.
	 */
	public void removeCopyrightLicenseInfo(String uniformPath) throws StorageException {
		// Removing a path that has no entry is expected here, because the updater removes entries
		// for files without license comments.
		delegate.removeValue(uniformPath);
	}

	/**
	 * Remove the copyright/license information details of the elements with the
	 * given uniformPaths from the index.
	 */
	public void removeCopyrightLicenseInfo(List<String> uniformPaths) throws StorageException {
		delegate.removeValues(uniformPaths);
	}

	/**
	 * Add details of the copyright/license information to the given file.
	 */
	public void setCopyrightLicenseInfo(String uniformPath, CopyrightLicenseInfo copyrightLicenseInfo)
			throws StorageException {
		delegate.setValue(uniformPath, copyrightLicenseInfo);
	}

	/**
	 * Get the details of the copyright/license information for each of the files with
	 * the given uniformPaths.
	 */
	public List<CopyrightLicenseInfo> getCopyrightLicenseInfo(List<String> uniformPaths)
			throws StorageException {
		// Returns one result per requested path, in the order given.
		return delegate.getValues(uniformPaths);
	}

	/**
	 * Get the details of the copyright/license information for the given file.
	 */
	public CopyrightLicenseInfo getCopyrightLicenseInfo(String uniformPath) throws StorageException {
		return delegate.getValue(uniformPath);
	}

	/**
	 * Get the details of the copyright/license information for all files whose
	 * file path starts with the given prefix.
	 */
	public PairList<String, CopyrightLicenseInfo> getCopyrightLicenseInfoForPathsStartingWith(String pathPrefix)
			throws StorageException {
		// Matching is a plain string prefix on the uniform path, so a prefix such as "src/a" also
		// returns entries under "src/ab".
		return delegate.getEntriesStartingWith(pathPrefix);
	}
}
