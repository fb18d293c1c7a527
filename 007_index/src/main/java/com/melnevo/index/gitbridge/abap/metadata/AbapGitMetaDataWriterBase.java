package com.melnevo.index.gitbridge.abap.metadata;

import com.melnevo.index.metadata.abap.AbapFileMetadata;

import java.io.OutputStream;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for meta data writers for developing custom writers for a specific object type
 */
abstract class AbapGitMetaDataWriterBase implements IAbapGitMetaDataWriter {

    protected static final Logger LOGGER = LogManager.getLogger();
    /**
     * Dates and times are rendered in the JVM's default zone, so the same epoch value can yield a
     * different day or hour on servers with another zone setting.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd")
            .withZone(ZoneId.systemDefault());
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss")
            .withZone(ZoneId.systemDefault());
    private final String serializer;

    /**
     * Metadata writer for writing a xml fragment that may consists of multiple sub-fragments
     */
    protected AbapGitMetaDataWriterBase() {
        // A null serializer makes write omit both the serializer and serializer_version attributes
        // on the abapGit element.
        this.serializer = null;
    }

    /**
     * Metadata writer for writing a xml fragment that may consists of multiple sub-fragments, the
     * serializer attribute is added in the top <code>&lt;abapGit&gt;</code> tag
     */
    protected AbapGitMetaDataWriterBase(String serializer) {
        this.serializer = serializer;
    }

    /**
     * Metadata writer for writing a xml fragment that may consists of multiple sub-fragments, the
     * serializer attribute is added in the top <code>&lt;abapGit&gt;</code> tag
     *
     * @param objectType determines the value for the serializer attribute
     */
    protected AbapGitMetaDataWriterBase(EAbapObjectType objectType) {
        // The enum constant's string form is appended, so CLAS gives the serializer
        // "LCL_OBJECT_CLAS".
        this(String.format("LCL_OBJECT_%s", objectType));
    }

    /**
     * Final so every subclass shares the same envelope; subclasses supply only the content inside
     * asx:values.
     */
    @Override
    public final void write(AbapFileMetadata metadata, OutputStream outputStream)
            throws XMLStreamException {
        XMLOutputFactory outputFactory = XMLOutputFactory.newFactory();
        XMLStreamWriter writer = outputFactory.createXMLStreamWriter(outputStream);
        try {
            writer.writeStartDocument();
            writer.writeStartElement("abapGit");
            writer.writeAttribute("version", "v1.0.0");
            // serializer_version is written only together with serializer, never alone.
            if (serializer != null) {
                writer.writeAttribute("serializer", serializer);
                writer.writeAttribute("serializer_version", "v1.0.0");
            }
            writer.writeStartElement("asx:abap");
            // The asx prefix is declared as a plain attribute because the writer is not
            // namespace-repairing; the prefixed element names depend on this declaration.
            writer.writeAttribute("xmlns:asx", "http://www.sap.com/abapxml");
            writer.writeAttribute("version", "1.0");
            writer.writeStartElement("asx:values");
            // The subclass must leave the writer balanced, closing every element it opens, or the
            // three end calls below close the wrong elements.
            write(metadata, writer);
            writer.writeEndElement(); // "asx:values"
            writer.writeEndElement(); // "asx:abap"
            writer.writeEndElement(); // "abapGit"
            writer.writeEndDocument();
            writer.flush();
        } finally {
            // Closing the XML writer does not close the underlying stream, so the caller keeps
            // ownership of outputStream.
            writer.close();
        }

    }

    /**
     * Write the inner xml fragment for the given file, does not need to write the entire SAP object
     * meta data for the given file as often a single abapgit xml can consists of multiple fragments.
     *
     * @param metadata to be written for that file
     * @param writer   to stream to the fragment to
     * @throws XMLStreamException
     */
    protected abstract void write(AbapFileMetadata metadata, XMLStreamWriter writer)
            throws XMLStreamException;

    /**
     * Writes the fragment for a given element to a stream, nothing is written if the content is null
     */
    protected void writeLeaf(XMLStreamWriter writer, String field, String content)
            throws XMLStreamException {
        // A null value leaves the element out entirely rather than writing an empty one.
        if (content == null) {
            LOGGER.debug("Could not write meta data for {} field because content was null", field);
            return;
        }
        writer.writeStartElement(field);
        writer.writeCharacters(content);
        writer.writeEndElement();
    }

    /**
     * Writes the fragment for a boolean field to a stream ("X" for true, empty for false)
     */
    protected void writeLeaf(XMLStreamWriter writer, String field, boolean content)
            throws XMLStreamException {
        // False becomes an empty string, which is non-null and so still produces an empty element,
        // for example an empty FLAG element.
        writeLeaf(writer, field, content ? "X" : "");
    }

    /**
     * Writes the meta data for a date field fragment for the content attribute to a stream
     */
    protected void writeDateLeaf(XMLStreamWriter writer, String field, long date)
            throws XMLStreamException {
        writeLeaf(writer, field, asDateString(date));
    }

    private static String asDateString(long date) {
        // Zero is treated as "no date" and maps to the all-zero placeholder instead of the epoch
        // day.
        if (date == 0) {
            return "0000-00-00";
        }
        return DATE_FORMATTER.format(Instant.ofEpochMilli(date));
    }

    /**
     * Writes the meta data for a time field fragment for the content attribute to a stream
     */
    protected void writeTimeLeaf(XMLStreamWriter writer, String field, long date)
            throws XMLStreamException {
        writeLeaf(writer, field, asTimeString(date));
    }

    /**
     * There is no zero special case here, so a zero value becomes midnight UTC shown in the
     * default zone, not a placeholder.
     */
    private static String asTimeString(long date) {
        return TIME_FORMATTER.format(Instant.ofEpochMilli(date));
    }

    /**
     * Returns the upper-cased object name from the file name of the given file path
     */
    protected String extractFileName(AbapFileMetadata metadata) {
        // Takes the text after the last "/" and before the first ".", turns "!" into "/" and
        // upper-cases it; "src/!abc!cl_x.clas.abap" gives "/ABC/CL_X".
        return StringUtils.getFirstPart(StringUtils.getLastPart(metadata.getFilePath(), "/"), ".").replace("!", "/")
                .toUpperCase();
    }
}
