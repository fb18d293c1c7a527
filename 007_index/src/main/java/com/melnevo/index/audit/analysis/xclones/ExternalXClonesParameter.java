package com.melnevo.index.audit.analysis.xclones;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Parameters for triggering x-clone detection against an external repository.
 */
public class ExternalXClonesParameter {

	/** The property names. */
	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";
	private static final String INCLUDE_PROPERTY = "include";
	private static final String EXTERNAL_PATH_PROPERTY = "externalPath";
	private static final String MIN_LENGTH_PROPERTY = "minLength";
	private static final String EXCLUDE_PROPERTY = "exclude";

	/**
	 * The uniform path to the project part (or architecture) in the analyzed
	 * project whose files are compared against the external repository.
	 */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	public final String uniformPath;

	/** The path to a local checkout of the external project. */
	@JsonProperty(EXTERNAL_PATH_PROPERTY)
	public final String externalPath;

	/** The include patterns. */
	@JsonProperty(INCLUDE_PROPERTY)
	public final String include;

	/** The exclude patterns. */
	@JsonProperty(EXCLUDE_PROPERTY)
	public final String exclude;

	/** The minimum normalized clone length. */
	@JsonProperty(MIN_LENGTH_PROPERTY)
	public final int minLength;

	/**
	 * Jackson builds this through the constructor; include and exclude are split without a null
	 * check, so they must be present.
	 */
	@JsonCreator
	public ExternalXClonesParameter(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(EXTERNAL_PATH_PROPERTY) String externalPath, @JsonProperty(INCLUDE_PROPERTY) String include,
			@JsonProperty(EXCLUDE_PROPERTY) String exclude, @JsonProperty(MIN_LENGTH_PROPERTY) int minLength) {
		this.uniformPath = uniformPath;
		this.externalPath = externalPath;
		this.include = include;
		this.exclude = exclude;
		// Compared with >= against each class's normalized length, so a class exactly this long is
		// kept.
		this.minLength = minLength;
	}
}
