// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core.persistence;

import java.io.File;

/** A store of persisted data in a directory of the file system. */
public class FilesystemPersistenceStore {

	private final File directory;

	/** Creates a store in the given directory; the directory is created when data is written. */
	public FilesystemPersistenceStore(File directory) {
		this.directory = directory;
	}

	/** Returns the store in the sub-directory with the given name. */
	public FilesystemPersistenceStore getChildStore(String childName) {
		return new FilesystemPersistenceStore(new File(directory, childName));
	}

	/** Returns the directory of this store. */
	protected File getDirectory() {
		return directory;
	}
}
