package com.melnevo.core.authenticate.crowd.client;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Retrofit API for the Crowd user management REST endpoints. The paths repeat BASE_PATH literally
 * because annotation values must be constant expressions.
 */
public interface ICrowdClient extends IRetrofitApi {

	String BASE_PATH = "rest/usermanagement/1/";

	/** Authenticates the given user with the given password. */
	@Headers({ "Accept: application/json", "Content-Type: application/json" })
	@POST("rest/usermanagement/1/authentication")
	CrowdUser authenticateUser(@Query("username") String username, @Body PasswordBody passwordBody)
			throws ServiceCallException;

	/** Fetches the user with the given username. */
	@Headers("Accept: application/json")
	@GET("rest/usermanagement/1/user")
	@Nullable CrowdUser getUser(@Query("username") String username) throws ServiceCallException;

	/** Fetches the group with the given name. */
	@GET("rest/usermanagement/1/group")
	@Headers("Accept: application/json")
	Call<CrowdGroup> getGroup(@Query("groupname") String groupName);

	/** Fetches the direct and nested users of the given group. */
	@Headers("Accept: application/json")
	@GET("rest/usermanagement/1/group/user/nested?expand=user")
	@Nullable GetNestedUsersResponse getNestedUsersOfGroup(@Query("groupname") String groupName,
			// Atlassian API uses 'start-index' instead of 'startIndex', so we have to pass it like this explicitly here.
			@Query("start-index") int startIndex, @Query("max-results") int maxResults) throws ServiceCallException;

	/** Fetches the direct and nested groups of the given user. */
	@Headers("Accept: application/json")
	@GET("rest/usermanagement/1/user/group/nested?expand=group")
	@Nullable GetNestedGroupsResponse getNestedGroupsOfUser(@Query("username") String username,
			// Atlassian API uses 'start-index' instead of 'startIndex', so we have to pass it like this explicitly here.
			@Query("start-index") int startIndex, @Query("max-results") int maxResults) throws ServiceCallException;

	/** Searches entities of the given type that match the given restriction. */
	@Headers({ "Accept: application/json", "Content-Type: application/json" })
	@POST("rest/usermanagement/1/search")
	ISearchResult search(@Query("entity-type") EEntityType entityType, @Body ICrowdSearchRestriction restriction,
			@Query("start-index") int startIndex, @Query("max-results") int maxResults) throws ServiceCallException;

	/**
	 * Sent as the entity-type query parameter using the constant name.
	 */
	enum EEntityType {
		USER,
		GROUP
	}

	/**
	 * Serialized as {"value": password}; null is rejected at construction time.
	 */
	record PasswordBody(@JsonProperty("value") String password) {
		/** Creates an immutable new PasswordBody */
		public PasswordBody {
			// A null password fails here, before any request is sent.
			CCSMAssert.isNotNull(password, () -> String.format("Expected \"%s\" to be not null", "password"));
		}
	}

	/**
	 * Represents the result of the getNestedUsersOfGroup endpoint to support JSON
	 * serialization
	 */
	record GetNestedUsersResponse(@JsonProperty("users") List<CrowdUser> nestedUsers) {
	}

	/**
	 * Represents the result of the getNestedGroupsOfUser endpoint to support JSON
	 * serialization
	 */
	record GetNestedGroupsResponse(@JsonProperty("groups") List<CrowdGroup> nestedGroups) {
	}

	/**
	 * Represents the result of the search endpoint to support JSON serialization
	 */
	@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "expand")
	@JsonSubTypes({ @JsonSubTypes.Type(value = ISearchResult.GroupSearchResult.class),
			@JsonSubTypes.Type(value = ISearchResult.UserSearchResult.class) })
	sealed interface ISearchResult {
		// Returns an unmodifiable view. User and group results are told apart by the "expand"
		// field in the JSON.
		List<? extends ICrowdNamedEntity> getResults();

		@JsonTypeName("group")
		record GroupSearchResult(@JsonProperty("groups") List<CrowdGroup> groups) implements ISearchResult {

			@Override
			public List<CrowdGroup> getResults() {
				return CollectionUtils.asUnmodifiable(groups());
			}
		}

		@JsonTypeName("user")
		record UserSearchResult(@JsonProperty("users") List<CrowdUser> users) implements ISearchResult {

			@Override
			public List<CrowdUser> getResults() {
				return CollectionUtils.asUnmodifiable(users());
			}
		}
	}

}
