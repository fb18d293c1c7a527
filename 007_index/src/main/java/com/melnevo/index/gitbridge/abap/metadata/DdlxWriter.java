/*
 * Emits the DDLX fragment, which, unlike most sibling writers, nests the NAME leaf one level
 * deeper inside a METADATA element.
 */
package com.melnevo.index.gitbridge.abap.metadata;

import com.melnevo.index.metadata.abap.AbapFileMetadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.solmerio.engine.abap.EAbapObjectType;

class DdlxWriter extends AbapGitMetaDataWriterBase {

    public DdlxWriter() {
        super(EAbapObjectType.DDLX);
    }

    @Override
    protected void write(AbapFileMetadata metadata, XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement("DDLX");
        writer.writeStartElement("METADATA");
        writeLeaf(writer, "NAME", extractFileName(metadata));
        // Closes METADATA, then DDLX, mirroring the two starts above.
        writer.writeEndElement();
        writer.writeEndElement();
    }
}
