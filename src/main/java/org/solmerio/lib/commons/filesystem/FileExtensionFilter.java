package org.solmerio.lib.commons.filesystem;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Accepts files (not directories) with one of the given extensions, compared case-insensitively. Extensions
 * are given without leading dot.
 */
public class FileExtensionFilter implements FileFilter {

	/** The accepted extensions in lower case. */
	private final Set<String> extensions;

	/** Constructor. */
	public FileExtensionFilter(String... extensions) {
		this.extensions = Stream.of(extensions).map(extension -> extension.toLowerCase(Locale.ROOT))
				.collect(Collectors.toUnmodifiableSet());
	}

	@Override
	public boolean accept(File file) {
		if (!file.isFile()) {
			return false;
		}
		String extension = FileSystemUtils.getFileExtension(file);
		return extension != null && extensions.contains(extension.toLowerCase(Locale.ROOT));
	}
}
