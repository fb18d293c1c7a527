package com.melnevo.index.issues.rtc.client;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * This interface defines the calls provided by the common REST API of RTC and Jazz SCM.
 */
public interface IRtcWorkItemApi extends IRetrofitApi {

	/** The service endpoint required for pre-login with RTC. */
	String PRE_LOGIN_ENDPOINT = "authenticated/identity";

	/** The service endpoint required for login with RTC. */
	String LOGIN_ENDPOINT = "authenticated/j_security_check";

	/** Request endpoint for RTC work items. */
	String WORK_ITEM_ENDPOINT = "rpt/repository/workitem";

	/** The name of the fields selector query parameter for RTC. */
	String FIELD_SELECTOR_PARAMETER_NAME = "fields";

	/**
	 * Pre-login with RTC.
	 *
	 * @return nothing.
	 * @throws ServiceCallException if the pre-login request failed.
	 */
	@GET(PRE_LOGIN_ENDPOINT)
	Void preLogin() throws ServiceCallException;

	/**
	 * Log into RTC to establish a session.
	 *
	 * @return nothing.
	 * @throws ServiceCallException if the login request failed.
	 */
	@FormUrlEncoded
	@POST(LOGIN_ENDPOINT)
	Void login(@Field("j_username") String username, @Field("j_password") String password) throws ServiceCallException;

	/**
	 * Requests the modified work items from RTC.
	 *
	 * @param fieldFilter The field filter for the RPT query.
	 * @param chunkSize   The number of items to retrieve at once.
	 * @return a Call with the result being a ResponseBody containing the (paginated) work item list.
	 */
	@GET(WORK_ITEM_ENDPOINT)
	Call<ResponseBody> getModifiedWorkItems(@Query(FIELD_SELECTOR_PARAMETER_NAME) String fieldFilter,
			@Query("size") int chunkSize);

	/**
	 * Requests the work item history filtered by the given fieldFilter from RTC.
	 *
	 * @param fieldFilter The field filter for the RPT query.
	 * @return a Call with the result being one XML document containing the work item and its history
	 */
	@GET(WORK_ITEM_ENDPOINT)
	Call<ResponseBody> getWorkItemHistory(@Query(FIELD_SELECTOR_PARAMETER_NAME) String fieldFilter);

	/**
	 * Requests the following page of work items from RTC.
	 *
	 * @param nextPageUrl The URL of the next entity set (i.e. page of work items).
	 * @return a Call with the result being a ResponseBody containing the (paginated) work item list.
	 */
	@GET
	Call<ResponseBody> getWorkItemsFromNextPage(@Url String nextPageUrl);
}
