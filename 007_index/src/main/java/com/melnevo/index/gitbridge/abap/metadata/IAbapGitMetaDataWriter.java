package com.melnevo.index.gitbridge.abap.metadata;

import com.melnevo.index.metadata.abap.AbapFileMetadata;

import java.io.OutputStream;

import javax.xml.stream.XMLStreamException;

/**
 * Meta data writers used for writing static abapgit.org xml fragments into a given stream
 */
public interface IAbapGitMetaDataWriter {

    /**
     * Writes meta data for a given file into a given output stream, a single file can consist of
     * several static meta data fragments
     */
    void write(AbapFileMetadata metadata, OutputStream outputStream) throws XMLStreamException;
}
