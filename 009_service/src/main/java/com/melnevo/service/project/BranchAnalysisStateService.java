package com.melnevo.service.project;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.api.progress.AnalysisState;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.core.runtime.impl.progress.BranchAnalysisStateIndex;
import com.melnevo.core.runtime.impl.progress.ProjectAnalysisProgressIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Index: Branch Analysis State */
@Path("api/projects/{project}/branch-analysis-state")
public class BranchAnalysisStateService extends ApiBase {

	/**
	 * Returns the analysis state for the requested branch or the latest default branch.
	 *
	 * @param branchName optional branchName to get the analysis state for
	 */
	@GET
	@Path("{branchName: .*}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Returns branch or project analysis state",
			description = "Provides the most up-to-date information about completed and currently-analyzed projects " +
					"and branches. The analysis state is obtained from the branch, if it is given as target. " +
					"Otherwise the analysis state is based on the project's default branch.",
			tags = { "Project", "Monitoring" })
	public AnalysisState getAnalysisState(@PathParam("branchName") String branchName) throws StorageException {
		// An empty or missing path segment means the default branch, so callers can use the bare
		// endpoint.
		if (StringUtils.isEmpty(branchName)) {
			branchName = getDefaultBranchName();
		}

		// The branch index is consulted first; the project-wide progress index below is only a
		// fallback for branches that have no stored state.
		BranchAnalysisStateIndex branchAnalysisStateIndex = openProjectIndex(BranchAnalysisStateIndex.class, null);
		AnalysisState analysisState = branchAnalysisStateIndex.getAnalysisState(branchName);
		if (analysisState == null) {

			// if there is no analysis state (e.g. the project is still in initial analysis, or was added after
			// an upgrade to a version where the analysis state is stored per branch), fall back to the project
			// analysis state in order to verify if we are in a live analysis or are between initial analysis states
			var progressIndex = getProjectStorageSystem().openProjectIndex(ProjectAnalysisProgressIndex.class, null);
			if (EAnalysisState.LIVE_ANALYSIS == progressIndex.getAnalysisState()) {
				// Use a timestamp of one to differentiate this fallback analysis state from the initial analysis state
				// so we know that the project has already received a timestamp from the analysis but the branch has not.
				long timestamp = 0L;
				// Only the default branch of a project without repository connectors gets
				// timestamp 1, because nothing will ever write a state for it and a waiting client
				// would otherwise see 0 and block indefinitely.
				if (isDefaultBranchWithNoRepositoryConnectors(branchName)) {
					// Scenario: If external feature were added to the default branch, there will be no update needed for the default
					// branch, so it will never receive a state yet.
					// If we set the timestamp to 0 because the project is in the live analysis, this causes the external feature to see
					// this branch as not-yet-updated and wait forever, because that branch will never receive data.
					timestamp = 1L;
				}
				// The commit timestamp stays null because this state is synthesized rather than
				// read from an analysis of the branch.
				analysisState = new AnalysisState(timestamp, EAnalysisState.LIVE_ANALYSIS, null);
			} else {
				// Use a timestamp of zero to differentiate this fallback analysis state from the live analysis state
				// so we know that the project has not received any live analysis yet.
				analysisState = new AnalysisState(0L, EAnalysisState.INITIAL_ANALYSIS, null);
			}
		}
		// Never null: either the stored state or one of the two fallbacks is returned.
		return analysisState;
	}

	/**
	 * True only when the branch is the default branch and the project configuration lists no
	 * connector whose type is a repository connector; other connector types do not count.
	 */
	private boolean isDefaultBranchWithNoRepositoryConnectors(String branchName) throws StorageException {
		// Without connectors, the default branch will not get an analysis state upgrade,
		// so we have to treat it differently.
		if (!branchName.equals(getDefaultBranchName())) {
			// Non-default branches are rejected before loading the project configuration, which
			// keeps that lookup off the common path.
			return false;
		}
		ProjectConfiguration projectConfiguration =
				ProjectConfigurationUtils.getProjectConfiguration(getProjectStorageSystem(), false);
		List<ConnectorConfiguration> repositoryConnectors =
				projectConfiguration.getConnectorsByNames(ERepositoryConnector.getReadableNames());
		// An empty match means no repository connector will ever advance this branch's analysis
		// state.
		return repositoryConnectors.isEmpty();
	}

}
