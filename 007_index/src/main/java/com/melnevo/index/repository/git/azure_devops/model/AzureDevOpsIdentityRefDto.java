package com.melnevo.index.repository.git.azure_devops.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

public record AzureDevOpsIdentityRefDto(
		@JsonProperty("id") String id,

		// People may have empty or null display names
		@JsonProperty("displayName") @Nullable String displayName,

		@JsonProperty("uniqueName") @Nullable String uniqueName
) {

	/**
	 * Safely returns the display name, falling back to an empty string if null.
	 */
	public String getDisplayName() {
		return Optional.ofNullable(displayName).orElse("");
	}

	/**
	 * Safely returns the unique name, falling back to an empty string if null.
	 */
	public String getUniqueName() {
		return Optional.ofNullable(uniqueName).orElse("");
	}
}
