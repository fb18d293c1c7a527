/*
 * Holds one project's public ID and its coverage partition names, serialized under the JSON keys
 * project and partitions for the global partitions listing.
 */
package com.melnevo.service.testgap;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;

public class ProjectPartitionsInfo {
	@JsonProperty("project")
	public final PublicProjectId projectId;

	@JsonProperty("partitions")
	public final List<String> partitions;

	public ProjectPartitionsInfo(PublicProjectId projectId, List<String> partitions) {
		this.projectId = projectId;
		this.partitions = partitions;
	}
}
