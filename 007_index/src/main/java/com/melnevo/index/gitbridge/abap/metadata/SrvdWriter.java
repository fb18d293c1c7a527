/*
 * Emits the SRVD fragment with a NAME leaf; passing the SRVD type to the base constructor makes
 * the abapGit root carry serializer LCL_OBJECT_SRVD and serializer_version v1.0.0.
 */
package com.melnevo.index.gitbridge.abap.metadata;

import com.melnevo.index.metadata.abap.AbapFileMetadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.solmerio.engine.abap.EAbapObjectType;

class SrvdWriter extends AbapGitMetaDataWriterBase {

    public SrvdWriter() {
        super(EAbapObjectType.SRVD);
    }

    @Override
    protected void write(AbapFileMetadata metadata, XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement("SRVD");
        writeLeaf(writer, "NAME", extractFileName(metadata));
        writer.writeEndElement();
    }
}
