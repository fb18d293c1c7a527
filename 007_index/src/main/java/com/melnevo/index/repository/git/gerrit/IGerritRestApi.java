package com.melnevo.index.repository.git.gerrit;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.index.repository.git.gerrit.data.ChangeInfo;
import com.melnevo.index.repository.git.gerrit.data.CommentInfo;
import com.melnevo.index.repository.git.gerrit.data.FileInfo;
import com.melnevo.index.repository.git.gerrit.data.ReviewInfo;
import com.melnevo.index.repository.git.gerrit.data.ReviewInput;
import com.melnevo.index.repository.git.gerrit.data.RobotCommentInfo;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit API interface that can be used to access the Gerrit REST
 * endpoints.
 */
public interface IGerritRestApi extends IRetrofitApi {

	/** Gets all Gerrit projects that are accessible to the authenticated user. */
	@GET("a/projects/")
	@Headers({"Content-Type: application/json", "Accept: application/json" })
	Call<ResponseBody> getProjects();


	/**
	 * Query changes. If there are more results than returned, a boolean
	 * field in the ChangeInfo object is set - see isMoreChanges() in ChangeInfo class.
	 *
	 * @param query  A change property to query for
	 * @param option query output options
	 * @param start  int offset (skip) into result list.
	 * @return  list of changes matching the given query with optional options applied to the
	 * output.
	 * @throws ServiceCallException if the call fails
	 */
	@Headers({"Content-Type: application/json", "Accept: application/json" })
	@GET("a/changes/")
	List<ChangeInfo> queryChanges(@Query(value = "q", encoded = true) String query,
								  @Query(value = "o", encoded = true) String option,
								  @Query(value = "S", encoded = true) int start) throws ServiceCallException;


	/** Retrieves the change with the given id determined by the change triplet or change id. */
	@GET("a/changes/{changeId}")
	@Headers({"Content-Type: application/json", "Accept: application/json" })
	Call<ChangeInfo> getChange(@Path("changeId") String changeId);


	/**
	 * Retrieves the change detail of a change with the given id determined by the change triplet or change id.
	 * @throws ServiceCallException if the call fails
	 */
	@Headers({"Content-Type: application/json", "Accept: application/json" })
	@GET("a/changes/{changeId}/detail")
	ChangeInfo getChangeDetail(@Path("changeId") String changeId) throws ServiceCallException;


	/**
	 * Returns published inline comments keyed by file path; a change without comments yields an
	 * empty map.
	 */
	@Headers({"Content-Type: application/json", "Accept: application/json" })
	@GET("a/changes/{changeId}/comments")
	Map<String, List<CommentInfo>> getChangeComments(@Path("changeId") String changeId) throws ServiceCallException;

	/**
	 * Same shape as the comments endpoint, but robot comments carry extra robot id, run id and URL
	 * fields.
	 */
	@Headers({"Content-Type: application/json", "Accept: application/json" })
	@GET("a/changes/{changeId}/robotcomments")
	Map<String, List<RobotCommentInfo>> getRobotComments(@Path("changeId") String changeId) throws ServiceCallException;


	/**
	 * Applies a review to a revision that includes setting labels and adding
	 * comments.
	 *
	 * @param changeId   to modify
	 * @param commitHash to review
	 * @param reviewInput object containing the data for the review
	 * @return information that describes how the review was applied.
	 * @throws ServiceCallException if the call fails
	 */
	@Headers({"Content-Type: application/json", "Accept: application/json" })
	@POST("a/changes/{changeId}/revisions/{commitHash}/review")
	ReviewInfo uploadReview(@Path("changeId") String changeId, @Path("commitHash") String commitHash,
							@Body ReviewInput reviewInput) throws ServiceCallException;

	/**
	 * Retrieves a map of files that returns file lines inserted, lines deleted, size delta and size of each of the changed files.
	 *
	 * @param changeId   of the change
	 * @param commitHash of the revision
	 * @return the changed files keyed by their path.
	 * @throws ServiceCallException if the call fails
	 */
	@Headers({"Content-Type: application/json", "Accept: application/json" })
	@GET("a/changes/{changeId}/revisions/{revision}/files/")
	Map<String, FileInfo> getChangedFiles(@Path("changeId") String changeId, @Path("revision") String commitHash) throws ServiceCallException;

}
