/*
 * Writes the DDLNAME, derived from the file path, inside a DDLS element of the abapGit envelope.
 */
package com.melnevo.index.gitbridge.abap.metadata;

import com.melnevo.index.metadata.abap.AbapFileMetadata;

import eu.galriro.check.framework.abap.EAbapObjectType;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/** DDLS specific meta data writer. */
/* package */ class DdlsWriter extends AbapGitMetaDataWriterBase {
	/** Constructor. */
	public DdlsWriter() {
		// The serializer attribute becomes LCL_OBJECT_ followed by this type.
		super(EAbapObjectType.DDLS);
	}

	/**
	 * Tags must stay balanced here because the base closes asx:values, asx:abap and abapGit right
	 * after this returns.
	 */
	@Override
	protected void write(AbapFileMetadata metadata, XMLStreamWriter writer) throws XMLStreamException {
		// Start: DDLS
		writer.writeStartElement("DDLS");

		// DDLNAME
		writeLeaf(writer, "DDLNAME", AbapGitMetaDataWriterBase.extractFileName(metadata));

		// End: DDLS
		writer.writeEndElement();
	}
}
