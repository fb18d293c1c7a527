package com.melnevo.commons;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.output.CountingOutputStream;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for working with streams. */
public class StreamUtils {

	private StreamUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Lets the given writer write to the given stream and returns the number of bytes it wrote. The writer gets a
	 * stream that counts the bytes and passes them on to the given one; closing it closes the given stream.
	 */
	public static long writeWithByteCounter(OutputStream outputStream,
			ConsumerWithException<OutputStream, IOException> writer) throws IOException {
		CountingOutputStream countingStream = new CountingOutputStream(outputStream);
		writer.accept(countingStream);
		countingStream.flush();
		return countingStream.getByteCount();
	}
}
