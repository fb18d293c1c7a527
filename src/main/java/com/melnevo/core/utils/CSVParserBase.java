package com.melnevo.core.utils;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.supercsv.exception.SuperCsvException;
import org.supercsv.io.CsvListReader;
import org.supercsv.prefs.CsvPreference;

/**
 * Base class for parsers of CSV data. Parsing reads the whole input: comment lines (see
 * {@link Configuration#setCommentLinePattern(String)}) and empty lines are skipped, the first remaining row is the
 * header and is handed to {@link #processHeaderRow(String[])}, and every further row is mapped with
 * {@link #mapRow(List)}. After parsing, the parser iterates over the mapped rows in the order of the input. Empty
 * cells are read as empty strings.
 *
 * @param <T> the type each data row is mapped to.
 */
public abstract class CSVParserBase<T> implements Iterable<T> {

	/** The settings of this parser. */
	private final Configuration configuration;

	/** The mapped data rows, or {@code null} as long as no data was parsed. */
	private @Nullable List<T> rows;

	/** Constructor. */
	protected CSVParserBase(Configuration configuration) {
		this.configuration = configuration;
	}

	/**
	 * Parses the CSV data of the given reader, replacing the rows of an earlier call. The reader is closed afterwards.
	 *
	 * @throws IOException if the data cannot be read or is no valid CSV.
	 */
	public void parse(Reader reader) throws IOException {
		List<T> parsedRows = new ArrayList<>();
		try (CsvListReader csvReader = new CsvListReader(reader, configuration.toPreference())) {
			String[] header = csvReader.getHeader(true);
			if (header != null) {
				processHeaderRow(toCells(header).toArray(String[]::new));
			}
			List<String> row;
			while ((row = csvReader.read()) != null) {
				parsedRows.add(mapRow(toCells(row.toArray(String[]::new))));
			}
		} catch (SuperCsvException e) {
			throw new IOException("Invalid CSV data: " + e.getMessage(), e);
		}
		rows = parsedRows;
	}

	/**
	 * Like {@link #parse(Reader)}, but reports read and format errors as {@link SolmeRioException}.
	 */
	public void parseAndWrapExceptions(Reader reader) throws SolmeRioException {
		try {
			parse(reader);
		} catch (IOException e) {
			throw new SolmeRioException("Could not parse CSV: " + e.getMessage(), e);
		}
	}

	/** Returns the cells with {@code null} (an empty cell) replaced by the empty string. */
	private static List<String> toCells(String[] cells) {
		List<String> result = new ArrayList<>(cells.length);
		for (String cell : cells) {
			result.add(cell == null ? "" : cell);
		}
		return result;
	}

	/** Fails if no data was parsed yet. */
	protected void assertDataWasParsed() {
		CCSMAssert.isTrue(rows != null, "No CSV data was parsed yet.");
	}

	/** Handles the header row, the first row that is no comment. */
	protected abstract void processHeaderRow(String[] header);

	/** Maps a data row (all rows after the header) to the parser's result type. */
	protected abstract T mapRow(List<String> row);

	/** Iterates over the mapped data rows. Fails if no data was parsed yet. */
	@Override
	public Iterator<T> iterator() {
		assertDataWasParsed();
		return rows.iterator();
	}

	/**
	 * Settings of a {@link CSVParserBase}. By default cells are separated by a semicolon, quoted with double quotes,
	 * and no line counts as comment.
	 */
	public static class Configuration {

		/** The character that separates the cells of a row. */
		private char delimiterChar = ';';

		/** The character that quotes a cell. */
		private char quoteChar = '"';

		/** The pattern that a comment line contains, or {@code null} if no line is a comment. */
		private @Nullable Pattern commentLinePattern;

		/** Sets the character that separates the cells of a row. */
		public Configuration setDelimiterChar(char delimiterChar) {
			this.delimiterChar = delimiterChar;
			return this;
		}

		/** Sets the character that quotes a cell. */
		public Configuration setQuoteChar(char quoteChar) {
			this.quoteChar = quoteChar;
			return this;
		}

		/**
		 * Sets the regular expression that marks a line as comment: a line in which the expression is found (e.g. one
		 * that starts with a title, for "^Title") is skipped.
		 */
		public Configuration setCommentLinePattern(String commentLineRegex) {
			this.commentLinePattern = Pattern.compile(commentLineRegex);
			return this;
		}

		/** Returns the Super CSV preference for these settings. */
		private CsvPreference toPreference() {
			CsvPreference.Builder builder = new CsvPreference.Builder(quoteChar, delimiterChar, "\n");
			Pattern pattern = commentLinePattern;
			if (pattern != null) {
				builder.skipComments(line -> pattern.matcher(line).find());
			}
			return builder.build();
		}
	}
}
