package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Models a project, branch, and path
 */
@IndexValueClass(containedInBackup = true)
public class ProjectBranchPath implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * These constants repeat the JSON property names used in the annotations below; keep both in
	 * step when renaming.
	 */
	private static final String PROPERTY_PROJECT = "projectOrAlias";
	private static final String PROPERTY_PATH = "path";
	private static final String PROPERTY_BRANCH = "branch";

	/** The project (id or alias) to analyze */
	@JsonProperty("projectOrAlias")
	private final @Nullable String projectOrAlias;
	@JsonProperty("path")
	private final String path;
	@JsonProperty("branch")
	private final @Nullable String branch;

	/**
	 * @param projectOrAlias
	 *            the Melnevo project to use.
	 * @param path
	 *            a path filter for the selected project.
	 * @param branch
	 *            the branch to analyze, may be {@code null}.
	 */
	@JsonCreator
	public ProjectBranchPath(@JsonProperty("projectOrAlias") @Nullable String projectOrAlias,
			@JsonProperty("path") String path, @JsonProperty("branch") @Nullable String branch) {
		this.projectOrAlias = projectOrAlias;
		this.path = path;
		this.branch = branch;
	}

	/** Returns the project id for the selected project name. */
	public PublicProjectId getProjectId() {
		if (StringUtils.isEmpty(projectOrAlias)) {
			return null;
		}
		return new PublicProjectId(projectOrAlias);
	}

	/** Returns the path filter to use for selecting elements. */
	public String getPath() {
		return path;
	}

	/** Returns the branch to use. */
	public @Nullable String getBranch() {
		return branch;
	}

	@Override
	public int hashCode() {
		// Must use the same three fields as equals so that equal instances have equal hash codes.
		return Objects.hash(projectOrAlias, path, branch);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		// A subclass instance can compare equal to its base, because instanceof is used and not a
		// class check.
		if (!(obj instanceof ProjectBranchPath other)) {
			return false;
		}

		return Objects.equals(projectOrAlias, other.projectOrAlias) && Objects.equals(path, other.path)
				&& Objects.equals(branch, other.branch);
	}
}
