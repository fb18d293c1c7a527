package com.melnevo.index.admin.instance_comparison.snapshot;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Options describing what instance comparison information to compute.
 */
@IndexValueClass
public class InstanceComparisonSnapshotCreationOptions implements Serializable {

	/**
	 * Instances are serialized into the index; changing the fields needs care so stored options
	 * can still be read.
	 */
	private static final long serialVersionUID = 1L;

	private static final String USERNAME_PROPERTY = "username";
	private static final String PROJECTS_OR_ALIASES_PROPERTY = "projectsOrAliases";
	private static final String PROJECT_INCLUSION_PATTERN_PROPERTY = "projectInclusionPattern";
	private static final String PROJECT_EXCLUSION_PATTERN_PROPERTY = "projectExclusionPattern";
	private static final String END_TIMESTAMP_PROPERTY = "endTimestamp";
	private static final String DETAILED_SNAPSHOT_PROPERTY = "detailed";
	private static final String BRANCH_NAME_PROPERTY = "branchName";

	/**
	 * The user name for this instance comparison.
	 */
	@JsonProperty(USERNAME_PROPERTY)
	private final String username;
	/**
	 * The selected projects for the instance comparison.
	 */
	@JsonProperty(PROJECTS_OR_ALIASES_PROPERTY)
	private final List<PublicProjectId> projectIds;
	/**
	 * An optional Regex pattern for which projects to include for the instance comparison. If no value is specified,
	 * then all supplied projects remain included.
	 */
	@JsonProperty(PROJECT_INCLUSION_PATTERN_PROPERTY)
	private final @Nullable String projectInclusionPattern;
	/**
	 * An optional Regex pattern for which projects to exclude for the instance comparison. If no value is specified,
	 * then no project is excluded from the comparison.
	 */
	@JsonProperty(PROJECT_EXCLUSION_PATTERN_PROPERTY)
	private final @Nullable String projectExclusionPattern;
	/**
	 * The end timestamp for this instance comparison.
	 */
	@JsonProperty(END_TIMESTAMP_PROPERTY)
	private final long endTimestamp;
	/**
	 * Defines if the snapshot should be created in a detailed version.
	 */
	@JsonProperty(DETAILED_SNAPSHOT_PROPERTY)
	private final boolean detailedSnapshot;

	/**
	 * Name of the branch that should be compared.
	 */
	@JsonProperty(BRANCH_NAME_PROPERTY)
	private final @Nullable String branchName;

	/**
	 * The JSON property names double as the wire format and must stay in step with the field
	 * annotations above.
	 */
	@JsonCreator
	public InstanceComparisonSnapshotCreationOptions(
			@JsonProperty(USERNAME_PROPERTY) String username,
			@JsonProperty(PROJECTS_OR_ALIASES_PROPERTY) @NonNull List<PublicProjectId> projectIds,
			@JsonProperty(PROJECT_INCLUSION_PATTERN_PROPERTY) @Nullable String projectInclusionPattern,
			@JsonProperty(PROJECT_EXCLUSION_PATTERN_PROPERTY) @Nullable String projectExclusionPattern,
			@JsonProperty(END_TIMESTAMP_PROPERTY) Long endTimestamp,
			@JsonProperty(DETAILED_SNAPSHOT_PROPERTY) boolean detailedSnapshot,
			@JsonProperty(BRANCH_NAME_PROPERTY) @Nullable String branchName) {
		this.username = username;
		this.projectIds = projectIds;
		this.projectInclusionPattern = projectInclusionPattern;
		this.projectExclusionPattern = projectExclusionPattern;
		// Unboxed here, so a missing endTimestamp in the JSON throws a NullPointerException.
		this.endTimestamp = endTimestamp;
		this.detailedSnapshot = detailedSnapshot;
		this.branchName = branchName;
	}

	public String getUsername() {
		return username;
	}

	public @Nullable String getProjectInclusionPattern() {
		return projectInclusionPattern;
	}

	public @Nullable String getProjectExclusionPattern() {
		return projectExclusionPattern;
	}

	public long getEndTimestamp() {
		return endTimestamp;
	}

	/**
	 * Filters the selected projects by the optional patterns; null or empty patterns are skipped,
	 * so with neither set every selected project is kept.
	 */
	public List<PublicProjectId> getFilteredProjectsIds() {
		IncludeExcludeRegexSupport filteringSupport = new IncludeExcludeRegexSupport();
		if (!StringUtils.isEmpty(projectInclusionPattern)) {
			filteringSupport.addIncludePattern(projectInclusionPattern);
		}
		if (!StringUtils.isEmpty(projectExclusionPattern)) {
			filteringSupport.addExcludePattern(projectExclusionPattern);
		}

		// Patterns are matched against the textual form of the public project id.
		return CollectionUtils.filter(projectIds, projectId -> filteringSupport.isIncluded(projectId.toString()));
	}

	public boolean isDetailedSnapshot() {
		return detailedSnapshot;
	}

	public @Nullable String getBranchName() {
		return branchName;
	}
}
