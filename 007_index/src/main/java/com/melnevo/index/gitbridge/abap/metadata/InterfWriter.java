/*
 * Emits a VSEOCLASS fragment with a CLSNAME leaf for interface objects, the same elements
 * ClasWriter writes; only the root serializer attribute differs, here LCL_OBJECT_INTF.
 */
package com.melnevo.index.gitbridge.abap.metadata;

import com.melnevo.index.metadata.abap.AbapFileMetadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.solmerio.engine.abap.EAbapObjectType;

/**
 * Meta data writer for interface objects
 */
class InterfWriter extends AbapGitMetaDataWriterBase {

    public InterfWriter() {
        // This constructor alone tells interface output apart from class output.
        super(EAbapObjectType.INTF);
    }

    @Override
    protected void write(AbapFileMetadata metadata, XMLStreamWriter writer)
            throws XMLStreamException {
        writer.writeStartElement("VSEOCLASS");
        writeLeaf(writer, "CLSNAME", extractFileName(metadata));
        writer.writeEndElement();
    }
}
