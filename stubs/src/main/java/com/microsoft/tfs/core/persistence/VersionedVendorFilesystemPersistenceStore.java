// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core.persistence;

import java.io.File;

/**
 * A file system store for the data of one vendor's application version. Its child stores are of
 * the same type.
 */
public class VersionedVendorFilesystemPersistenceStore extends FilesystemPersistenceStore {

	/** Creates a store in the given directory. */
	public VersionedVendorFilesystemPersistenceStore(File directory) {
		super(directory);
	}

	/** Returns the store in the sub-directory with the given name, of this same type. */
	@Override
	public VersionedVendorFilesystemPersistenceStore getChildStore(String childName) {
		return new VersionedVendorFilesystemPersistenceStore(new File(getDirectory(), childName));
	}
}
