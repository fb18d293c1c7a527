package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.testgap.abap.AbapTableDumpXmlHandler;

import java.io.IOException;
import java.text.ParseException;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Map;
import java.util.TimeZone;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * Base class to iterate the rows of an XML table dump in one zip exported from SAP.
 */
public abstract class AbapExportXmlTableReaderBase<E extends Enum<E>> {

	/** The current row's fields */
	private Map<E, String> currentRecord;

	/**
	 * Enum type of the record's fields, handed to the XML handler so that element names map to
	 * constants of E.
	 */
	private final Class<E> clazz;

	/** Constructor */
	protected AbapExportXmlTableReaderBase(Class<E> clazz) {
		this.clazz = clazz;
	}

	/** Reads the ZIP file and iterates over its records */
	protected void readRecords(String rawZipFileContent) throws GitBridgeException {
		// The handler collects every row under the element named by getRecordElement() before any
		// row is processed.
		AbapTableDumpXmlHandler<E> handler = new AbapTableDumpXmlHandler<>(clazz, getRecordElement().name());

		try {
			// Characters that are illegal in XML are repaired first, since otherwise the SAX
			// parser would reject the whole dump.
			String zipFileContent = XMLUtils.fixIllegalXmlChars(rawZipFileContent);
			XMLUtils.parseSAX(zipFileContent, handler);
		} catch (SAXException | IOException e) {
			throw new GitBridgeException("Unable to parse content.", e);
		}

		// Records are processed only after parsing has fully succeeded, so a parse failure never
		// leaves a partly processed table behind.
		for (Map<E, String> record : handler.getRecords()) {
			// Subclasses read fields through getChildText and hasChild, which see only this record
			// while processRecord runs.
			currentRecord = record;
			processRecord();
		}
	}

	/**
	 * Returns the element that corresponds to one row in the table. One such element is one "object" in the
	 * table. Example for {@code TRDIR}: There is only one row per object (see {@link EAbapXmlTableTRDIR}), so
	 * the record element is the {@code DATA} element.
	 */
	protected abstract E getRecordElement();

	/** Processes the current record of the XML table. */
	protected abstract void processRecord() throws GitBridgeException;

	/**
	 * Reads a unique abap element name using both the object name and object type sap elements.
	 * Returns an {@link UniqueAbapElementName} that has the corresponding object name and object type set.
	 * If the specified object type text from SAP is invalid, an {@link UniqueAbapElementName} is returned that
	 * internally constructs the valid object type {@link EAbapObjectType#UNKNOWN} and stores the
	 * original object type string for further processing.
	 */
	protected UniqueAbapElementName readElementName(E objectNameField, E objectTypeField) {
		String objectName = getChildText(objectNameField);
		// The type text is read twice, here and again for UNKNOWN, so that the raw SAP text is
		// kept for types that don't map to a constant.
		EAbapObjectType objectType = EAbapObjectType.getValue(getChildText(objectTypeField));
		if (objectType == EAbapObjectType.UNKNOWN) {
			return new UniqueAbapElementName(objectName, objectType, getChildText(objectTypeField));
		}
		return new UniqueAbapElementName(objectName, objectType);
	}

	/**
	 * Reads a unique abap element name using both the object name and object type sap elements.
	 * If there is a ddic type present, than this is used instead of the object type to create
	 * the unique name. In case of no ddic type present, method behaves like
	 * {@link #readElementName(Enum, Enum)}.
	 */
	protected UniqueAbapElementName readElementName(E objectNameField, E objectTypeField, E ddicTypeField) {
		String ddicTypeName = getChildText(ddicTypeField);
		if (StringUtils.isEmpty(ddicTypeName)) {
			return readElementName(objectNameField, objectTypeField);
		}
		// Unlike the lookup in the two-field variant, valueOf throws IllegalArgumentException when
		// the DDIC type text names no constant.
		EAbapObjectType ddicType = EAbapObjectType.valueOf(ddicTypeName);
		String objectName = getChildText(objectNameField);

		return new UniqueAbapElementName(objectName, ddicType);
	}

	/** Returns the text content of the given child sap element in the current record. */
	protected String getChildText(E field) {
		// Returns null when the row has no such element, and this must not be called before
		// readRecords sets a record.
		return currentRecord.get(field);
	}

	/** Returns whether the child sap element is present in the current record. */
	protected boolean hasChild(E field) {
		return currentRecord.containsKey(field);
	}

	/**
	 * Reads date and corresponding time fields from the source.
	 * Returns an {@link Instant} which is constructed with the given date and time fields according to the SAP TimeZone.
	 * Returns {@code null}, if a {@link ParseException} occurs while building the date.
	 */
	protected Instant readDateAndTime(E dateField, E timeField, ZoneId sapTimeZone) {
		try {
			// Date and time are read as wall-clock values in the SAP zone given by the caller, not
			// in the server's zone.
			return AbapUtils
					.buildUpdateDate(getChildText(dateField), getChildText(timeField), TimeZone.getTimeZone(sapTimeZone))
					.toInstant();
		} catch (ParseException e) {
			// Unparsable dates are reported as null
			return null;
		}
	}

	/**
	 * Reads a boolean value from the given child field. Returns {@code defaultForNull} if the field is missing.
	 * Otherwise the trimmed value {@code X} is interpreted as true, any other value via
	 * {@link Boolean#parseBoolean(String)}.
	 */
	protected boolean readBoolean(E field, boolean defaultForNull) {
		String valueStr = getChildText(field);
		if (valueStr == null) {
			return defaultForNull;
		}
		valueStr = valueStr.trim();
		// SAP flags use "X" for true; other text falls back to parseBoolean, so "true" in any case
		// is true and anything else is false.
		if (valueStr.equals("X")) {
			return true;
		}
		return Boolean.parseBoolean(valueStr);
	}
}
