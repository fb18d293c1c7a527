package com.melnevo.index.gitbridge.abap.metadata;

import com.melnevo.index.metadata.abap.AbapFileMetadata;

import eu.galriro.check.framework.abap.EAbapObjectType;

import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for the {@link IAbapGitMetaDataWriter generation of specific
 * meta-data content}. All sub classes may on the other hand access the most
 * points of the public interfaces for reading and generating the document.
 */
/* package */ abstract class AbapGitMetaDataWriterBase implements IAbapGitMetaDataWriter {

	/** Logger. */
	protected static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Null when the no-argument constructor is used; the root element then gets no serializer
	 * attributes.
	 */
	private final String serializer;

	/** Constructor. */
	protected AbapGitMetaDataWriterBase() {
		serializer = null;
	}

	/**
	 * Special constructor to specify the serializer (e.g. "LCL_OBJECT_INTF").
	 * Prefer calling the constructor using the {@link EAbapObjectType} argument!
	 */
	protected AbapGitMetaDataWriterBase(String serializer) {
		this.serializer = serializer;
	}

	/** Constructor. */
	protected AbapGitMetaDataWriterBase(EAbapObjectType objectType) {
		// The enum's string form is appended, so BDEF yields "LCL_OBJECT_BDEF".
		this(String.format("LCL_OBJECT_%s", objectType));
	}

	@Override
	public final void write(AbapFileMetadata metadata, OutputStream outputStream) throws XMLStreamException {
		XMLOutputFactory outputFactory = XMLOutputFactory.newFactory();
		// A fresh writer per call, so one instance can serve several writes in sequence.
		XMLStreamWriter writer = outputFactory.createXMLStreamWriter(outputStream);

		try {
			// Start: abapGit
			writer.writeStartDocument();
			writer.writeStartElement("abapGit");

			writer.writeAttribute("version", "v1.0.0");
			// The serializer and its version are written together or not at all.
			if (serializer != null) {
				writer.writeAttribute("serializer", serializer);
				writer.writeAttribute("serializer_version", "v1.0.0");
			}

			// Start: asx:abap
			writer.writeStartElement("asx:abap");
			// The namespace is declared as a plain attribute, so the "asx:" prefix is written
			// literally rather than bound through the writer.
			writer.writeAttribute("xmlns:asx", "http://www.sap.com/abapxml");
			writer.writeAttribute("version", "1.0");

			// Start: asx:values
			writer.writeStartElement("asx:values");

			// Concrete write content
			this.write(metadata, writer);

			// End: asx:values
			writer.writeEndElement();

			// Default end: asx:abap
			writer.writeEndElement();

			// Default end: abapGit
			writer.writeEndElement();
			writer.writeEndDocument();
			// Flushes before close so buffered output reaches the stream even if close leaves the
			// stream open.
			writer.flush();
		} finally {
			// Runs on failure too, possibly leaving a truncated document in the stream.
			writer.close();
		}
	}

	/** Writes the concrete content within a specialization. */
	protected abstract void write(AbapFileMetadata metadata, XMLStreamWriter writer) throws XMLStreamException;

	/** Writes a single leaf given the name and its value. */
	protected static void writeLeaf(XMLStreamWriter writer, String field, String content) throws XMLStreamException {
		// A null value omits the element entirely rather than writing an empty one, so callers get
		// no error for missing fields.
		if (content == null) {
			LOGGER.debug("Could not write meta data for {} field because content was null", field);
			return;
		}

		writer.writeStartElement(field);
		writer.writeCharacters(content);
		writer.writeEndElement();
	}

	/**
	 * Tries to extract the {@link AbapFileMetadata} filename from it's filepath.
	 */
	protected static String extractFileName(AbapFileMetadata metadata) {
		// Takes the part after the last "/" and before the first ".", maps "!" to "/" and
		// upper-cases, e.g. "src/!abc!cl_x.clas.abap" gives "/ABC/CL_X".
		return StringUtils.getFirstPart(StringUtils.getLastPart(metadata.getFilePath(), "/"), ".")
				.replace("!", "/").toUpperCase();
	}
}
