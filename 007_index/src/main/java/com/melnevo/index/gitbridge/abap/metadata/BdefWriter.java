/*
 * Writes the BDEF fragment of an abapGit metadata file, which the inherited stream writer nests
 * inside asx:values.
 */
package com.melnevo.index.gitbridge.abap.metadata;

import com.melnevo.index.metadata.abap.AbapFileMetadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.solmerio.engine.abap.EAbapObjectType;

/**
 * Metadata writer for BDEF objects
 */
class BdefWriter extends AbapGitMetaDataWriterBase {

    public BdefWriter() {
        // Passing the type sets the root serializer attribute to LCL_OBJECT_BDEF.
        super(EAbapObjectType.BDEF);
    }

    @Override
    protected void write(AbapFileMetadata metadata, XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement("BDEF");
        writeLeaf(writer, "NAME", extractFileName(metadata));
        writer.writeEndElement();
    }
}
