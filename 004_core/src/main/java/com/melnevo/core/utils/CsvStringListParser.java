package com.melnevo.core.utils;

import java.util.Arrays;
import java.util.List;

/**
 * Parser that returns string list for csv rows.
 */
public class CsvStringListParser extends CSVParserBase<List<String>> {

	private List<String> header = null;

	public CsvStringListParser(CSVParserBase.Configuration configuration) {
		super(configuration);
	}

	/**
	 * Returns the csv header.
	 */
	public List<String> getHeader() {
		// Fails before any data was parsed; after that, header holds the header row.
		assertDataWasParsed();
		return header;
	}

	@Override
	protected void processHeaderRow(String[] header) {
		this.header = Arrays.asList(header);
	}

	@Override
	protected List<String> mapRow(List<String> row) {
		// Rows are returned unchanged; the header row goes only to processHeaderRow.
		return row;
	}
}
