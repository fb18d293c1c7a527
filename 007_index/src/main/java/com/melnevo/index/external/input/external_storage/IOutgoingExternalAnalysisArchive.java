package com.melnevo.index.external.input.external_storage;

import java.io.InputStream;

import org.jspecify.annotations.NullMarked;

/**
 * A zip file as packaged to send it through an {@link ExternalStorageBackend}.
 */
@NullMarked
public interface IOutgoingExternalAnalysisArchive {

    /** @return a stream of the archive data. */
    InputStream getDataStream();

    /** @return the size of the archive data in bytes. */
    long getDataSize();

    /**
     * Object key relative to the storage root, with no leading slash; segments are joined by '/'.
     */
    String getTargetPath();
}
