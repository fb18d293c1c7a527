/*
 * Emits the DCLS fragment with its DCLNAME for an abapGit metadata file; the root serializer
 * attribute becomes LCL_OBJECT_DCLS through the object type passed to the base constructor.
 */
package com.melnevo.index.gitbridge.abap.metadata;

import com.melnevo.index.metadata.abap.AbapFileMetadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.solmerio.engine.abap.EAbapObjectType;

class DclsWriter extends AbapGitMetaDataWriterBase {

    public DclsWriter() {
        super(EAbapObjectType.DCLS);
    }

    @Override
    protected void write(AbapFileMetadata metadata, XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement("DCLS");
        writeLeaf(writer, "DCLNAME", extractFileName(metadata));
        writer.writeEndElement();
    }
}
