/*
 * Writes the NAME, derived from the file path, inside an SRVD element of the abapGit envelope.
 */
package com.melnevo.index.gitbridge.abap.metadata;

import com.melnevo.index.metadata.abap.AbapFileMetadata;

import eu.galriro.check.framework.abap.EAbapObjectType;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/** SRVD specific meta data writer. */
/* package */ class SrvdWriter extends AbapGitMetaDataWriterBase {
	/** Constructor. */
	public SrvdWriter() {
		// The serializer attribute becomes LCL_OBJECT_ followed by this type.
		super(EAbapObjectType.SRVD);
	}

	/**
	 * The name is upper-cased with each ! turned into /, so a path part !x!svc gives NAME /X/SVC.
	 */
	@Override
	protected void write(AbapFileMetadata metadata, XMLStreamWriter writer) throws XMLStreamException {
		// Start: SRVD
		writer.writeStartElement("SRVD");

		// NAME
		writeLeaf(writer, "NAME", AbapGitMetaDataWriterBase.extractFileName(metadata));

		// End: SRVD
		writer.writeEndElement();
	}
}
