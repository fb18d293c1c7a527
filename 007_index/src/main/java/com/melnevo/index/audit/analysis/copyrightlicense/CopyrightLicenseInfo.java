package com.melnevo.index.audit.analysis.copyrightlicense;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Contains information regarding the copyright/license of a file
 */
@IndexValueClass
public class CopyrightLicenseInfo implements Serializable, Comparable<CopyrightLicenseInfo> {

	/**
	 * Instances are stored through Java serialization in the index, so changing the fields
	 * requires updating this id.
	 */
	private static final long serialVersionUID = 1L;

	private static final String LICENSE_TYPE_PROPERTY = "licenseType";
	private static final String LINE_NUMBER_PROPERTY = "lineNumber";
	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";


	/** The type of the license. */
	@JsonProperty(LICENSE_TYPE_PROPERTY)
	private final ELicenseType licenseType;

	/** Start line number of the comment relative to the beginning of the file. */
	@JsonProperty(LINE_NUMBER_PROPERTY)
	private final int lineNumber;

	/**
	 * The comment that was used to derive this information. This field is excluded from the Jackson
	 * serialization.
	 */
	@JsonIgnore
	private final String comment;

	/** The path of the file relative to the repository. */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final String uniformPath;

	public CopyrightLicenseInfo(String uniformPath, String comment, ELicenseType licenseType, int lineNumber) {
		this.uniformPath = uniformPath;
		this.comment = comment;
		this.lineNumber = lineNumber;
		this.licenseType = licenseType;
	}

	/**
	 * Used by Jackson; the comment text is never serialized, so deserialized objects always return
	 * null from getComment.
	 */
	@JsonCreator
	public CopyrightLicenseInfo(
			@JsonProperty(LICENSE_TYPE_PROPERTY) ELicenseType licenseType,
			@JsonProperty(LINE_NUMBER_PROPERTY) int lineNumber,
			@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath) {
		this.uniformPath = uniformPath;
		this.lineNumber = lineNumber;
		this.licenseType = licenseType;
		this.comment = null;
	}

	public String getComment() {
		return comment;
	}

	public ELicenseType getLicenseType() {
		return licenseType;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public String getUniformPath() {
		return uniformPath;
	}

	@Override
	public int compareTo(CopyrightLicenseInfo o) {
		return licenseType.compareTo(o.licenseType);
	}
}
