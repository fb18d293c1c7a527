package com.melnevo.core.authenticate.crowd.client;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Represents a group in Atlassian Crowd. */
public record CrowdGroup(@JsonProperty("name") String name) implements ICrowdNamedEntity {

	/**
	 * Satisfies ICrowdNamedEntity, so groups can be listed by name in search results.
	 */
	@Override
	public String getName() {
		return name;
	}
}
