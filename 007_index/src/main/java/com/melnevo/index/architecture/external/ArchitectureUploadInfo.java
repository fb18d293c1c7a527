package com.melnevo.index.architecture.external;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Metadata and content of an architecture upload.
 */
@IndexValueClass(containedInBackup = true)
public class ArchitectureUploadInfo implements Serializable {

	/**
	 * Instances are stored serialized in a backed-up index; changing fields without care breaks
	 * reading stored values.
	 */
	@Serial
	private static final long serialVersionUID = -4894162605958922168L;

	private static final String USERNAME_PROPERTY = "username";

	private static final String MESSAGE_PROPERTY = "message";

	private static final String UNIFORM_PATHS_PROPERTY = "uniformPaths";

	private static final String DELETED_ARCHITECTURES_PROPERTY = "deletedArchitectures";

	private static final String ARCHITECTURES_PROPERTY = "architectures";

	@JsonProperty(USERNAME_PROPERTY)
	private final String username;

	@JsonProperty(MESSAGE_PROPERTY)
	private final String message;

	@JsonProperty(UNIFORM_PATHS_PROPERTY)
	private final List<String> uniformPaths;

	@JsonProperty(DELETED_ARCHITECTURES_PROPERTY)
	private final List<String> deletedArchitectures;

	@JsonProperty(ARCHITECTURES_PROPERTY)
	private final List<String> architectures;

	/**
	 * Constructor.
	 *
	 * @param uniformPaths         The uniform paths of the uploaded architecture files.
	 * @param architectures        The file contents of the uploaded architecture files. The i-th {@link String} in this
	 *                             {@link List} contains the content for the path stored at the i-th index of
	 *                             <code>uniformPaths</code>.
	 * @param deletedArchitectures Uniform paths of deleted files.
	 */
	@JsonCreator
	public ArchitectureUploadInfo(
			@JsonProperty(USERNAME_PROPERTY) String username,
			@JsonProperty(MESSAGE_PROPERTY) String message,
			@JsonProperty(UNIFORM_PATHS_PROPERTY) List<String> uniformPaths,
			@JsonProperty(ARCHITECTURES_PROPERTY) List<String> architectures,
			@JsonProperty(DELETED_ARCHITECTURES_PROPERTY) List<String> deletedArchitectures
	) {
		CCSMAssert.isNotEmpty(username, "Username must not be empty");
		CCSMAssert.isNotEmpty(message, "Message must not be empty");
		this.username = username;
		this.message = message;
		// The two lists are matched by index, so their sizes must be equal; no null check precedes
		// this, so null lists fail here with an exception.
		CCSMAssert.isTrue(uniformPaths.size() == architectures.size(), "Expected same number of paths and architectures");
		this.uniformPaths = uniformPaths;
		this.architectures = architectures;
		// The lists are stored as passed, so later changes by the caller show through the getters.
		this.deletedArchitectures = deletedArchitectures;
	}

	public String getUsername() {
		return username;
	}

	public List<String> getArchitectures() {
		return architectures;
	}

	public List<String> getUniformPaths() {
		return uniformPaths;
	}

	public String getMessage() {
		return message;
	}

	public List<String> getDeletedArchitectures() {
		return deletedArchitectures;
	}

	/**
	 * True if the path is either uploaded or deleted by this upload.
	 */
	public boolean containsArchitecture(String architecturePath) {
		return uniformPaths.contains(architecturePath) || deletedArchitectures.contains(architecturePath);
	}
}
