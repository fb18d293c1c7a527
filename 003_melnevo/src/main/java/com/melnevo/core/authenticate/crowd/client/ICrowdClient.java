package com.melnevo.core.authenticate.crowd.client;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;

import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.Nullable;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ICrowdClient extends IRetrofitApi {

	/** Base path to all crowd API endpoints (we use) */
	String BASE_PATH = "rest/usermanagement/1/";

	/**
	 * Validates a user and password and returns the user on success.
	 *
	 * @param username name of the user to authenticate
	 * @return CrowdUser if authentication succeeded
	 * @throws ServiceCallException on non-found user (401) or HTTP error.
	 */
	@POST(BASE_PATH + "authentication")
	@Headers({
			"Accept: application/json",
			"Content-Type: application/json"
	})
	CrowdUser authenticateUser(@Query("username") String username, @Body PasswordBody passwordBody)
			throws ServiceCallException;

	/**
	 * Returns the CrowdUser instance for a given username if the user is found.
	 *
	 * @param username the username of the user to retrieve
	 * @return CrowdUser instance for of the user with the given username.
	 * @throws ServiceCallException on HTTP error
	 */
	@GET(BASE_PATH + "user")
	@Headers("Accept: application/json")
	@Nullable
	CrowdUser getUser(@Query("username") String username) throws ServiceCallException;

	/**
	 * Unlike the other endpoints, this returns a raw Call, so the caller executes it and handles
	 * errors itself.
	 */
	@GET(BASE_PATH + "group")
	@Headers("Accept: application/json")
	Call<CrowdGroup> getGroup(@Query("groupname") String groupName);

	/**
	 * Returns all users of a group, including users of nested groups.
	 *
	 * @param groupName the group to find nested members for
	 * @param startIndex the 0-based index of the first user to return
	 * @param maxResults the maximum number of users to return
	 * @return list of nested users
	 * @throws ServiceCallException on HTTP error
	 */
	@GET(BASE_PATH + "group/user/nested?expand=user")
	@Headers("Accept: application/json")
	@Nullable
	GetNestedUsersResponse getNestedUsersOfGroup(@Query("groupname") String groupName,
												 @Query("start-index") int startIndex, @Query("max-results") int maxResults)
			throws ServiceCallException;

	/**
	 * Returns all groups of a user, including groups of nested groups.
	 *
	 * @param username the user to find nested groups for
	 * @param startIndex the 0-based index of the first group to return
	 * @param maxResults the maximum number of groups to return
	 * @return list of nested groups
	 * @throws ServiceCallException on HTTP error
	 */
	@GET(BASE_PATH + "user/group/nested?expand=group")
	@Headers("Accept: application/json")
	@Nullable
	GetNestedGroupsResponse getNestedGroupsOfUser(@Query("username") String username,
												  @Query("start-index") int startIndex, @Query("max-results") int maxResults)
			throws ServiceCallException;

	/**
	 * Searches users or groups.
	 *
	 * @param entityType the type of entities to search for
	 * @param restriction the restriction to apply
	 * @param startIndex the 0-based index of the first result
	 * @param maxResults the maximum number of results to return
	 */
	@POST(BASE_PATH + "search")
	@Headers({
			"Accept: application/json",
			"Content-Type: application/json"
	})
	ISearchResult search(@Query("entity-type") EEntityType entityType, @Body ICrowdSearchRestriction restriction,
						 @Query("start-index") int startIndex, @Query("max-results") int maxResults) throws ServiceCallException;

	/** Entity type i.e. used in search requests. */
	enum EEntityType {

		USER, GROUP
	}

	/** The request body for POST /authentication. */
	record PasswordBody(@JsonProperty("value") String password) {

		/**
		 * Rejects a null password at construction, before any request body is built.
		 */
		public PasswordBody {
			CCSMAssert.isNotNull(password, () -> String.format("Expected \"%s\" to be not null", "password"));
		}
	}

	/** The response body for GET /group/user/nested. */
	record GetNestedUsersResponse(@JsonProperty("users") List<CrowdUser> nestedUsers) {
	}

	/** The response body for GET /user/group/nested. */
	record GetNestedGroupsResponse(@JsonProperty("groups") List<CrowdGroup> nestedGroups) {
	}

	/** The response body of the search endpoint. */
	@JsonTypeInfo(
			use = JsonTypeInfo.Id.NAME,
			property = "expand"
	)
	@JsonSubTypes({
			// The "expand" property of the response decides which result record is deserialized:
			// "group" or "user".
			@JsonSubTypes.Type(ISearchResult.GroupSearchResult.class),
			@JsonSubTypes.Type(ISearchResult.UserSearchResult.class)
	})
	sealed interface ISearchResult {

		/** The list of search results. */
		List<? extends ICrowdNamedEntity> getResults();

		@JsonTypeName("group")
		record GroupSearchResult(@JsonProperty List<CrowdGroup> groups) implements ISearchResult {

			/**
			 * Callers get a read-only view and cannot change the deserialized list.
			 */
			@Override
			public List<CrowdGroup> getResults() {
				return CollectionUtils.asUnmodifiable(groups);
			}
		}

		@JsonTypeName("user")
		record UserSearchResult(@JsonProperty List<CrowdUser> users) implements ISearchResult {

			@Override
			public List<CrowdUser> getResults() {
				return CollectionUtils.asUnmodifiable(users);
			}
		}
	}
}
