package com.melnevo.service.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.runtime.api.progress.EAnalysisState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * A wrapper for the analysis states of multiple projects.
 */
public class ProjectsState {
	/** Name to use in API schema for active projects. */
	private static final String PROJECTS_PROPERTY = "projects";

	/** Name to use in API schema for projects during initial analysis. */
	private static final String INITIAL_PROJECTS_PROPERTY = "initialProjects";

	/** Name to use in API schema for projects with their associated analysis state. */
	private static final String PROJECT_STATES_PROPERTY = "projectStates";

	/** The active project ids. */
	@JsonProperty(PROJECTS_PROPERTY)
	private final List<PublicProjectId> projects;

	/** The initial project ids. */
	@JsonProperty(INITIAL_PROJECTS_PROPERTY)
	private final List<PublicProjectId> initialProjects;

	/** The project ids and their associated analysis state. */
	@JsonProperty(PROJECT_STATES_PROPERTY)
	private final Map<PublicProjectId, EAnalysisState> projectStates;

	@JsonCreator
	public ProjectsState(
			@JsonProperty(PROJECT_STATES_PROPERTY)
			Map<PublicProjectId, EAnalysisState> projectStates) {
		// Every project ends up in exactly one of the two lists: initial analysis state or all
		// others.
		this.projectStates = CollectionUtils.asUnmodifiable(projectStates);
		this.projects = new ArrayList<>();
		this.initialProjects = new ArrayList<>();
		// A null map would throw here.
		for (PublicProjectId project : projectStates.keySet()) {
			if (projectStates.get(project) == EAnalysisState.INITIAL_ANALYSIS) {
				initialProjects.add(project);
			} else {
				projects.add(project);
			}
		}
	}

	/**
	 * Returns a read-only view of all non-initial projects.
	 */
	public UnmodifiableList<PublicProjectId> getProjects() {
		// The lists are wrapped read-only on each call; callers cannot change the internal lists.
		return CollectionUtils.asUnmodifiable(projects);
	}

	public UnmodifiableList<PublicProjectId> getInitialProjects() {
		return CollectionUtils.asUnmodifiable(initialProjects);
	}

	public Map<PublicProjectId, EAnalysisState> getProjectStates() {
		return projectStates;
	}
}
