package com.melnevo.index.findings.clangtidy.outsourced_analysis;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.core.rest.client.Retrofit;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.jspecify.annotations.NonNull;

import retrofit2.Call;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Retrofit interface of the part of the Melnevo server REST API that must be implemented to support receiving
 * status updates about an outsourced ClangTidy analysis.
 */
public interface IClangTidyOutsourcedAnalysisMelnevoServerAPI extends IRetrofitApi {

	/**
	 * The Melnevo-side API prefix for clang-tidy analysis execution.
	 */
	String CLANG_TIDY_ANALYSIS_API_ENDPOINT = "api/analysis/clangtidy";
	/**
	 * Sub-path pointing to the Melnevo-side endpoint that can be called by ClangTidy executions servers to inform
	 * Melnevo that an outsourced analysis execution has completed.
	 */
	String COMPLETION_HOOK_SUB_PATH = "completion-hook";
	/**
	 * The callback endpoint the ClangTidy analysis execution servers are supposed to call when an analysis execution has
	 * concluded.
	 */
	String CLANG_TIDY_ANALYSIS_COMPLETED_HOOK = CLANG_TIDY_ANALYSIS_API_ENDPOINT + "/" + COMPLETION_HOOK_SUB_PATH;


	/**
	 * Informs the Melnevo server that the ClangTidy analysis associated with the session key parameter has completed
	 * execution, and that the results are ready for retrieval.
	 */
	@POST(CLANG_TIDY_ANALYSIS_COMPLETED_HOOK)
	Call<Void> receiveAnalysisCompletedConfirmation(
			@Query(IClangTidyOutsourcedAnalysisExecutionServerAPI.SESSION_KEY_PARAMETER_NAME) String sessionKey,
			@Query(IClangTidyOutsourcedAnalysisExecutionServerAPI.PROJECT_ID_PARAMETER_NAME) IProjectId projectId,
			@Query(IClangTidyOutsourcedAnalysisExecutionServerAPI.COMMIT_PARAMETER_NAME)
					UnresolvedCommitDescriptor commitDescriptor);


	/**
	 * Utility method to generate new client stub.
	 */
	@NonNull
	static IClangTidyOutsourcedAnalysisMelnevoServerAPI generateMelnevoServerInterface(
			String targetAddress, ExternalAccount melnevoServerCredentials, Logger logger) {
		// The target address is passed in separately rather than taken from the account, so the
		// account supplies only the user name and password for the callback.
		return Retrofit.builder(targetAddress)
				.withBasicNTLMAuthentication(melnevoServerCredentials.username, melnevoServerCredentials.password)
				.withInteractionLogger(logger)
				.create(IClangTidyOutsourcedAnalysisMelnevoServerAPI.class);
	}
}
