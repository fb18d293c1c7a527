/*
 * Turns iterators of stored results into JAX-RS StreamingOutput bodies: a JSON array written one
 * element at a time, or CSV rows built by a mapping function the caller supplies. Each factory
 * returns a lambda, so the iterator is read only when the container writes the response body.
 * Errors during iteration are logged and the output is closed instead of being thrown.
 */
package com.melnevo.service;

import jakarta.ws.rs.core.StreamingOutput;

import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.stream.IIteratorWithException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.StorageIterator;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

public class IteratorStreaming {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Creates a JSON OutputStream to stream the given results to the client. */
	public static <T> @NonNull StreamingOutput createJsonStreamFromStorageIterator(
			StorageIterator<T, StorageException> resultsIterator) {
		return output -> {
			try {
				output.write("[\n".getBytes(StandardCharsets.UTF_8));
				while (resultsIterator.hasNext()) {
					T element = resultsIterator.next();
					JsonUtils.getObjectMapper().writer().writeValue(output, element);
					// hasNext is checked again after each element, so commas go only between
					// elements. For elements a, b and c the output is "[\n", a, ",\n", b, ",\n",
					// c, "\n", "]\n".
					if (resultsIterator.hasNext()) {
						output.write(",".getBytes(StandardCharsets.UTF_8));
					}
					output.write("\n".getBytes(StandardCharsets.UTF_8));
				}
				output.write("]\n".getBytes(StandardCharsets.UTF_8));
			} catch (StorageException e) {
				LOGGER.error("Streaming to JSON failed.", e);
				output.close();
			}
		};
	}

	/** Creates a CSV OutputStream to stream the given results to the client. */
	public static <T, E extends Exception> StreamingOutput createCsvStreamFromStorageIterator(@Nullable String[] header,
			Function<T, String[]> function, StorageIterator<T, E> resultsIterator) {
		return output -> {
			// Starts from the Super CSV north-European Excel preset, which separates cells with
			// semicolons.
			CsvPreference preference = new CsvPreference.Builder(CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE).build();
			try (CsvListWriter writer = new CsvListWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8),
					preference)) {
				// A null header writes only data rows.
				if (header != null) {
					writer.writeHeader(header);
				}
				while (resultsIterator.hasNext()) {
					String[] row = function.apply(resultsIterator.next());
					writer.write(row);
				}
			} catch (Exception e) { // NOSONAR
				LOGGER.error("Streaming to CSV failed.", e);
				output.close();
			}
		};
	}

	/**
	 * Creates a CSV OutputStream to stream the given results to the client, like
	 * {@link #createCsvStreamFromStorageIterator(String[], Function, StorageIterator)}, and closes the iterator once
	 * the stream is written or failed.
	 */
	public static <T, E extends Exception> StreamingOutput createCsvStreamFromIterator(@Nullable String[] header,
			Function<T, String[]> function, IIteratorWithException<T, E> resultsIterator) {
		StreamingOutput csvOutput = createCsvStreamFromStorageIterator(header, function, resultsIterator);
		return output -> {
			try {
				csvOutput.write(output);
			} finally {
				try {
					resultsIterator.close();
				} catch (Exception e) { // NOSONAR
					LOGGER.error("Closing the streamed results failed.", e);
				}
			}
		};
	}

}
