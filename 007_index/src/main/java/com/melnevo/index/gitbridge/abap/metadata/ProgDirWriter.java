/*
 * Writes the PROGDIR fragment shared by programs and function groups. It calls the no-argument
 * base constructor, so the abapGit root gets no serializer or serializer_version attributes.
 */
package com.melnevo.index.gitbridge.abap.metadata;

import com.melnevo.index.metadata.abap.AbapFileMetadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Meta data writer for programs and function groups
 */
class ProgDirWriter extends AbapGitMetaDataWriterBase {

    @Override
    protected void write(AbapFileMetadata metadata, XMLStreamWriter writer)
            throws XMLStreamException {
        writer.writeStartElement("PROGDIR");

        writeLeaf(writer, "NAME", extractFileName(metadata));
        // SUBC is omitted entirely when the program type is null.
        if (metadata.getProgramType() != null) {
            writeLeaf(writer, "SUBC", String.valueOf(metadata.getProgramType().getTypeValue()));
        }
        writer.writeEndElement();

    }

}
