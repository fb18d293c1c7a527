package com.melnevo.index.findings.clangtidy.outsourced_analysis;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.core.rest.client.Retrofit;

import java.util.List;

import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * API for the outsourced Clang-Tidy analysis to be executed on the execution server.
 */
public interface IClangTidyOutsourcedAnalysisExecutionServerAPI extends IRetrofitApi {

	/**
	 * Base path of the execution server's analysis resource, relative to the credentials URI. The
	 * POST start request and the GET results request share this path and differ only by HTTP
	 * method.
	 */
	String CLANG_TIDY_ANALYSIS_API_ENDPOINT = "api/analysis/clangtidy-execution";
	String CLANG_TIDY_ANALYSIS_API_STATUS_SUB_PATH = "status";
	/**
	 * Composed as "api/analysis/clangtidy-execution/status".
	 */
	String CLANG_TIDY_ANALYSIS_API_STATUS_ENDPOINT =
			CLANG_TIDY_ANALYSIS_API_ENDPOINT + "/" + CLANG_TIDY_ANALYSIS_API_STATUS_SUB_PATH;
	/**
	 * These query parameter names are also used by the Melnevo server completion hook, so
	 * renaming one changes both APIs at once.
	 */
	String PROJECT_ID_PARAMETER_NAME = "projectId";
	String COMMIT_PARAMETER_NAME = "commitDescriptor";
	String RETURN_ADDRESS_PARAMETER_NAME = "returnAddress";
	String SESSION_KEY_PARAMETER_NAME = "sessionKey";
	/**
	 * Appended to the analysis endpoint for the DELETE call, giving
	 * "api/analysis/clangtidy-execution/clearResultsCache".
	 */
	String CLANGTIDY_CLEAR_RESULTS_CACHE_SUB_PATH = "clearResultsCache";

	/**
	 * Requests the execution server to start a Clang-Tidy analysis based on the provided parameters.
	 *
	 * @param projectId
	 * 		The ID of the project to be analyzed.
	 * @param commitDescriptor
	 * 		The commit to be analyzed.
	 * @param returnAddress
	 * 		If set, the execution server will post back to this return address when the analysis is done.
	 * @param parameters
	 * 		The parameters of the requested analysis.
	 * @return The key of the opened analysis session.
	 * @throws ServiceCallException
	 * 		- If the service call failed.
	 */
	@Headers({ "Content-Type: application/json", "Accept: application/json" })
	@POST(CLANG_TIDY_ANALYSIS_API_ENDPOINT)
	String requestAnalysisAndOpenSession(@Query(PROJECT_ID_PARAMETER_NAME) @NonNull IProjectId projectId,
			@Query(COMMIT_PARAMETER_NAME) @NonNull UnresolvedCommitDescriptor commitDescriptor,
			@Query(RETURN_ADDRESS_PARAMETER_NAME) @NonNull String returnAddress,
			@Body ClangTidyOutsourcedAnalysisRequestParameters parameters)
			throws ServiceCallException;

	/**
	 * Gets the current status of the Clang-Tidy analysis.
	 *
	 * @param sessionKey
	 * 		The key of the session being checked.
	 * @return The current status.
	 * @throws ServiceCallException
	 * 		- If the service call failed.
	 */
	@Headers({ "Content-Type: application/json", "Accept: application/json" })
	@GET(CLANG_TIDY_ANALYSIS_API_STATUS_ENDPOINT)
	EClangTidyOutsourcedAnalysisStatus getAnalysisStatus(@Query(SESSION_KEY_PARAMETER_NAME) String sessionKey)
			throws ServiceCallException;

	/**
	 * Gets the analysis results of the session on the execution server.
	 *
	 * @param sessionKey
	 * 		The key of the session being requested.
	 * @return The analysis results.
	 * @throws ServiceCallException
	 * 		- If the service call failed.
	 */
	@GET(CLANG_TIDY_ANALYSIS_API_ENDPOINT)
	List<ClangTidyResultsTransport> getAnalysisResultsByPath(@Query(SESSION_KEY_PARAMETER_NAME) String sessionKey)
			throws ServiceCallException;

	/**
	 * Clears the Clang-Tidy analysis results cache on the execution server.
	 *
	 * @throws ServiceCallException
	 * 		- If the service call failed.
	 */
	@DELETE(CLANG_TIDY_ANALYSIS_API_ENDPOINT + "/" + CLANGTIDY_CLEAR_RESULTS_CACHE_SUB_PATH)
	Void clearResultsCache() throws ServiceCallException;

	/**
	 * Generates a service client to access the Clang-Tidy analysis REST API on the execution server.
	 *
	 * @param executionServerCredentials
	 * 		The credentials the client shall use to access the Clang-Tidy analysis REST API on the execution
	 * 		server.
	 * @param logger
	 * 		The logger Retrofit uses to log the contents of requests and responses.
	 * @return A client for the API.
	 */
	static @NonNull IClangTidyOutsourcedAnalysisExecutionServerAPI generateServiceClient(
			ExternalCredentials executionServerCredentials,
			Logger logger) {
		// Each call builds a new client from the stored URI, user name and password. Every request
		// authenticates with basic NTLM, and the given logger records request and response
		// contents.
		return Retrofit.builder(executionServerCredentials.uri)
				.withBasicNTLMAuthentication(executionServerCredentials.username, executionServerCredentials.password)
				.withInteractionLogger(logger)
				.create(IClangTidyOutsourcedAnalysisExecutionServerAPI.class);
	}
}
