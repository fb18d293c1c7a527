package com.melnevo.index.testgap;

import java.io.Serializable;

import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Location information of a covered line region in a file.
 */
@IndexValueClass(containedInBackup = true)
public class SourceLocation implements Serializable {

	/**
	 * If you change the content of this class, you are required to assign a new serialVersionUID and handle old data
	 * in the indexes. Otherwise, old data will not be readable anymore.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The region containing the state that was covered.
	 */
	private final LineBasedRegion region;

	/**
	 * The uniform path of the file that was covered.
	 */
	private final String uniformPath;

	/**
	 * The parameter is called sourceFile, but it is stored as the uniform path.
	 */
	public SourceLocation(LineBasedRegion region, String sourceFile) {
		this.region = region;
		this.uniformPath = sourceFile;
	}

	/**
	 * The region containing the state that was covered.
	 */
	public LineBasedRegion getRegion() {
		return region;
	}

	/**
	 * The uniform path of the file that was covered.
	 */
	public String getUniformPath() {
		return uniformPath;
	}
}
