package com.melnevo.commons;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.version.Version;

/**
 * The versions of the REST API that a Melnevo instance serves, as returned by its version service: the newest API
 * version (the version of the instance) and the oldest one it still supports, with the contact of its administrator.
 */
public class ServiceApiInfo {

	@JsonProperty("maxApiVersion")
	private final Version maxApiVersion;

	@JsonProperty("minApiVersion")
	private final Version minApiVersion;

	@JsonProperty("adminContactUrl")
	private final @Nullable String adminContactUrl;

	/** Constructor. */
	@JsonCreator
	public ServiceApiInfo(@JsonProperty("maxApiVersion") Version maxApiVersion,
			@JsonProperty("minApiVersion") Version minApiVersion,
			@JsonProperty("adminContactUrl") @Nullable String adminContactUrl) {
		this.maxApiVersion = maxApiVersion;
		this.minApiVersion = minApiVersion;
		this.adminContactUrl = adminContactUrl;
	}

	/** Returns the newest API version the instance serves. */
	public Version getMaxApiVersion() {
		return maxApiVersion;
	}

	/** Returns the oldest API version the instance still supports. */
	public Version getMinApiVersion() {
		return minApiVersion;
	}

	/** Returns the URL to contact the administrator of the instance, or {@code null} if none is configured. */
	public @Nullable String getAdminContactUrl() {
		return adminContactUrl;
	}
}
