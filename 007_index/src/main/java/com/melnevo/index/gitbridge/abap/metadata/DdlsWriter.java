/*
 * Emits the DDLS fragment with its DDLNAME; the inherited stream writer places it inside
 * asx:values under an abapGit root whose serializer attribute is LCL_OBJECT_DDLS.
 */
package com.melnevo.index.gitbridge.abap.metadata;

import com.melnevo.index.metadata.abap.AbapFileMetadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.solmerio.engine.abap.EAbapObjectType;

class DdlsWriter extends AbapGitMetaDataWriterBase {

    public DdlsWriter() {
        super(EAbapObjectType.DDLS);
    }

    @Override
    protected void write(AbapFileMetadata metadata, XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement("DDLS");
        writeLeaf(writer, "DDLNAME", extractFileName(metadata));
        writer.writeEndElement();
    }
}
