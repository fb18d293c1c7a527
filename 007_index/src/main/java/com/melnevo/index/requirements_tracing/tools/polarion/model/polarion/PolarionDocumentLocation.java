/*
 * Holds a project id, a folder location and a list of document-name patterns, set either through
 * the three-argument constructor or through the step-parameter annotations keyed by the three name
 * constants below. The no-argument constructor leaves all three fields null.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.model.polarion;

import com.melnevo.core.analysis.StepParameter;

import java.util.List;

/**
 * A combination of project-id and document location (Polarion's name for the folder) to uniquely identify a set of
 * polarion modules.
 */
public class PolarionDocumentLocation {

	public final static String PROJECT_PARAMETER_NAME = "project-id";

	public final static String DOCUMENT_LOCATION_PARAMETER_NAME = "document-location";

	public final static String INCLUDED_DOCUMENTS_PARAMETER_NAME = "document-ids";

	@StepParameter(PROJECT_PARAMETER_NAME)
	private String projectId;

	@StepParameter(DOCUMENT_LOCATION_PARAMETER_NAME)
	private String location;

	@StepParameter(INCLUDED_DOCUMENTS_PARAMETER_NAME)
	private List<String> documentNameRegexps;

	public PolarionDocumentLocation() {
	}

	/**
	 * Stores the given list reference itself, so later changes to that list show through
	 * getDocumentNameRegexps.
	 */
	public PolarionDocumentLocation(String projectId, String location, List<String> documentNameRegexps) {
		this.projectId = projectId;
		this.location = location;
		this.documentNameRegexps = documentNameRegexps;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getLocation() {
		return location;
	}

	public List<String> getDocumentNameRegexps() {
		return documentNameRegexps;
	}

}
