/*
 * Pairs a full analysis profile with the projects and code scopes that reference it, for JSON
 * output. The base class stores a new ListMap built from the given map, together with the
 * permissions flag.
 */
package com.melnevo.index.configuration.service;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import org.solmerio.engine.index.shared.CodeScopeName;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.ListMap;

public class AnalysisProfileWithProjects extends AnalysisProfileWithProjectsBase {

	@JsonProperty("analysisProfile")
	private final AnalysisProfile analysisProfile;

	public AnalysisProfileWithProjects(AnalysisProfile analysisProfile,
									   ListMap<PublicProjectId, CodeScopeName> codeScopesByReferencedProjectsInfos,
									   boolean projectsMissingBecauseOfPermissions) {
		super(codeScopesByReferencedProjectsInfos, projectsMissingBecauseOfPermissions);
		this.analysisProfile = analysisProfile;
	}

	public AnalysisProfile getAnalysisProfile() {
		return analysisProfile;
	}
}
