/*
 * A Crowd user as read from JSON, with the JSON fields name, first-name, last-name and key mapped
 * onto Java components. getName returns the username, so users and groups can be handled alike.
 */
package com.melnevo.core.authenticate.crowd.client;

import com.fasterxml.jackson.annotation.JsonProperty;

public record CrowdUser(@JsonProperty("name") String username, @JsonProperty("first-name") String firstName,
                        @JsonProperty("last-name") String lastName, @JsonProperty String email,
                        @JsonProperty("key") String externalId) implements ICrowdNamedEntity {

	@Override
	public String getName() {
		return username;
	}

}
