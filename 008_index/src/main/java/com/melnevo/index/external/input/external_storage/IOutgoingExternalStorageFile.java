package com.melnevo.index.external.input.external_storage;

import java.io.InputStream;

/**
 * A reference to a file that should be stored in an external storage.
 */
public interface IOutgoingExternalStorageFile {

	/**
	 * The caller is responsible for closing the returned stream.
	 */
	InputStream getDataStream();

	/**
	 * Expected to match the number of bytes the stream delivers.
	 */
	long getContentSizeInBytes();

	String getTargetPath();

}
