/*
 * Retrofit client interface that the analysis service uses to report back to the calling server
 * when an analysis has finished. The hook path is built on the service's analysis endpoint, and
 * the query parameter names come from ISonarLintIndependentAnalysisServiceApi, so both sides read
 * the same names.
 */
package com.melnevo.index.findings.sonarlint.independent_analysis;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;

import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ISonarLintIndependentAnalysisCallingServerApi extends IRetrofitApi {

    /** Internal path used for the completion hook endpoint. */
    String COMPLETION_HOOK_SUB_PATH = "completion-hook";

    /**
     * Joins the service endpoint and the sub-path with a slash, giving
     * "api/analysis/sonarlint/completion-hook".
     */
    String SONAR_LINT_ANALYSIS_COMPLETED_HOOK = ISonarLintIndependentAnalysisServiceApi.SONAR_LINT_ANALYSIS_API_ENDPOINT
            + "/" + COMPLETION_HOOK_SUB_PATH;

	/** Callback hook that is called as soon as an analysis is done. */
	@POST(SONAR_LINT_ANALYSIS_COMPLETED_HOOK)
	Void notifyAnalysisCompletion(
			@Query(ISonarLintIndependentAnalysisServiceApi.SESSION_KEY_PARAMETER_NAME) String triggerParameter,
			@Query(ISonarLintIndependentAnalysisServiceApi.PROJECT_ID_PARAMETER_NAME) IProjectId projectId,
			@Query(ISonarLintIndependentAnalysisServiceApi.COMMIT_PARAMETER_NAME) UnresolvedCommitDescriptor commit)
			throws ServiceCallException;

}
