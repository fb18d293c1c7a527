package com.melnevo.core.authenticate.github.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.github.dto.Email;
import com.melnevo.core.authenticate.github.dto.GitHubOrganization;
import com.melnevo.core.authenticate.github.dto.GitHubTeam;
import com.melnevo.core.authenticate.github.dto.GitHubUser;
import com.melnevo.core.rest.client.HttpPaginationUtils;
import com.melnevo.core.rest.client.Retrofit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.Nullable;

/**
 * Client for the GitHub endpoints used for authentication and user synchronization. Authenticates with user name and
 * password (basic authentication) if a user name is given, else with the given token (bearer authentication), or not
 * at all if neither is given.
 */
public class GitHubAuthClient {

	/** Page size for paginated requests (the maximum GitHub allows). */
	private static final int PAGE_SIZE = 100;

	/** HTTP status GitHub answers a membership check with if the user is a member. */
	private static final int STATUS_NO_CONTENT = 204;

	/** HTTP status GitHub answers a membership check with if the user is no (visible) member. */
	private static final int STATUS_NOT_FOUND = 404;

	/** The state of a team membership GitHub reports for an active (not only invited) member. */
	private static final String ACTIVE_MEMBERSHIP_STATE = "active";

	/** The Retrofit proxy for the endpoints. */
	private final IGitHubAuthApi gitHubApi;

	/**
	 * Constructor.
	 *
	 * @param baseUrl           the base URL of the GitHub API (or of the web server for
	 *                          {@link #requestUserAccessToken(String, String, String)})
	 * @param username          the user name for basic authentication, or null
	 * @param password          the password (with user name) or access token (without user name), or null
	 * @param interactionLogger all communication with the server is logged to it
	 */
	public GitHubAuthClient(String baseUrl, @Nullable String username, @Nullable String password,
			Logger interactionLogger) {
		Retrofit.Builder builder = Retrofit.builder(baseUrl).withInteractionLogger(interactionLogger);
		if (username != null && password != null) {
			builder.withBasicAuthentication(username, password, StandardCharsets.UTF_8);
		} else if (password != null) {
			builder.withBearerAuthentication(password);
		} else {
			builder.withNoAuthentication();
		}
		this.gitHubApi = builder.create(IGitHubAuthApi.class);
	}

	/** Returns the authenticated user (GET /user). */
	public GitHubUser getUser() throws ServiceCallException {
		return gitHubApi.getAuthenticatedUser();
	}

	/** Returns the user with the given login (GET /users/{username}). */
	public GitHubUser getUser(String username) throws ServiceCallException {
		return gitHubApi.getUser(username);
	}

	/** Returns the organizations of the authenticated user (GET /user/orgs). */
	public List<GitHubOrganization> getOrganizations() throws ServiceCallException {
		return HttpPaginationUtils.executeGetWithLinkHeaderPagination(() -> gitHubApi.getOrganizations(PAGE_SIZE),
				gitHubApi::getOrganizationsFromNextPage);
	}

	/** Returns the verified e-mail addresses of the authenticated user (GET /user/emails). */
	public List<String> getVerifiedUserEMails() throws ServiceCallException {
		List<Email> emails = HttpPaginationUtils.executeGetWithLinkHeaderPagination(
				() -> gitHubApi.getEmails(PAGE_SIZE), gitHubApi::getEmailsFromNextPage);
		return CollectionUtils.filterAndMap(emails, Email::isVerified, Email::getEmail);
	}

	/** Whether the given user is a member of the given organization (GET /orgs/{org}/members/{username}). */
	public boolean isUserMemberOfOrganization(String organization, String username) throws ServiceCallException {
		try {
			return Retrofit.executeServiceCallAndGetStatus(
					gitHubApi.checkOrganizationMembership(organization, username)) == STATUS_NO_CONTENT;
		} catch (ServiceCallException e) {
			if (e.getStatusCode() == STATUS_NOT_FOUND) {
				return false;
			}
			throw e;
		}
	}

	/** Returns all teams of the given organization (GET /orgs/{org}/teams). */
	public List<GitHubTeam> getOrganizationTeams(String organization) throws ServiceCallException {
		return HttpPaginationUtils.executeGetWithLinkHeaderPagination(
				() -> gitHubApi.getOrganizationTeams(organization, PAGE_SIZE),
				gitHubApi::getOrganizationTeamsFromNextPage);
	}

	/** Returns all members of the given team of the given organization (GET /orgs/{org}/teams/{team_slug}/members). */
	public List<GitHubUser> getTeamMembers(String organization, GitHubTeam team) throws ServiceCallException {
		return HttpPaginationUtils.executeGetWithLinkHeaderPagination(
				() -> gitHubApi.getTeamMembers(organization, team.slug(), PAGE_SIZE),
				gitHubApi::getTeamMembersFromNextPage);
	}

	/**
	 * Whether the given user is an active member of the given team of the given organization (GET
	 * /orgs/{org}/teams/{team_slug}/memberships/{username}). A pending invitation does not count as membership.
	 */
	public boolean isUserMemberOfTeam(String organization, GitHubTeam team, String username)
			throws ServiceCallException {
		try {
			return Retrofit.executeServiceCall(gitHubApi.getTeamMembership(organization, team.slug(), username))
					.map(membership -> ACTIVE_MEMBERSHIP_STATE.equals(membership.path("state").asText()))
					.orElse(false);
		} catch (ServiceCallException e) {
			if (e.getStatusCode() == STATUS_NOT_FOUND) {
				return false;
			}
			throw e;
		}
	}

	/**
	 * Returns the teams of the given organizations the given user is an active member of, each with the organization
	 * it belongs to. One membership request is made per team.
	 */
	public List<OrganizationTeam> getUserTeams(List<String> organizations, String username)
			throws ServiceCallException {
		List<OrganizationTeam> userTeams = new ArrayList<>();
		for (String organization : organizations) {
			for (GitHubTeam team : getOrganizationTeams(organization)) {
				if (isUserMemberOfTeam(organization, team, username)) {
					userTeams.add(new OrganizationTeam(organization, team));
				}
			}
		}
		return userTeams;
	}

	/**
	 * Exchanges the code GitHub passed back after an OAuth login for a user access token (POST
	 * /login/oauth/access_token on the web server).
	 *
	 * @throws ServiceCallException if the request fails or GitHub answers with an error instead of a token
	 */
	public String requestUserAccessToken(String clientId, String clientSecret, String authenticationCode)
			throws ServiceCallException {
		JsonNode response = gitHubApi.requestAccessToken(clientId, clientSecret, authenticationCode);
		JsonNode accessToken = response.get("access_token");
		if (accessToken == null || accessToken.isNull()) {
			throw new ServiceCallException("GitHub did not return an access token: " + response.path("error_description")
					.asText(response.path("error").asText()));
		}
		return accessToken.asText();
	}

	/**
	 * A team together with the name of the organization it belongs to.
	 *
	 * @param organizationName the login of the organization
	 * @param team             the team
	 */
	public record OrganizationTeam(String organizationName, GitHubTeam team) {
	}
}
