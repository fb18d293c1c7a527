/*
 * Writes the DCLNAME, derived from the file path, inside a DCLS element of the abapGit envelope.
 */
package com.melnevo.index.gitbridge.abap.metadata;

import com.melnevo.index.metadata.abap.AbapFileMetadata;

import eu.galriro.check.framework.abap.EAbapObjectType;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/** DCLS specific meta data writer. */
/* package */ class DclsWriter extends AbapGitMetaDataWriterBase {
	/** Constructor. */
	public DclsWriter() {
		// The serializer attribute becomes LCL_OBJECT_ followed by this type.
		super(EAbapObjectType.DCLS);
	}

	/**
	 * If the derived name is null, writeLeaf skips DCLNAME and an empty DCLS element is written.
	 */
	@Override
	protected void write(AbapFileMetadata metadata, XMLStreamWriter writer) throws XMLStreamException {
		// Start: DCLS
		writer.writeStartElement("DCLS");

		// DCLNAME
		writeLeaf(writer, "DCLNAME", AbapGitMetaDataWriterBase.extractFileName(metadata));

		// End: DCLS
		writer.writeEndElement();
	}
}
