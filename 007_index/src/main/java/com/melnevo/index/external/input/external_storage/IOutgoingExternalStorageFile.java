package com.melnevo.index.external.input.external_storage;

import java.io.InputStream;

import org.jspecify.annotations.NullMarked;

/**
 * Interface representing a file stored in an external storage.
 */
@NullMarked
public interface IOutgoingExternalStorageFile {

	/**
	 * @return A stream over the binary contents of the file.
	 */
	InputStream getDataStream();

	/**
	 * Size of the contents
	 */
	long getContentSizeInBytes();

	/**
	 * @return The path where this file will be stored.
	 */
	String getTargetPath();

}
