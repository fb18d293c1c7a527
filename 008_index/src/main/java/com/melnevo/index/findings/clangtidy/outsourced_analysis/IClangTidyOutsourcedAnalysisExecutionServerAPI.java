package com.melnevo.index.findings.clangtidy.outsourced_analysis;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.core.rest.client.Retrofit;

import java.util.List;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.jspecify.annotations.NonNull;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Retrofit interface describing the REST API that must be implemented by an 'outsourced ClangTidy analysis'
 * execution server.
 */
public interface IClangTidyOutsourcedAnalysisExecutionServerAPI extends IRetrofitApi {

	/**
	 * The base endpoint of the ClangTidy analysis execution server API.
	 */
	String CLANG_TIDY_ANALYSIS_API_ENDPOINT = "api/analysis/clangtidy-execution";

	/** Sub-path for the request for the analysis execution server's status. */
	String CLANG_TIDY_ANALYSIS_API_STATUS_SUB_PATH = "status";
	/**
	 * The complete path of the ClangTidy analysis execution server API's status endpoint.
	 */
	String CLANG_TIDY_ANALYSIS_API_STATUS_ENDPOINT =
			CLANG_TIDY_ANALYSIS_API_ENDPOINT + "/" + CLANG_TIDY_ANALYSIS_API_STATUS_SUB_PATH;

	// parameter string names
	/** Parameter name for the {@link IProjectId} of the project that is associated with the ClangTidy analysis. */
	String PROJECT_ID_PARAMETER_NAME = "projectId";
	/**
	 * Parameter name for the {@link UnresolvedCommitDescriptor} of the Git commit for which the ClangTidy analysis
	 * should be performed.
	 */
	String COMMIT_PARAMETER_NAME = "commitDescriptor";
	/**
	 * Parameter name for the server address to which the caller expects the execution server to return the uploaded
	 * analysis results.
	 */
	String RETURN_ADDRESS_PARAMETER_NAME = "returnAddress";

	/** The session key returned upon requesting an analysis via {@link #CLANG_TIDY_ANALYSIS_API_ENDPOINT}. */
	String SESSION_KEY_PARAMETER_NAME = "sessionKey";


	/**
	 * Starts the ClangTidy clang-tidy analysis execution on this server.
	 * <p>
	 * An analysis execution request must be identified by the project id, the commit for which the ClangTidy analysis is
	 * executed, and the address to which the results should be uploaded from the execution server side.
	 * <p>
	 * The Melnevo server can use the returned session key to query the status of a previously started analysis.
	 */
	@Headers({ "Content-Type: application/json", "Accept: application/json" })
	@POST(CLANG_TIDY_ANALYSIS_API_ENDPOINT)
	String requestAnalysisAndOpenSession(
			@NonNull @Query(PROJECT_ID_PARAMETER_NAME) IProjectId projectId,
			@NonNull @Query(COMMIT_PARAMETER_NAME) UnresolvedCommitDescriptor commitDescriptor,
			@NonNull @Query(RETURN_ADDRESS_PARAMETER_NAME) String returnAddress,
			@Body ClangTidyOutsourcedAnalysisRequestParameters requestParameters) throws ServiceCallException;

	/**
	 * Returns the status of the ClangTidy analysis associated with the given session key.
	 */
	@Headers({ "Content-Type: application/json", "Accept: application/json" })
	@GET(CLANG_TIDY_ANALYSIS_API_STATUS_ENDPOINT)
	EClangTidyOutsourcedAnalysisStatus getAnalysisStatus(
			@Query(SESSION_KEY_PARAMETER_NAME) String sessionKey) throws ServiceCallException;

	/**
	 * Returns a list of all clang-tidy results by file path cached on the analysis execution server,
	 * associated with the given session key.
	 */
	@GET(CLANG_TIDY_ANALYSIS_API_ENDPOINT)
	List<ClangTidyResultsTransport> getAnalysisResultsByPath(
			@Query(SESSION_KEY_PARAMETER_NAME) String sessionKey) throws ServiceCallException;

	/** Sub-path to clear results cache on executions server. */
	String CLANGTIDY_CLEAR_RESULTS_CACHE_SUB_PATH = "clearResultsCache";

	/**
	 * Clears all cached results on the clang-tidy executions server.
	 */
	@DELETE(CLANG_TIDY_ANALYSIS_API_ENDPOINT + "/" + CLANGTIDY_CLEAR_RESULTS_CACHE_SUB_PATH)
	Void clearResultsCache() throws ServiceCallException;

	/**
	 * Utility method to generate new client stub.
	 */
	static @NonNull IClangTidyOutsourcedAnalysisExecutionServerAPI generateServiceClient(
			ExternalAccount executionServerCredentials, Logger logger) {
		// Every call builds a new client; credentials and the base URI come from the external
		// account, and traffic is logged to the given logger.
		return Retrofit
				.builder(executionServerCredentials.uri)
				.withBasicNTLMAuthentication(executionServerCredentials.username, executionServerCredentials.password)
				.withInteractionLogger(logger)
				.create(IClangTidyOutsourcedAnalysisExecutionServerAPI.class);
	}
}
