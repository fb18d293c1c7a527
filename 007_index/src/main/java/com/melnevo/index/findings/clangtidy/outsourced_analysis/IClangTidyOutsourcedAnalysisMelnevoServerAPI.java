package com.melnevo.index.findings.clangtidy.outsourced_analysis;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.core.rest.client.Retrofit;

import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;

import retrofit2.Call;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * API for the Melnevo server when working with the outsourced Clang-Tidy analysis.
 */
public interface IClangTidyOutsourcedAnalysisMelnevoServerAPI extends IRetrofitApi {

	/**
	 * This base path is a different resource from the execution server's "clangtidy-execution"
	 * path, although the two strings share a prefix.
	 */
	String CLANG_TIDY_ANALYSIS_API_ENDPOINT = "api/analysis/clangtidy";
	String COMPLETION_HOOK_SUB_PATH = "completion-hook";
	/**
	 * Composed as "api/analysis/clangtidy/completion-hook".
	 */
	String CLANG_TIDY_ANALYSIS_COMPLETED_HOOK = CLANG_TIDY_ANALYSIS_API_ENDPOINT + "/" + COMPLETION_HOOK_SUB_PATH;

	/**
	 * Posts a confirmation to the Melnevo server, that the execution of the analysis for the given session, project,
	 * and commit has completed.
	 *
	 * @param sessionUuid
	 * 		The unique ID associated with the completed analysis session.
	 * @param projectId
	 * 		The unique ID of the project the analysis and commit refer to.
	 * @param commit
	 * 		The commit the analysis results refer to.
	 */
	@POST(CLANG_TIDY_ANALYSIS_COMPLETED_HOOK)
	Call<Void> receiveAnalysisCompletedConfirmation(
			@Query(IClangTidyOutsourcedAnalysisExecutionServerAPI.SESSION_KEY_PARAMETER_NAME) String sessionUuid,
			@Query(IClangTidyOutsourcedAnalysisExecutionServerAPI.PROJECT_ID_PARAMETER_NAME) IProjectId projectId,
			@Query(IClangTidyOutsourcedAnalysisExecutionServerAPI.COMMIT_PARAMETER_NAME) UnresolvedCommitDescriptor commit);

	/**
	 * Generates a service client to enable the execution server to access the Melnevo REST API.
	 *
	 * @param targetAddress
	 * 		The target address of the Melnevo server. It can be used by the execution server
	 * 		to send a request to Melnevo.
	 * @param melnevoServerCredentials
	 * 		The credentials the client shall use to access the Melnevo REST API.
	 * @param logger
	 * 		The logger Retrofit uses to log the contents of requests and responses.
	 * @return A client for the Melnevo server.
	 */
	static @NonNull IClangTidyOutsourcedAnalysisMelnevoServerAPI generateMelnevoServerInterface(
			String targetAddress,
			ExternalCredentials melnevoServerCredentials,
			Logger logger) {
		// The target address is the return address given when the analysis was requested, not a
		// URI taken from the credentials. Only the user name and password are read from the
		// credentials.
		return Retrofit.builder(targetAddress)
				.withBasicNTLMAuthentication(melnevoServerCredentials.username, melnevoServerCredentials.password)
				.withInteractionLogger(logger)
				.create(IClangTidyOutsourcedAnalysisMelnevoServerAPI.class);
	}
}
