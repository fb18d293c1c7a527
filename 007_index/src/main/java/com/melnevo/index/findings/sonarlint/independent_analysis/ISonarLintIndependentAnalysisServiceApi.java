package com.melnevo.index.findings.sonarlint.independent_analysis;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.lib.commons.collections.ListMap;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Represents the API of the service that can perform independent analyses.
 */
public interface ISonarLintIndependentAnalysisServiceApi extends IRetrofitApi {

	/** Path used for the main analysis endpoint. */
	String SONAR_LINT_ANALYSIS_API_ENDPOINT = "api/analysis/sonarlint";

	/** Internal path used for the status subendpoint. */
	String SONAR_LINT_ANALYSIS_API_STATUS_SUB_PATH = "status";
	/**
	 * Resolves to "api/analysis/sonarlint/status".
	 */
	String SONAR_LINT_ANALYSIS_API_STATUS_ENDPOINT = SONAR_LINT_ANALYSIS_API_ENDPOINT + "/"
			+ SONAR_LINT_ANALYSIS_API_STATUS_SUB_PATH;

	/** Name of the project ID request parameter. */
	String PROJECT_ID_PARAMETER_NAME = "projectId";

	/** Name of the commit descriptor request parameter. */
	String COMMIT_PARAMETER_NAME = "commitDescriptor";

	/** Name of the return address request parameter. */
	String RETURN_ADDRESS_PARAMETER_NAME = "returnAddress";

	/** Name of the session key request parameter. */
	String SESSION_KEY_PARAMETER_NAME = "sessionKey";

	/**
	 * Requests an analysis and returns the session key.
	 */
	@POST(SONAR_LINT_ANALYSIS_API_ENDPOINT)
	@Headers({ "Content-Type: application/json", "Accept: application/json" })
	String requestAnalysisAndOpenSession(@Query(PROJECT_ID_PARAMETER_NAME) @NonNull IProjectId projectId,
			@Query(COMMIT_PARAMETER_NAME) @NonNull UnresolvedCommitDescriptor commit,
			@Query(RETURN_ADDRESS_PARAMETER_NAME) @NonNull String returnAddress,
			@Body SonarLintIndependentAnalysisRequestParameters parameters)
			throws ServiceCallException;

	/**
	 * Returns the current status of the analysis for the given session key.
	 */
	@GET(SONAR_LINT_ANALYSIS_API_STATUS_ENDPOINT)
	@Headers({ "Content-Type: application/json", "Accept: application/json" })
	ESonarLintIndependentAnalysisStatus getAnalysisStatus(@Query(SESSION_KEY_PARAMETER_NAME) String triggerParameter)
			throws ServiceCallException;

	/**
	 * Same path as the request endpoint but GET; returns findings grouped by uniform path for the
	 * session key.
	 */
	@GET(SONAR_LINT_ANALYSIS_API_ENDPOINT)
	ListMap<String, SonarLintFindingTransport> getAnalysisResultsByPath(
			@Query(SESSION_KEY_PARAMETER_NAME) String triggerParameter)
			throws ServiceCallException;
}
