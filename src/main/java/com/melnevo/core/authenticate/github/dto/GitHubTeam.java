package com.melnevo.core.authenticate.github.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Jackson DTO for a team of a GitHub organization, as returned by the teams endpoints of the GitHub API.
 *
 * @param id   the numeric ID of the team
 * @param name the display name of the team, which Melnevo groups refer to
 * @param slug the URL-safe name of the team, which the API paths of the team use
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record GitHubTeam(@JsonProperty("id") long id, @JsonProperty("name") String name,
		@JsonProperty("slug") String slug) {
}
