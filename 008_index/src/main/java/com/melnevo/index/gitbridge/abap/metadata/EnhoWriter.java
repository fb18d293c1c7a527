/*
 * Writes only a TOOL leaf, filled with the name derived from the file path, straight into
 * asx:values.
 */
package com.melnevo.index.gitbridge.abap.metadata;

import com.melnevo.index.metadata.abap.AbapFileMetadata;

import eu.galriro.check.framework.abap.EAbapObjectType;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/** ENHO specific meta data writer. */
/* package */ class EnhoWriter extends AbapGitMetaDataWriterBase {
	/** Constructor. */
	public EnhoWriter() {
		// The serializer attribute becomes LCL_OBJECT_ followed by this type.
		super(EAbapObjectType.ENHO);
	}

	/**
	 * Unlike the other writers, no wrapping element is opened, so TOOL is a direct child of
	 * asx:values.
	 */
	@Override
	protected void write(AbapFileMetadata metadata, XMLStreamWriter writer) throws XMLStreamException {
		// TOOL
		writeLeaf(writer, "TOOL", AbapGitMetaDataWriterBase.extractFileName(metadata));
	}
}
