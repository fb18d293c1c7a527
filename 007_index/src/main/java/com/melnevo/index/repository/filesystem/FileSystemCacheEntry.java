package com.melnevo.index.repository.filesystem;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Contains a file's filesystem-specific metadata besides its contents (e.g. its
 * last modification date).
 */
@IndexValueClass
public class FileSystemCacheEntry implements Serializable {

	/**
	 * Instances are stored serialized in the cache index, so changing fields breaks reading
	 * entries already stored.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Path to the file relative to the directory that forms the repository
	 * location.
	 */
	private final String path;

	/** File contents. */
	private final byte[] contents;

	/**
	 * Last modified timestamp of this file.
	 */
	private final long lastModified;

	/** Creates a cache entry. */
	public FileSystemCacheEntry(String path, byte[] contents, long lastModified) {
		this.path = path;
		// The array is kept as given, not copied; changing it afterwards changes the entry.
		this.contents = contents;
		this.lastModified = lastModified;
	}

	/** Returns the path. */
	public String getPath() {
		return path;
	}

	/** Returns the contents. */
	public byte[] getContents() {
		return contents;
	}

	/** Returns the timestamp this file was last modified on the filesystem. */
	public long getLastModified() {
		return lastModified;
	}

	@Override
	public String toString() {
		// Only the relative path is printed, not the contents.
		return path;
	}
}
