/*
 * Maps the JSON "installations" array; getInstallations returns an immutable copy and needs that
 * array to have been present, since Guava's copyOf rejects null.
 */
package com.melnevo.core.authenticate.github.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class UserAppInstallations {

	@JsonProperty("installations")
	private List<Installation> installations;

	public ImmutableList<Installation> getInstallations() {
		return ImmutableList.copyOf(installations);
	}
}
