package com.melnevo.index.testgap.abap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.xml.OfflineSaxHandlerBase;
import org.xml.sax.Attributes;

/** SAX handler that reads the records of an ABAP table dump into key value maps. */
public class AbapTableDumpXmlHandler<E extends Enum<E>> extends OfflineSaxHandlerBase {

	/** The enum describing the fields of a record */
	private final Class<E> enumClass;
	/** Content of the current XML element */
	private final StringBuilder currentContent = new StringBuilder();
	/** Current XML element */
	private E currentElement = null;
	/** All records as key value maps */
	private final List<Map<E, String>> records = new ArrayList<>();
	/** Current record as key value map */
	private Map<E, String> currentRecord = new HashMap<>();
	/** The XML tag for a data set within the xml document */
	private String recordTag;

	/** Constructor */
	public AbapTableDumpXmlHandler(Class<E> enumClass, String recordTag) {
		this.enumClass = enumClass;
		this.recordTag = recordTag;
	}

	/** Returns the extracted records */
	public List<Map<E, String>> getRecords() {
		return records;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		// Elements whose names match no enum constant give null, so their text is ignored.
		currentElement = EnumUtils.valueOfIgnoreCase(enumClass, qName);
		// The buffer is cleared at each start tag because characters may arrive in several chunks
		// for one element.
		currentContent.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (currentElement != null) {
			currentContent.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// The record tag closes the current record. A new map is started so the stored record is
		// not changed afterwards.
		if (qName.equalsIgnoreCase(recordTag)) {
			records.add(currentRecord);
			currentRecord = new HashMap<>();
		} else if (currentElement != null) {
			currentRecord.put(currentElement, currentContent.toString());
			// Resetting the element here keeps whitespace between tags out of the next field.
			currentElement = null;
		}
	}
}
