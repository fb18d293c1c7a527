/*
 * Declares the Retrofit endpoints of the codebeamer REST API v3 that the index calls: querying
 * tracker items, reading their fields and relations, trackers, users, projects, association types
 * and single associations, and converting wiki markup to HTML. Each method is one HTTP request.
 * Path and query parameters come from the arguments, and request bodies are serialized from model
 * objects. All but one method return a Retrofit Call that the caller must execute; the item query
 * returns its result type directly.
 */
package com.melnevo.index.issues.codebeamer.client;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.index.issues.codebeamer.client.model.Association;
import com.melnevo.index.issues.codebeamer.client.model.AssociationType;
import com.melnevo.index.issues.codebeamer.client.model.MarkupRequest;
import com.melnevo.index.issues.codebeamer.client.model.Tracker;
import com.melnevo.index.issues.codebeamer.client.model.TrackerItemField;
import com.melnevo.index.issues.codebeamer.client.model.TrackerItemRelationsResult;
import com.melnevo.index.issues.codebeamer.client.model.TrackerItemSearchResult;
import com.melnevo.index.issues.codebeamer.client.model.TrackerItemsRequest;
import com.melnevo.index.issues.codebeamer.client.model.User;
import com.melnevo.index.issues.codebeamer.client.model.references.ProjectReference;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/** Interface describing endpoints of the codebeamer REST API (v3). */
public interface ICodebeamerClient extends IRetrofitApi {
    /**
     * Has no leading slash, so Retrofit resolves every path relative to the client's base URL.
     */
    String API_BASE_PATH = "api/v3";

    /**
     * Converts wiki markup to HTML.
     *
     * @param projectId     the {@code projectId} of the tracker item the markup belongs to
     * @param markupRequest the markup to convert to HTML, together with the tracker item id as {@code contextId}
     */
    @Headers({"Content-Type: application/json", "Accept: text/html"})
    @POST(API_BASE_PATH + "/projects/{projectId}/wiki2html")
    Call<String> wiki2html(@Path("projectId") int projectId, @Body MarkupRequest markupRequest);

    /**
     * Returns every visible field of one item, both editable and read-only, including table
     * fields.
     */
    @GET(API_BASE_PATH + "/items/{trackerItemId}/fields")
    Call<TrackerItemField> getTrackerItemFields(@Path("trackerItemId") int trackerItemId);

    /**
     * Unlike the other methods, this one returns the deserialized page itself and declares
     * ServiceCallException instead of returning a Call. The page and pageSize arguments select one
     * slice of the results.
     */
    @GET(API_BASE_PATH + "/items/query")
    TrackerItemSearchResult getTrackerItemsByQueryString(
            @Query("queryString") String queryString, @Query("page") int page,
            @Query("pageSize") int pageSize
    ) throws ServiceCallException;

    @GET(API_BASE_PATH + "/trackers/{trackerId}")
    Call<Tracker> getTracker(@Path("trackerId") int trackerId);

    @GET(API_BASE_PATH + "/users/findByName")
    Call<User> getUser(@Query("name") String loginName);

    @GET(API_BASE_PATH + "/associations/types")
    Call<List<AssociationType>> getAssociationTypes();

    @GET(API_BASE_PATH + "/projects")
    Call<List<ProjectReference>> getProjects();

    /**
     * Uses POST because the item ids to look up go in the request body.
     */
    @POST(API_BASE_PATH + "/items/relations")
    Call<List<TrackerItemRelationsResult>> getTrackerItemRelations(@Body TrackerItemsRequest trackerItemRequest);

    @GET(API_BASE_PATH + "/associations/{associationId}")
    Call<Association> getAssociation(@Path("associationId") int associationId);


}
