package com.melnevo.index.gitbridge.abap.metadata;

import com.melnevo.index.metadata.abap.AbapFileMetadata;

import eu.galriro.check.framework.abap.EAbapObjectType;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/** DDLX specific meta data writer. */
/* package */ class DdlxWriter extends AbapGitMetaDataWriterBase {
	/** Constructor. */
	public DdlxWriter() {
		// Passing the type sets the root serializer attribute to "LCL_OBJECT_DDLX".
		super(EAbapObjectType.DDLX);
	}

	/**
	 * Unlike the other writers, NAME sits one level deeper, under DDLX then METADATA.
	 */
	@Override
	protected void write(AbapFileMetadata metadata, XMLStreamWriter writer) throws XMLStreamException {
		// Start: DDLX
		writer.writeStartElement("DDLX");

		// Start: METADATA
		writer.writeStartElement("METADATA");

		// NAME
		writeLeaf(writer, "NAME", AbapGitMetaDataWriterBase.extractFileName(metadata));

		// End: METADATA
		writer.writeEndElement();

		// End: DDLX
		writer.writeEndElement();
	}
}
