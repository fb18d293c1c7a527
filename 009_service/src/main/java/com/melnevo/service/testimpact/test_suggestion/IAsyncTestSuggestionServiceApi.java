package com.melnevo.service.testimpact.test_suggestion;

import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.suggestion.ITestSuggestionJobOptions;
import com.melnevo.index.testimpact.suggestion.ITestSuggestionJobResultSummary;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobRun;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Shared lifecycle surface of the asynchronous test-suggestion services. Service interfaces extend
 * this with their concrete job-options and result-summary types.
 *
 * @param <O> the concrete job-options type
 * @param <S> the concrete result-summary type
 */
public interface IAsyncTestSuggestionServiceApi<O extends ITestSuggestionJobOptions, S extends ITestSuggestionJobResultSummary> {


	/**
	 * Starts the given job.
	 */
	@POST
	@Path("jobs/{jobId}/start")
	void startJob(@PathParam("jobId") String jobId) throws StorageException;

	/**
	 * Stops and deletes the given job and all its data.
	 */
	@DELETE
	@Path("jobs/{jobId}")
	void stopAndDeleteJob(@PathParam("jobId") String jobId) throws StorageException;

	/**
	 * Returns the current status of the given job.
	 */
	@GET
	@Path("jobs/{jobId}")
	TestSuggestionJobRun<S> getJobRun(@PathParam("jobId") String jobId) throws StorageException;

	/**
	 * Returns the arguments of the job.
	 */
	@GET
	@Path("jobs/{jobId}/options")
	O getJobOptions(@PathParam("jobId") String jobId) throws StorageException;

	/**
	 * Sets up a job to be executed asynchronously.
	 *
	 * @param startImmediately start the job immediately.
	 * @return a unique ID that identifies the job.
	 */
	@POST
	@Path("jobs")
	String setupJob(@BeanParam O jobOptions,
					@QueryParam("start-immediately") boolean startImmediately) throws StorageException;

	/**
	 * Record type bundling additional coverage of a test execution after <code>i - 1</code> prior test executions.
	 */
	record CoverageAfterTestExecutionInfo(long durationAfterTestInMillis,
										  Set<MethodLocation> additionalCoverageAfterExecution) {

	}
}
