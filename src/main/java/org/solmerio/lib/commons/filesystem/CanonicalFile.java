package org.solmerio.lib.commons.filesystem;

import java.io.File;
import java.io.IOException;
import java.io.Serial;

/**
 * A {@link File} whose path is always canonical (absolute, without "." or ".." segments and with symbolic
 * links resolved). The canonical form is computed once on construction, so the canonical accessors do not
 * throw.
 */
public class CanonicalFile extends File {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Creates the canonical form of the given file. */
	public CanonicalFile(File file) throws IOException {
		super(file.getCanonicalPath());
	}

	/** Creates the canonical form of the given child of the parent directory. */
	public CanonicalFile(File parent, String child) throws IOException {
		this(new File(parent, child));
	}

	/** Returns the path of this file, as it already is canonical. */
	@Override
	public String getCanonicalPath() {
		return getPath();
	}
}
