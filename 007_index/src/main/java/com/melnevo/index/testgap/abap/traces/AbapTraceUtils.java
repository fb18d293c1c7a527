/*
 * Parses an XML table dump of "item" records into execution counts keyed by SCOV feature, adding
 * together the cumulative counts of all rows that map to the same feature.
 */
package com.melnevo.index.testgap.abap.traces;

import com.melnevo.index.testgap.abap.AbapTableDumpXmlHandler;
import com.melnevo.index.testgap.abap.ScovIdFeature;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * Helper methods for handling ABAP traces.
 */
public class AbapTraceUtils {

	private enum EColumns {
		// --------------------------------------
		// parsed
		PROGNAME,
		OBJTYPE,
		OBJNAME,
		TYPE,
		NAME,
		CLASS,
		PB_CNT_CUM,
		// --------------------------------------
		// ignored
		PB_RBX_CUM, PB_CNT_CUR, PB_RBX_CUR,
	}

	/**
	 * The feature key uses only object name, class, type and name, so rows that differ just in
	 * PROGNAME or OBJTYPE fold into one entry.
	 */
	private static ScovIdFeature createFeature(Map<EColumns, String> record) {
		return new ScovIdFeature(record.get(EColumns.OBJNAME), record.get(EColumns.CLASS),
				record.get(EColumns.TYPE), record.get(EColumns.NAME));
	}

	/**
	 * Reads the given report string into summed execution counts per feature.
	 */
	public static Map<ScovIdFeature, Long> readExecutionCounts(String xmlContent) throws SolmeRioException {
		AbapTableDumpXmlHandler<EColumns> parser = new AbapTableDumpXmlHandler<>(EColumns.class, "item");

		try {
			XMLUtils.parseSAX(xmlContent, parser);
		} catch (SAXException | IOException e) {
			throw new SolmeRioException("Unable to parse report", e);
		}
		Map<ScovIdFeature, Long> entries = new HashMap<>();
		for (Map<EColumns, String> row : parser.getRecords()) {
			// A missing or non-numeric count makes parseLong throw NumberFormatException, which is
			// not wrapped in SolmeRioException.
			long count = Long.parseLong(row.get(EColumns.PB_CNT_CUM));
			// Rows for a feature already in the map add up, e.g. counts 3 and 4 yield 7.
			entries.merge(createFeature(row), count, Long::sum);
		}
		return entries;
	}
}
