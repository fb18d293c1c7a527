/*
 * Writes the interface name, derived from the file path, as CLSNAME in a VSEOCLASS element, the
 * same body ClasWriter writes.
 */
package com.melnevo.index.gitbridge.abap.metadata;

import com.melnevo.index.metadata.abap.AbapFileMetadata;

import eu.galriro.check.framework.abap.EAbapObjectType;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/** INTF specific meta data writer. */
/* package */ class InterfWriter extends AbapGitMetaDataWriterBase {
	/** Constructor. */
	public InterfWriter() {
		// The INTF type is what makes the serializer attribute differ from ClasWriter's, as
		// LCL_OBJECT_ followed by this type.
		super(EAbapObjectType.INTF);
	}

	@Override
	protected void write(AbapFileMetadata metadata, XMLStreamWriter writer) throws XMLStreamException {
		// Start: VSEOCLASS
		writer.writeStartElement("VSEOCLASS");

		// CLSNAME
		writeLeaf(writer, "CLSNAME", AbapGitMetaDataWriterBase.extractFileName(metadata));

		// End: VSEOCLASS
		writer.writeEndElement();
	}
}
