package com.melnevo.core.authenticate.github.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.github.dto.Email;
import com.melnevo.core.authenticate.github.dto.GitHubOrganization;
import com.melnevo.core.authenticate.github.dto.GitHubTeam;
import com.melnevo.core.authenticate.github.dto.GitHubUser;
import com.melnevo.core.rest.client.IRetrofitApi;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/** Retrofit declarations of the GitHub endpoints used by {@link GitHubAuthClient}. */
public interface IGitHubAuthApi extends IRetrofitApi {

	/** GET /user: the authenticated user. */
	@GET("user")
	@Headers("Accept: application/vnd.github+json")
	GitHubUser getAuthenticatedUser() throws ServiceCallException;

	/** GET /users/{username}: the user with the given login. */
	@GET("users/{username}")
	@Headers("Accept: application/vnd.github+json")
	GitHubUser getUser(@Path("username") String username) throws ServiceCallException;

	/** GET /user/orgs: the first page of the organizations of the authenticated user. */
	@GET("user/orgs")
	@Headers("Accept: application/vnd.github+json")
	Call<GitHubOrganization[]> getOrganizations(@Query("per_page") int pageSize);

	/** Follows the next-page URL from the Link header of {@link #getOrganizations(int)}. */
	@GET
	@Headers("Accept: application/vnd.github+json")
	Call<GitHubOrganization[]> getOrganizationsFromNextPage(@Url String url);

	/** GET /user/emails: the first page of the e-mail addresses of the authenticated user. */
	@GET("user/emails")
	@Headers("Accept: application/vnd.github+json")
	Call<Email[]> getEmails(@Query("per_page") int pageSize);

	/** Follows the next-page URL from the Link header of {@link #getEmails(int)}. */
	@GET
	@Headers("Accept: application/vnd.github+json")
	Call<Email[]> getEmailsFromNextPage(@Url String url);

	/** GET /orgs/{org}/members/{username}: status 204 if the user is a member of the organization. */
	@GET("orgs/{org}/members/{username}")
	@Headers("Accept: application/vnd.github+json")
	Call<Void> checkOrganizationMembership(@Path("org") String organization, @Path("username") String username);

	/** GET /orgs/{org}/teams: the first page of the teams of the organization. */
	@GET("orgs/{org}/teams")
	@Headers("Accept: application/vnd.github+json")
	Call<GitHubTeam[]> getOrganizationTeams(@Path("org") String organization, @Query("per_page") int pageSize);

	/** Follows the next-page URL from the Link header of {@link #getOrganizationTeams(String, int)}. */
	@GET
	@Headers("Accept: application/vnd.github+json")
	Call<GitHubTeam[]> getOrganizationTeamsFromNextPage(@Url String url);

	/** GET /orgs/{org}/teams/{team_slug}/members: the first page of the members of the team. */
	@GET("orgs/{org}/teams/{team_slug}/members")
	@Headers("Accept: application/vnd.github+json")
	Call<GitHubUser[]> getTeamMembers(@Path("org") String organization, @Path("team_slug") String teamSlug,
			@Query("per_page") int pageSize);

	/** Follows the next-page URL from the Link header of {@link #getTeamMembers(String, String, int)}. */
	@GET
	@Headers("Accept: application/vnd.github+json")
	Call<GitHubUser[]> getTeamMembersFromNextPage(@Url String url);

	/**
	 * GET /orgs/{org}/teams/{team_slug}/memberships/{username}: the membership (with its "state", "active" or
	 * "pending") of the user in the team; status 404 if the user is no member.
	 */
	@GET("orgs/{org}/teams/{team_slug}/memberships/{username}")
	@Headers("Accept: application/vnd.github+json")
	Call<JsonNode> getTeamMembership(@Path("org") String organization, @Path("team_slug") String teamSlug,
			@Path("username") String username);

	/** POST /login/oauth/access_token (on the web server, not the API): exchanges an OAuth code for a token. */
	@FormUrlEncoded
	@POST("login/oauth/access_token")
	@Headers("Accept: application/json")
	JsonNode requestAccessToken(@Field("client_id") String clientId, @Field("client_secret") String clientSecret,
			@Field("code") String code) throws ServiceCallException;
}
