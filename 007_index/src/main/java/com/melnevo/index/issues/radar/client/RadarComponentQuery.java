package com.melnevo.index.issues.radar.client;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Jackson serialises version as null when no version is given; RadarClient then uses "all" for the
 * component lookup.
 */
public record RadarComponentQuery(@JsonProperty String name, @JsonProperty @Nullable String version) {

	/**
	 * Explicit getter annotated for JSON serialization.
	 */
	@JsonProperty
	@Override
	public String name() {
		return this.name;
	}

	/**
	 * Explicit getter annotated for JSON serialization.
	 */
	@JsonProperty
	@Override
	public @Nullable String version() {
		return this.version;
	}
}
