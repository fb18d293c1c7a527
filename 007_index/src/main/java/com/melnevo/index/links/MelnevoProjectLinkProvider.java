package com.melnevo.index.links;

import jakarta.ws.rs.core.UriBuilder;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.jspecify.annotations.Nullable;

/** Handles all links to items of a project but not to a specific version of the elements of the project. */
public class MelnevoProjectLinkProvider extends MelnevoLinkProvider {

	/** ID of the project for which we are creating links. */
	protected final PublicProjectId projectId;

	/**
	 * The base URL gets the same empty-value fallback and trailing slash as in
	 * MelnevoLinkProvider.
	 */
	public MelnevoProjectLinkProvider(String baseUrl, PublicProjectId projectId) {
		super(baseUrl);
		this.projectId = projectId;
	}

	/**
	 * Creates a link to the merge-request details page for the given MR
	 * identifier.
	 */
	public String createMergeRequestDetailsLink(MergeRequestIdentifier mergeRequestId) {
		// Both values are filled into path templates, so UriBuilder encodes them as path segments.
		return uriBuilder("activity/merge-requests/{projectId}/{mergeRequestId}")
				.build(projectId.toString(), mergeRequestId.toString())
				.toString();
	}

	/** Creates a link to the task details page for a specific task of a project. */
	public String createTaskDetailLink(int taskId) {
		// The trailing slash in the template is kept in the built URL.
		return uriBuilder("qualitycontrol/tasks/{projectId}/")
				.queryParam("id", taskId)
				.build(projectId.toString())
				.toString();
	}

	/** Creates a link to a perspective for a specific issue within a project. */
	public String createIssuePerspectiveLink(String issueId, @Nullable String branch,
			boolean hideResolvedFindingsInLink) {
		UriBuilder builder = uriBuilder("activity/issues/{projectId}/")
				.queryParam("action", "view")
				.queryParam("id", issueId);
		// When the flag is false the parameter is left out rather than set to "false".
		if (hideResolvedFindingsInLink) {
			builder.queryParam("hideResolvedFindings", "true");
		}
		// A null branch leaves out issueBranch.
		if (branch != null) {
			builder.queryParam("issueBranch", branch);
		}
		return builder.build(projectId.toString()).toString();
	}

	/** Creates a link to the SCA ignore rules view for a specific project. */
	public String createIgnoreRulesLink() {
		return uriBuilder("sca/ignore-rules/{projectId}")
				.build(projectId.toString())
				.toString();
	}

	/** Link to builds overview (SCA). */
	public String createBuildsOverviewLink() {
		return uriBuilder("sca/builds/{projectId}")
				.build(projectId.toString())
				.toString();
	}

	/** Link to build details (SCA). */
	public String createBuildLink(String buildName) {
		return uriBuilder("sca/build-versions/{projectId}")
				.queryParam("buildName", buildName)
				.build(projectId.toString())
				.toString();
	}

	/** Link to Violations detail page. */
	public String createBuildViolationsLink(String buildName, String buildVersion) {
		return uriBuilder("sca/details/{projectId}")
				.queryParam("buildName", buildName)
				.queryParam("buildVersion", "\"" + buildVersion + "\"")
				.build(projectId.toString())
				.toString();
	}
}
