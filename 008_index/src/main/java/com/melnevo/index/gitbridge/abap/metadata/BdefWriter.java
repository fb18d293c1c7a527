/*
 * Wraps the object name derived from the file path in a BDEF element inside the abapGit envelope
 * that the base class writes.
 */
package com.melnevo.index.gitbridge.abap.metadata;

import com.melnevo.index.metadata.abap.AbapFileMetadata;

import eu.galriro.check.framework.abap.EAbapObjectType;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/** BDEF specific meta data writer. */
/* package */ class BdefWriter extends AbapGitMetaDataWriterBase {
	/** Constructor. */
	public BdefWriter() {
		// Sets the serializer attribute to LCL_OBJECT_ followed by this type.
		super(EAbapObjectType.BDEF);
	}

	/**
	 * Runs inside asx:values, so the BDEF element must be closed before returning.
	 */
	@Override
	protected void write(AbapFileMetadata metadata, XMLStreamWriter writer) throws XMLStreamException {
		// Start: BDEF
		writer.writeStartElement("BDEF");

		// NAME
		writeLeaf(writer, "NAME", AbapGitMetaDataWriterBase.extractFileName(metadata));

		// End: BDEF
		writer.writeEndElement();
	}
}
