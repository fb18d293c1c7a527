package com.melnevo.index.admin.instance_comparison;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotDto;
import com.melnevo.index.admin.instance_import.InstanceCredentials;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * API for the instance-comparison feature.
 */
public interface IInstanceComparisonApi extends IRetrofitApi {
	/**
	 * Returns a {@link IInstanceComparisonApi}
	 */
	static IInstanceComparisonApi create(InstanceCredentials credentials, Duration readTimeout) {
		// Built per call, so every returned client is bound to one instance's URL and read
		// timeout; a slow snapshot download needs a long timeout here.
		Retrofit.Builder clientBuilder = Retrofit.builder(credentials.getMelnevoUrl()).withReadTimeout(readTimeout);

		String username = credentials.getUsername();
		String token = credentials.getApiToken();
		// Basic authentication is used only when both username and API token are present; with
		// either one missing the client sends no credentials at all.
		if (username != null && token != null) {
			clientBuilder.withBasicAuthentication(username, token, null);
		} else {
			clientBuilder.withNoAuthentication();
		}

		return clientBuilder.create(IInstanceComparisonApi.class);
	}

	/**
	 * Returns a given snapshot from the REST Api
	 */
	@GET("api/instance-comparison/snapshots/{snapshotId}")
	InstanceComparisonSnapshotDto getSnapshot(@Path("snapshotId") String snapshotId) throws ServiceCallException;

	/**
	 * Returns the status of a snapshot.
	 */
	@GET("api/instance-comparison/snapshots/{snapshotId}/status")
	@Headers("Accept: application/json")
	EInstanceComparisonStatus getSnapshotStatus(@Path("snapshotId") String snapshotId) throws ServiceCallException;

	/**
	 * Returns the IDs of all snapshots available.
	 */
	@GET("api/instance-comparison/snapshots/ids")
	List<String> getSnapshotIds() throws ServiceCallException;

	/**
	 * Checks out a new snapshot, downloads dumps and initializes computation of comparisons.
	 */
	@FormUrlEncoded
	@POST("api/instance-comparison/snapshots")
	String createSnapshot(@FieldMap Map<String, String> options) throws ServiceCallException;

	/** Retrieves an empty JSON object. */
	@GET("api/v5.2.0/projects/aliases")
	Void getProjectAliases() throws ServiceCallException;

}
