package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.testgap.abap.AbapTableDumpXmlHandler;

import eu.galriro.check.framework.abap.AbapUtils;
import eu.galriro.check.framework.abap.EAbapObjectType;
import eu.galriro.check.framework.abap.UniqueAbapElementName;

import java.io.IOException;
import java.text.ParseException;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Map;
import java.util.TimeZone;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * Base class for classes that read XML files that reference tables in SAP.
 */
// The application data feeding the EXT_ABAP_RESOURCE (cp. EAbapResourceType) interface for ABAP repositories is
// processed by reading multiple XML files that simulate SAP table content in the export ZIP file.
// Each of these XML files requires specific processing, requiring individual readers for each file with some common functionality.
//
// Note that a distinction to AbapTableDumpXMLHandler needs to be made:
// Here, it is assumed that the location of the table content in the ZIP file is known (filename).
// AbapTableDumpXMLHandler is used to find tables in arbitrary code (source elements).
public abstract class AbapExportXmlTableReaderBase<E extends Enum<E>> {

	/**
	 * Holds the record being processed; it is only set while readRecords iterates, so the getters
	 * below must not be called outside processRecord.
	 */
	private Map<E, String> currentRecord;
	private final Class<E> clazz;

	/** Creates a new reader of the specific columns. */
	protected AbapExportXmlTableReaderBase(Class<E> clazz) {
		this.clazz = clazz;
	}

	/**
	 * Read all content as of {@link #clazz}. After calling this, call {@link #getChildText(Enum)} etc for subclass
	 * specific reading.
	 */
	protected void readRecords(String rawZipFileContent) throws GitBridgeException {

		// The handler collects one column map per element named by getRecordElement, so subclasses
		// must be able to answer that before parsing starts.
		AbapTableDumpXmlHandler<E> handler = new AbapTableDumpXmlHandler<>(clazz, getRecordElement().name());

		try {
			// Sometimes, illegal XML chars are contained in exports. Such files can still be imported through
			// Eclipse, thus we must handle it here.
			String zipFileContent = XMLUtils.fixIllegalXmlChars(rawZipFileContent);
			XMLUtils.parseSAX(zipFileContent, handler);
		} catch (SAXException | IOException e) {
			throw new GitBridgeException("Unable to parse content.", e);
		}

		for (Map<E, String> record : handler.getRecords()) {
			// Each record replaces the previous one before processRecord runs, so subclasses see
			// exactly one record per call, in document order.
			currentRecord = record;
			processRecord();
		}
	}

	/** @see #readRecords(String) */
	protected abstract E getRecordElement();

	/** @see #readRecords(String) */
	protected abstract void processRecord() throws GitBridgeException;

	/**
	 * Gets the name and type of the object described by the current record, reading the latter two from the associated
	 * columns.
	 */
	protected UniqueAbapElementName readElementName(E objectNameField, E objectTypeField) {
		String objectName = getChildText(objectNameField);

		// An unrecognized type string still yields a name, carrying the raw type text, so that
		// distinct unknown types do not collapse into one key.
		EAbapObjectType objectType = EAbapObjectType.getValue(getChildText(objectTypeField));
		if (objectType == EAbapObjectType.UNKNOWN) {
			return new UniqueAbapElementName(objectName, objectType, getChildText(objectTypeField));
		}
		return new UniqueAbapElementName(objectName, objectType);
	}

	/**
	 * Gets the name and type of the object described by the current record, reading the latter from ddicTypeField.
	 * Currently supports only TABL and STRU, for other types, falls back to objectNameField and objectTypeField.
	 */
	protected UniqueAbapElementName readElementName(E objectNameField, E objectTypeField, E ddicTypeField) {
		String ddicTypeName = getChildText(ddicTypeField);

		if (StringUtils.isEmpty(ddicTypeName)) {
			// no ddicTypeField, fall back
			return readElementName(objectNameField, objectTypeField);
		}

		// valueOf throws IllegalArgumentException for a DDIC type name that is not an enum
		// constant; only an empty or missing value falls back.
		EAbapObjectType ddicType = EAbapObjectType.valueOf(ddicTypeName);
		String objectName = getChildText(objectNameField);

		return new UniqueAbapElementName(objectName, ddicType);
	}

	/** Get content of given child. */
	protected String getChildText(E field) {
		// Returns null when the column is absent from the record, which callers treat as ABAP
		// null.
		return currentRecord.get(field);
	}

	/**
	 * Checks whether this record (as identified by its unique elements) has the given child/field.
	 */
	protected boolean hasChild(E field) {
		return currentRecord.containsKey(field);
	}

	/** Reads date and time of the current line by parsing the date and time columns of given types. */
	protected Instant readDateAndTime(E dateField, E timeField, ZoneId sapTimeZone) {
		try {
			// A date or time that fails to parse yields null rather than an exception, so callers
			// must handle a missing instant.
			return AbapUtils
					.buildUpdateDate(getChildText(dateField), getChildText(timeField),
							TimeZone.getTimeZone(sapTimeZone)).toInstant();
		} catch (ParseException e) {
			// no date available
			return null;
		}
	}

	/**
	 * Read boolean from ABAP (X means true), which also allows null in ABAP.
	 *
	 * @param field
	 *            The boolean field (null in ABAP can occur)
	 * @param defaultForNull
	 *            this is returned for null in ABAP.
	 */
	protected boolean readBoolean(E field, boolean defaultForNull) {
		String valueStr = getChildText(field);
		if (valueStr == null) {
			return defaultForNull;
		}
		valueStr = valueStr.trim();
		// ABAP flags use "X" for true; anything else goes through Boolean.parseBoolean, so blank
		// or "false" gives false, not the default.
		if (valueStr.equals("X")) {
			return true;
		}
		return Boolean.parseBoolean(valueStr);
	}
}
