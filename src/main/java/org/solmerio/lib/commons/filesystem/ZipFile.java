package org.solmerio.lib.commons.filesystem;

import java.io.File;
import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;

/**
 * A ZIP file opened for random access, read either from a file or from a channel. Extends the Commons
 * Compress implementation (which also handles ZIP64 archives) by a name, e.g. for messages.
 */
public class ZipFile extends org.apache.commons.compress.archivers.zip.ZipFile {

	/** The name of the archive, e.g. the file path. */
	private final String name;

	/** Opens the given ZIP file with UTF-8 entry names. */
	@SuppressWarnings("deprecation")
	public ZipFile(File file) throws IOException {
		super(file);
		this.name = file.getPath();
	}

	/** Opens the given ZIP file whose entry names use the given encoding (e.g. "Cp437"). */
	@SuppressWarnings("deprecation")
	public ZipFile(File file, String encoding) throws IOException {
		super(file, encoding);
		this.name = file.getPath();
	}

	/** Opens a ZIP archive with UTF-8 entry names read from the channel; the name serves for messages. */
	@SuppressWarnings("deprecation")
	public ZipFile(SeekableByteChannel channel, String name) throws IOException {
		super(channel, name, StandardCharsets.UTF_8.name(), true);
		this.name = name;
	}

	/** Returns the name of the archive (the file path for archives read from a file). */
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
