/*
 * Carries one mapping result as a JSON value with public final fields: the matched path in the
 * project, the project id as text, and the from and to prefixes that map the local path onto it.
 */
package com.melnevo.service.ide;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;

import org.solmerio.engine.index.shared.PublicProjectId;

/** Represents a mapping that maps a file to the project. */
public class ProjectMapping {

	@JsonProperty("fullFilePath")
	public final String fullFilePath;

	@JsonProperty("projectId")
	public final String projectId;

	@JsonProperty("from")
	public final String from;
	@JsonProperty("to")
	public final String to;

	/** We need this to deserialize. */
	@SuppressWarnings("unused")
	public ProjectMapping() {
		// The no-argument constructor fills placeholder values so an instance can be created
		// during deserialization; projectId starts as ".".
		this("", ".", "", "");
	}

	public ProjectMapping(String fullFilePath, PublicProjectId project, String from, String to) {
		// The project id is stored in its toString form, so a null project throws here.
		this(fullFilePath, project.toString(), from, to);
	}

	public ProjectMapping(String fullFilePath, String project, String from, String to) {
		this.fullFilePath = fullFilePath;
		this.projectId = project;
		this.from = from;
		this.to = to;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
