package com.melnevo.service.system.parse_log;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.PublicProjectId;

/** Object holding overview information about a parse log of a single project. */
public class ParseLogOverviewEntry {

	/** Name of the project. */
	@JsonProperty("projectName")
	private final String projectName;

	/** Public ID of the project. */
	@JsonProperty("projectId")
	private final PublicProjectId projectId;

	/** Number of entries in the parse log of the project. */
	@JsonProperty("numberOfEntries")
	private final int numberOfEntries;

	/** Constructor for the DTO holding the parse log information of a project. */
	public ParseLogOverviewEntry(String projectName, PublicProjectId projectId, int numberOfEntries) {
		// Values are stored exactly as passed, with no null checks; the count is whatever the
		// parse log index reported when the overview was built.
		this.projectName = projectName;
		this.projectId = projectId;
		this.numberOfEntries = numberOfEntries;
	}
}
