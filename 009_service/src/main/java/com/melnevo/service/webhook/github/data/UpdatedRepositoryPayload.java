/*
 * One entry of an added or removed repositories list, holding only its full_name.
 */
package com.melnevo.service.webhook.github.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public record UpdatedRepositoryPayload(@JsonProperty("full_name") String fullName) {

	@JsonProperty("full_name")
	@Override
	public String fullName() {
		return fullName;
	}
}
