package org.solmerio.engine.sourcecode.coverage.testwise_coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Coverage of the files below one directory (path) as reported by a (CI) test execution, for one
 * execution path through a test.
 */
public class PathCoverage {

	/** The name of the path property. */
	private static final String PATH_PROPERTY = "path";
	/** The name of the files property. */
	private static final String FILES_PROPERTY = "files";

	/** The directory (with slashes as separators) that the file names of {@link #files} are relative to. */
	@JsonProperty(PATH_PROPERTY)
	public final String path;

	/** The coverage of the files below {@link #path}. */
	@JsonProperty(FILES_PROPERTY)
	public final List<FileCoverage> files;

	/** Constructor. */
	@JsonCreator
	public PathCoverage(@JsonProperty(PATH_PROPERTY) String path,
			@JsonProperty(FILES_PROPERTY) List<FileCoverage> files) {
		this.path = path;
		this.files = files;
	}
}
