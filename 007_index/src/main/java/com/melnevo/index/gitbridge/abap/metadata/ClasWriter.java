/*
 * Emits the VSEOCLASS fragment with the class name, which the inherited stream writer nests inside
 * asx:values.
 */
package com.melnevo.index.gitbridge.abap.metadata;

import com.melnevo.index.metadata.abap.AbapFileMetadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.solmerio.engine.abap.EAbapObjectType;

/**
 * Metadata writer for class objects
 */
class ClasWriter extends AbapGitMetaDataWriterBase {

    public ClasWriter() {
        super(EAbapObjectType.CLAS);
    }

    @Override
    protected void write(AbapFileMetadata metadata, XMLStreamWriter writer)
            throws XMLStreamException {
        writer.writeStartElement("VSEOCLASS");
        // The name comes from the file path, upper-cased, with each '!' turned into '/'.
        writeLeaf(writer, "CLSNAME", extractFileName(metadata));
        writer.writeEndElement();
    }

}
