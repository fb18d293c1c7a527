package com.melnevo.index.repository.tfs.client;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.index.repository.tfs.client.model.AssociatedWorkItemsResponseBody;
import com.melnevo.index.repository.tfs.client.model.ETfvcChangesetOrder;
import com.melnevo.index.repository.tfs.client.model.ETfvcRecursionType;
import com.melnevo.index.repository.tfs.client.model.ETfvcVersionType;
import com.melnevo.index.repository.tfs.client.model.GetChangesResponseBody;
import com.melnevo.index.repository.tfs.client.model.GetChangesetsBody;
import com.melnevo.index.repository.tfs.client.model.GetItemsBody;
import com.melnevo.index.repository.tfs.client.model.GetItemsResponseBody;
import com.melnevo.index.repository.tfs.client.model.TfvcBranchesResponseBody;
import com.melnevo.index.repository.tfs.client.model.TfvcChangesetDto;
import com.melnevo.index.repository.tfs.client.model.TfvcChangesetResponseBody;

import okhttp3.ResponseBody;

import org.checkerframework.checker.nullness.qual.Nullable;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Interface that provides methods to work with TFVC repositories. Some methods use POST instead of GET for
 * batched requests of items and changesets.
 */
public interface IAzureDevOpsTfvcRestApi extends IRetrofitApi {

	/**
	 * Used as the $top value to ask for effectively unlimited results. The value stays one below
	 * Integer.MAX_VALUE.
	 */
	int MAX_CHANGES_PER_QUERY = Integer.MAX_VALUE - 1;

	/**
	 * Appended to every endpoint, so all requests here target REST API version 4.1.
	 */
	String API_VERSION_QUERY = "?api-version=4.1";

	String CHANGESET_ID_PATH_PARAM = "changesetID";

	String API_BASE_PATH = "_apis/tfvc/";

	String CHANGESETS_PATH = API_BASE_PATH + "changesets";

	String CHANGESET_PATH = API_BASE_PATH + "changesets/{" + CHANGESET_ID_PATH_PARAM + "}";

	String ITEM_PATH_QUERY_PARAM = "searchCriteria.itemPath";

	String PATH_QUERY_PARAM = "path";

	/**
	 * OData-style parameter that limits the number of returned results.
	 */
	String MAX_RESULTS_QUERY_PARAM = "$top";

	String ORDER_QUERY_PARAM = "$orderby";

	String VERSION_TYPE_QUERY_PARAM = "versionType";

	String VERSION_QUERY_PARAM = "version";

	String RECURSION_LEVEL_QUERY_PARAM = "recursionLevel";

	/**
	 * Second placeholder name, used only by getAssociatedWorkItems. Its spelling differs from
	 * CHANGESET_ID_PATH_PARAM.
	 */
	String CHANGE_SET_ID_PATH_PARAM = "changeSetId";

	/**
	 * Gets the items described by the given {@link GetItemsBody} in a single batch request.
	 */
	@POST(API_BASE_PATH + "itembatch" + API_VERSION_QUERY)
	GetItemsResponseBody getItems(@Body GetItemsBody body) throws ServiceCallException;

	/**
	 * Get all items that were changed in a change-set
	 */
	@GET(API_BASE_PATH + "changesets/{" + CHANGESET_ID_PATH_PARAM + "}/changes" + API_VERSION_QUERY)
	GetChangesResponseBody getChangesForChangeset(@Path(CHANGESET_ID_PATH_PARAM) int changesetID,
												  @Query(MAX_RESULTS_QUERY_PARAM) int maxResults)
			throws ServiceCallException;

	/**
	 * Gets the change-set with the given ID
	 */
	@GET(CHANGESET_PATH + API_VERSION_QUERY)
	TfvcChangesetDto getChangeset(@Path(CHANGESET_ID_PATH_PARAM) int changesetID,
								  @Query("maxChangeCount") int maxChangesCount) throws ServiceCallException;

	/**
	 * Gets all {@link TfvcChangesetDto}s described by the given {@link GetChangesetsBody} in a single batch request.
	 */
	@POST(API_BASE_PATH + "changesetsbatch" + API_VERSION_QUERY)
	TfvcChangesetResponseBody getChangesetBatch(@Body GetChangesetsBody body) throws ServiceCallException;

	/**
	 * Returns all changesets between the given change set ID
	 *
	 * @param order pass null if not needed
	 */
	@GET(CHANGESETS_PATH + API_VERSION_QUERY)
	TfvcChangesetResponseBody getChangesetsBetweenRevisions(@Query("searchCriteria.fromId") String startId,
																  @Query("searchCriteria.toId") String lastId,
																  @Query(ITEM_PATH_QUERY_PARAM) String itemPath,
																  @Query(MAX_RESULTS_QUERY_PARAM) int maxChanges,
																  @Query(ORDER_QUERY_PARAM) @Nullable ETfvcChangesetOrder order)
			throws ServiceCallException;

	/**
	 * Returns all changesets between the given dates.
	 *
	 * @param order pass null if not needed
	 */
	@GET(CHANGESETS_PATH + API_VERSION_QUERY)
	TfvcChangesetResponseBody getChangesetsBetweenDates(@Query("searchCriteria.fromDate") String startingDate,
																  @Query("searchCriteria.toDate") String endDate,
																  @Query(ITEM_PATH_QUERY_PARAM) String itemPath,
																  @Query(MAX_RESULTS_QUERY_PARAM) int maxChanges,
																  @Query(ORDER_QUERY_PARAM) @Nullable ETfvcChangesetOrder order)
			throws ServiceCallException;

	/**
	 * Gets all branches below a given server path.
	 *
	 * @param scopePath      pass null if you don't want to filter by path
	 * @param includeDeleted whether or not to include deleted branches in the response
	 */
	@GET(API_BASE_PATH + "branches" + API_VERSION_QUERY)
	TfvcBranchesResponseBody getBranchesBelowPath(@Query("scopePath") String scopePath,
														@Query("includeDeleted") boolean includeDeleted)
			throws ServiceCallException;

	/**
	 * Get a single item
	 *
	 * @param recursionType  the recursion level of the request
	 * @param version        specified version of the item, interpreted according to the version type
	 * @param version_type   the type of the given version
	 * @param download       If true, create a downloadable attachment
	 * @param includeContent Set to true to include item content when requesting json.
	 */
	@GET(API_BASE_PATH + "items" + API_VERSION_QUERY)
	ResponseBody getItemContent(@Query(PATH_QUERY_PARAM) String path,
								@Query(RECURSION_LEVEL_QUERY_PARAM) ETfvcRecursionType recursionType,
								@Query(VERSION_QUERY_PARAM) String version,
								@Query(VERSION_TYPE_QUERY_PARAM) ETfvcVersionType version_type,
								@Query("download") boolean download,
								@Query("includeContent") boolean includeContent) throws ServiceCallException;

	/**
	 * Get all work items which are related to the change set with the given ID
	 */
	@GET(API_BASE_PATH + "changesets/{" + CHANGE_SET_ID_PATH_PARAM + "}/workitems" + API_VERSION_QUERY)
	AssociatedWorkItemsResponseBody getAssociatedWorkItems(@Path(CHANGE_SET_ID_PATH_PARAM) int changesetId)
			throws ServiceCallException;
}
