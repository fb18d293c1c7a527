package com.melnevo.index.configuration.service;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.shared.CodeScopeName;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Base class for analysis profile information together with the projects referencing the profile.
 */
public abstract class AnalysisProfileWithProjectsBase {

	@JsonProperty("codeScopesByReferencedProjectIds")
	private final ListMap<PublicProjectId, CodeScopeName> codeScopesByReferencedProjectIds;

	@JsonProperty("projectsMissingBecauseOfPermissions")
	private boolean projectsMissingBecauseOfPermissions;

	/**
	 * Copies the given map, so later changes to the caller's map do not show up here.
	 */
	protected AnalysisProfileWithProjectsBase(ListMap<PublicProjectId, CodeScopeName> codeScopesByReferencedProjects,
											  boolean projectsMissingBecauseOfPermissions) {
		this.codeScopesByReferencedProjectIds = new ListMap<>(codeScopesByReferencedProjects);
		this.projectsMissingBecauseOfPermissions = projectsMissingBecauseOfPermissions;
	}

	/**
	 * Returns the code scope {@link CodeScopeName names} grouped by the Public IDs of the projects referencing this
	 * analysis profile.
	 */
	public ListMap<PublicProjectId, CodeScopeName> getCodeScopesByReferencedProjectIds() {
		return codeScopesByReferencedProjectIds;
	}

	/**
	 * Returns whether at least one project that references the analysis profile could not be loaded due to missing
	 * permissions.
	 */
	public boolean areProjectsMissingBecauseOfPermissions() {
		return projectsMissingBecauseOfPermissions;
	}

	/**
	 * Allows raising the flag after construction, for example once filtering by permissions has
	 * dropped projects.
	 */
	public void setProjectsMissingBecauseOfPermissions(boolean projectsMissingBecauseOfPermissions) {
		this.projectsMissingBecauseOfPermissions = projectsMissingBecauseOfPermissions;
	}
}
