package com.melnevo.index.issues.radar.client;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.index.issues.radar.model.RadarAuthenticationToken;
import com.melnevo.index.issues.radar.model.RadarComponent;
import com.melnevo.index.issues.radar.model.RadarComponentBundle;
import com.melnevo.index.issues.radar.model.RadarComponentBundleGroup;
import com.melnevo.index.issues.radar.model.RadarKeyword;
import com.melnevo.index.issues.radar.model.RadarProblem;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.checkerframework.checker.nullness.qual.NonNull;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * This is a Retrofit service interface, mapping to the open API endpoints of Radar.
 */
interface IRadarApi extends IRetrofitApi {

	/**
	 * Get the authentication token for the passed 2FA credentials.
	 */
	@GET("signon")
	RadarAuthenticationToken requestAuthenticationToken(
			@Header(RadarAuthenticationInterceptor.APP_ID_HEADER_NAME) long radarAuthenticationAppId,
			@Header(RadarAuthenticationInterceptor.A3_TOKEN_HEADER_NAME) String a3Token,
			@Header(RadarAuthenticationInterceptor.USER_ID_HEADER_NAME) String userId) throws ServiceCallException;

	/**
	 * Find problems in a specified subset such as components.
	 */
	@POST("problems/find")
	List<Long> findProblems(@Body RadarFindProblemIDsQuery query) throws ServiceCallException;

	/**
	 * Retrieve problems by their numbers, separated by comma.
	 * <b> Caution:</b> the response body of this request is returned as a raw {@link ResponseBody}, so it can be
	 * processed as a stream.
	 */
	@GET("problems/{ids}")
	Call<ResponseBody> getProblems(@Path(value = "ids", encoded = true) String idString,
								   @HeaderMap Map<String, String> queryParams);

	/**
	 * Find keywords by name.
	 */
	@POST("keywords/find")
	List<RadarKeyword> findKeyword(@Body RadarKeywordQuery query) throws ServiceCallException;

	/**
	 * Get a component by name and version.
	 *
	 * @throws ServiceCallException if the request fails.
	 */
	@GET("components/{name}/{version}")
	RadarComponent getComponent(@Path("name") String name, @Path("version") @NonNull String version) throws ServiceCallException;

	/**
	 * Find components bundles by searching for their name.
	 */
	@POST("component-bundles/find")
	List<RadarComponentBundle> findComponentBundles(@Body RadarComponentNameQuery query) throws ServiceCallException;

	/**
	 * Find component bundle groups by searching for their name.
	 */
	@POST("component-bundle-groups/find")
	List<RadarComponentBundleGroup> findComponentBundleGroups(@Body RadarComponentNameQuery query) throws ServiceCallException;

	/** Creates the given Problem. */
	@POST("problems")
	RadarProblem createProblem(@Body RadarProblemStub problem) throws ServiceCallException;
}
