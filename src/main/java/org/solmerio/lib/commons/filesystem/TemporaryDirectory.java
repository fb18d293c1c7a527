package org.solmerio.lib.commons.filesystem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.io.file.PathUtils;

/**
 * A temporary directory that is deleted with all its contents on {@link #close()}, so it can be used in a
 * try-with-resources block. Obtained through {@link FileSystemUtils#getTemporaryDirectory(String)}.
 */
public class TemporaryDirectory implements AutoCloseable {

	/** The directory. */
	private final Path path;

	/** Constructor for an existing directory. */
	/* package */ TemporaryDirectory(Path path) {
		this.path = path;
	}

	/** Returns the path of the directory. */
	public Path getPath() {
		return path;
	}

	/**
	 * Deletes all entries in the directory but keeps the directory itself. Entries that cannot be deleted are
	 * skipped and returned.
	 */
	public List<Path> clear() throws IOException {
		List<Path> undeletable = new ArrayList<>();
		try (Stream<Path> entries = Files.list(path)) {
			for (Path entry : entries.toList()) {
				try {
					PathUtils.delete(entry);
				} catch (IOException e) {
					undeletable.add(entry);
				}
			}
		}
		return undeletable;
	}

	/**
	 * Deletes the directory with all its contents.
	 *
	 * @throws IOException
	 *             if something could not be deleted.
	 */
	@Override
	public void close() throws IOException {
		FileSystemUtils.deleteRecursively(path);
	}

	@Override
	public String toString() {
		return path.toString();
	}
}
