/*
 * Emits the ENHO content for an abapGit metadata file, with the root serializer attribute set to
 * LCL_OBJECT_ENHO.
 */
package com.melnevo.index.gitbridge.abap.metadata;

import com.melnevo.index.metadata.abap.AbapFileMetadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.solmerio.engine.abap.EAbapObjectType;

class EnhoWriter extends AbapGitMetaDataWriterBase {
    public EnhoWriter() {
        super(EAbapObjectType.ENHO);
    }

    // Only the TOOL leaf is written, without an enclosing element
    @Override
    protected void write(AbapFileMetadata metadata, XMLStreamWriter writer) throws XMLStreamException {
        // TOOL therefore sits directly under asx:values and holds the name taken from the file
        // path.
        writeLeaf(writer, "TOOL", extractFileName(metadata));
    }
}
