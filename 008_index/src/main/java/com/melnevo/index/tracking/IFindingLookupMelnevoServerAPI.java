/*
 * Declares the remote finding-lookup endpoints and builds a client for them. A POST sends a batch
 * of entries for a project at a parent commit and gets back candidate finding ids keyed by entry
 * id. A GET fetches a Bloom filter of finding ids for the project. The factory adds bearer
 * authentication, interaction logging and a retry policy sized to the circuit breaker's expected
 * remote downtime.
 */
package com.melnevo.index.tracking;

import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.core.rest.client.retry.HttpRequestRetryPolicy;
import com.melnevo.index.report.BloomFilterDto;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * This interface supports the API endpoints we need for the finding lookup on a Melnevo server.
 */
public interface IFindingLookupMelnevoServerAPI extends IRetrofitApi {

	String PROJECT_ID_PARAMETER_NAME = "project";

	/**
	 * The trailing slash lets the Bloom filter sub-path be appended directly.
	 */
	String FINDINGS_LOOKUP_API_ENDPOINT = "api/projects/{" + PROJECT_ID_PARAMETER_NAME + "}/findings-lookup/";

	Duration RETRY_DELAY = Duration.ofSeconds(10);
	/**
	 * Retries span the expected downtime at the fixed delay, plus one; the division truncates, so
	 * a 95-second downtime gives 9 + 1 = 10.
	 */
	int RETRY_COUNT = (int) (RemoteTrackingCircuitBreaker.EXPECTED_REMOTE_DOWNTIME.dividedBy(RETRY_DELAY)) + 1;

	@POST(FINDINGS_LOOKUP_API_ENDPOINT)
	Call<List<FindingLookupResult>> lookupFindings(
			@retrofit2.http.Path(PROJECT_ID_PARAMETER_NAME) IProjectId projectId,
			@Query("t") UnresolvedCommitDescriptor parentCommit,
			@Body FindingLookupRequest request);

	@GET(FINDINGS_LOOKUP_API_ENDPOINT + "finding-id-bloom-filter")
	Call<BloomFilterDto> getFindingIdBloomFilter(
			@retrofit2.http.Path(PROJECT_ID_PARAMETER_NAME) IProjectId projectId);

	/**
	 * Creates a client for the finding lookup API of the Melnevo server at the given address.
	 */
	static IFindingLookupMelnevoServerAPI generateMelnevoServerInterface(URI targetAddress, Logger logger,
			String token) {
		HttpRequestRetryPolicy retryPolicy = new HttpRequestRetryPolicy(
				RETRY_COUNT,
				RETRY_DELAY,
				IFindingLookupMelnevoServerAPI::isTransientConnectionFailure,
				false, RemoteTrackingCircuitBreaker.EXPECTED_REMOTE_DOWNTIME
		);

		return Retrofit.builder(targetAddress.toASCIIString())
				.withBearerAuthentication(token)
				.withRetryPolicy(retryPolicy)
				.withInteractionLogger(logger)
				.create(IFindingLookupMelnevoServerAPI.class);
	}

	/**
	 * Treats every IOException as transient, so the retry predicate accepts any connection
	 * failure.
	 */
	private static boolean isTransientConnectionFailure(IOException e) {
		return true;
	}
}
