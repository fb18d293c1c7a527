package com.melnevo.index.external.input;

import java.io.InputStream;

/**
 * Interface for outgoing external analysis archives transmitted to external storage systems.
 */
public interface IOutgoingExternalAnalysisArchive {

	/**
	 * Get an {@link InputStream} for reading the data of the archive.
	 *
	 * @return the data stream
	 */
	InputStream getDataStream();

	/**
	 * Get the data size of the archive.
	 *
	 * @return the data size in bytes
	 */
	long getDataSize();

	/**
	 * Get the target path of the archive.
	 *
	 * @return the target path
	 */
	String getTargetPath();
}
