/*
 * Holds the result of comparing one project between the local and remote instance. It adds the
 * project name to the contributor and the three diff lists kept by the sealed base class.
 */
package com.melnevo.index.admin.instance_comparison.comparison;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;

import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Encapsulated the result of comparing two instances for a project.
 */
@IndexValueClass
public final class ProjectComparisonResult extends InstanceComparisonResultBase {

	private static final long serialVersionUID = 1L;
	private static final String PROJECT_PROPERTY = "project";

	/** Project which was compared. */
	@JsonProperty(PROJECT_PROPERTY)
	private final String project;

	/**
	 * Jackson reads the base-class properties through the base's shared property-name constants,
	 * so they stay in step with the base's field annotations.
	 */
	@JsonCreator
	public ProjectComparisonResult(@JsonProperty(CONTRIBUTOR_PROPERTY) String contributor,
								   @JsonProperty(PROJECT_PROPERTY) String project,
								   @JsonProperty(ONLY_IN_LOCAL_INSTANCE_PROPERTY) List<InstanceComparisonDiffEntryBase<?>> onlyInLocalInstance,
								   @JsonProperty(ONLY_IN_REMOTE_INSTANCE_PROPERTY) List<InstanceComparisonDiffEntryBase<?>> onlyInRemoteInstance,
								   @JsonProperty(DIFFS_PROPERTY) List<InstanceComparisonDiffEntryBase<?>> diffs) {
		super(contributor, onlyInLocalInstance, onlyInRemoteInstance, diffs);
		this.project = project;
	}

	@Override
	public String getProject() {
		return project;
	}

	@Override
	public String toString() {
		// Builds the string reflectively from the object's fields rather than listing them by
		// hand.
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
