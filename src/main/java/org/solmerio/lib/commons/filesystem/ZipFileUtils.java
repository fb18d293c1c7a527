package org.solmerio.lib.commons.filesystem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Helpers for reading and writing ZIP entries. */
public class ZipFileUtils {

	/**
	 * Number of characters of a string entry that are encoded at once, so that large contents are never held
	 * as one byte array.
	 */
	public static final int CHAR_CHUNK_SIZE = 1024 * 1024;

	private ZipFileUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Writes an entry with the given UTF-8 text content, encoded in chunks of {@link #CHAR_CHUNK_SIZE}. */
	public static void writeZipEntry(ZipArchiveOutputStream zipStream, String entryName, String content)
			throws IOException {
		zipStream.putArchiveEntry(new ZipArchiveEntry(entryName));
		int start = 0;
		while (start < content.length()) {
			int end = Math.min(content.length(), start + CHAR_CHUNK_SIZE);
			// do not split a surrogate pair between two chunks
			if (end < content.length() && Character.isHighSurrogate(content.charAt(end - 1))) {
				end++;
			}
			zipStream.write(content.substring(start, end).getBytes(StandardCharsets.UTF_8));
			start = end;
		}
		zipStream.closeArchiveEntry();
	}

	/** Writes an entry with the given binary content. */
	public static void writeZipEntry(ZipArchiveOutputStream zipStream, String entryName, byte[] content)
			throws IOException {
		zipStream.putArchiveEntry(new ZipArchiveEntry(entryName));
		zipStream.write(content);
		zipStream.closeArchiveEntry();
	}

	/**
	 * Returns the content of the named entry.
	 *
	 * @throws IOException
	 *             if there is no such entry or it cannot be read.
	 */
	public static byte[] readZipEntryContent(ZipFile zipFile, String entryName) throws IOException {
		ZipArchiveEntry entry = zipFile.getEntry(entryName);
		if (entry == null) {
			throw new IOException("Entry " + entryName + " not found in " + zipFile.getName());
		}
		try (InputStream in = zipFile.getInputStream(entry)) {
			return in.readAllBytes();
		}
	}

	/**
	 * Reads the stream up to the entry with the given name and returns its content as UTF-8 text. The stream is
	 * not closed.
	 *
	 * @throws IOException
	 *             if there is no such entry or the stream cannot be read.
	 */
	public static String extractEntryAsString(ZipArchiveInputStream zipStream, String entryName) throws IOException {
		ZipArchiveEntry entry;
		while ((entry = zipStream.getNextEntry()) != null) {
			if (entry.getName().equals(entryName)) {
				return new String(zipStream.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
		throw new IOException("Entry " + entryName + " not found in ZIP stream");
	}
}
