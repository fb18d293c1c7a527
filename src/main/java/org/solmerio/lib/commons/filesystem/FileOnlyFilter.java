package org.solmerio.lib.commons.filesystem;

import java.io.File;
import java.io.FileFilter;

/** Accepts regular files and rejects directories. */
public class FileOnlyFilter implements FileFilter {

	@Override
	public boolean accept(File file) {
		return file.isFile();
	}
}
