package com.melnevo.index.repository.git.bitbucket.server.model.web_hooks;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Pure (data) object for a Bitbucket webhook. */
public record BitbucketServerWebHook(@JsonProperty("id") Integer id, @JsonProperty(NAME_PROPERTY) String name,
									 @JsonProperty(URL_PROPERTY) String url, @JsonProperty(EVENTS_PROPERTY) String[] events,
									 @JsonProperty(ACTIVE_PROPERTY) boolean active) {

	private static final String NAME_PROPERTY = "name";
	private static final String URL_PROPERTY = "url";
	private static final String EVENTS_PROPERTY = "events";

	private static final String ACTIVE_PROPERTY = "active";

	/** Constructor for webhooks that haven't been created yet and don't have an ID. */
	public BitbucketServerWebHook(String name, String url, String[] events, boolean active) {
		// Leaves the ID null so a webhook that does not exist yet can be built and sent without
		// one; the server assigns the ID.
		this(null, name, url, events, active);
	}

	/**
	 * Marks the canonical constructor as the one Jackson uses when reading webhooks, so the ID and
	 * all other properties come from the JSON.
	 */
	@JsonCreator
	public BitbucketServerWebHook {
	}
}
