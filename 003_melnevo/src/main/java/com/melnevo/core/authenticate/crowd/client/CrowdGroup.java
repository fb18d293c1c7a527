/*
 * A Crowd group as read from JSON. It exposes its name through the shared named-entity interface.
 */
package com.melnevo.core.authenticate.crowd.client;

import com.fasterxml.jackson.annotation.JsonProperty;

public record CrowdGroup(@JsonProperty String name) implements ICrowdNamedEntity {

	@Override
	public String getName() {
		return name;
	}

}
