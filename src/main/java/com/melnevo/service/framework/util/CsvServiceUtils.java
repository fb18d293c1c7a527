package com.melnevo.service.framework.util;

import com.melnevo.core.rest.MoreMediaTypes;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.ConsumerWithTwoExceptions;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

/**
 * Utility methods for services that answer with CSV data. The CSV uses the semicolon-separated Excel preference, so
 * spreadsheet applications split the columns in locales with a decimal comma, too.
 */
public class CsvServiceUtils {

	private CsvServiceUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns a response that makes the client download the CSV file "{@code fileName}.csv" whose rows the given
	 * callback writes. The rows are written while the response body is sent, so a failure of the callback cuts the
	 * file short.
	 */
	public static Response createCsvResponse(String fileName,
			ConsumerWithTwoExceptions<CsvListWriter, IOException, StorageException> csvWriterCallback) {
		StreamingOutput output = outputStream -> {
			try {
				writeCsv(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8), csvWriterCallback);
			} catch (StorageException e) {
				throw new IOException("Could not read the data of the CSV file " + fileName, e);
			}
		};
		return ResponseUtils.getFileDownloadResponse(output, MoreMediaTypes.TEXT_CSV_TYPE, fileName + ".csv");
	}

	/** Returns the CSV text whose rows the given callback writes. The whole text is built in memory. */
	public static String createCsvString(
			ConsumerWithTwoExceptions<CsvListWriter, IOException, StorageException> csvWriterCallback)
			throws StorageException {
		StringWriter stringWriter = new StringWriter();
		try {
			writeCsv(stringWriter, csvWriterCallback);
		} catch (IOException e) {
			throw new UncheckedIOException("Writing CSV into memory failed", e);
		}
		return stringWriter.toString();
	}

	/** Lets the callback write to a CSV writer on the given writer, and closes (and so flushes) both. */
	private static void writeCsv(Writer writer,
			ConsumerWithTwoExceptions<CsvListWriter, IOException, StorageException> csvWriterCallback)
			throws IOException, StorageException {
		try (CsvListWriter csvListWriter = new CsvListWriter(writer, CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE)) {
			csvWriterCallback.accept(csvListWriter);
		}
	}
}
