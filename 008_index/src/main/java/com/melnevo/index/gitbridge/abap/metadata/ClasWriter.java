/*
 * Writes the class name, taken from the file path, as CLSNAME inside a VSEOCLASS element of the
 * abapGit envelope.
 */
package com.melnevo.index.gitbridge.abap.metadata;

import com.melnevo.index.metadata.abap.AbapFileMetadata;

import eu.galriro.check.framework.abap.EAbapObjectType;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/** CLAS specific meta data writer. */
/* package */ class ClasWriter extends AbapGitMetaDataWriterBase {
	/** Constructor. */
	public ClasWriter() {
		// Yields the serializer attribute LCL_OBJECT_ followed by this type.
		super(EAbapObjectType.CLAS);
	}

	/**
	 * A path part such as !abc!foo becomes CLSNAME /ABC/FOO, since extractFileName swaps each !
	 * for / and upper-cases.
	 */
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
