package com.melnevo.index.issues.radar.client;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.index.issues.radar.model.RadarAuthenticationToken;
import com.melnevo.index.issues.radar.model.RadarComponent;
import com.melnevo.index.issues.radar.model.RadarProblem;
import com.melnevo.index.issues.radar.model.RadarQuery;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.jspecify.annotations.NonNull;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Path;

/** Api for communicating with the Radar REST API. */
interface IRadarApi extends IRetrofitApi {

	/** Requests an authentication token to use for the remaining API calls. */
	@GET("signon")
	RadarAuthenticationToken requestAuthenticationToken(
			@Header("X-Apple-Client-App-ID") long melnevoAppleIdmsAppId,
			@Header("X-Apple-IDMS-A3-Token") String a3Token,
			@Header("X-Apple-User-ID") String a3IdmsPersonId) throws ServiceCallException;

	/** Returns the IDs of problems matching the given query. */
	@POST("problems/find")
	List<Long> findProblems(@Body RadarFindProblemIdsQuery query) throws ServiceCallException;

	/**
	 * Returns the problems matching the given IDs. The ID list must be divided by comma and encoded.
	 *
	 * @param encodedIdList The list of IDs of problems to retrieve, separated by comma, encoded.
	 * @param headers       the headers for the request. Required for providing the X-Fields-Requested header since we
	 *                      requested a different set of attributes than normally returned.
	 */
	@GET("problems/{ids}")
	Call<ResponseBody> getProblems(
			@Path(value = "ids", encoded = true) String encodedIdList,
			@HeaderMap Map<String, String> headers);


	/** Creates the given Problem. */
	@POST("problems")
	RadarProblem createProblem(@Body RadarProblemStub problem) throws ServiceCallException;

	/**
	 * Returns the component with the given name and version.
	 *
	 * @param name    The name of the component to retrieve.
	 * @param version The version of the component to retrieve. Use <code>"all"</code> to retrieve all results.
	 */
	@GET("components/{name}/{version}")
	RadarComponent getComponent(@Path("name") String name, @Path("version") @NonNull String version)
			throws ServiceCallException;

	/** Returns the radar query with the given id. */
	@GET("query/{queryId}")
	RadarQuery getQuery(@Path("queryId") String queryId) throws ServiceCallException;
}
