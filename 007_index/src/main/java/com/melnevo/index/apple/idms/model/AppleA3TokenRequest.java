/*
 * Builds the JSON request body that pairs Melnevo's application credentials with one A3 option's
 * settings, using Jackson key names that differ from the Java component names.
 */
package com.melnevo.index.apple.idms.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.apple.AppleIdmsA3AuthOption;
import com.melnevo.core.authenticate.apple.AppleIdmsAppIdentification;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Renaming a component leaves the JSON keys unchanged. requestOneTimeToken and personId may be
 * null, while both ids are primitive longs.
 */
public record AppleA3TokenRequest(@JsonProperty("appId")
								  long melnevoAppId, @JsonProperty("appPassword") String melnevoAppPassword,
								  @JsonProperty("context") String context, @JsonProperty("otherApp") long otherAppId,
								  @JsonProperty("oneTimeToken") @Nullable Boolean requestOneTimeToken,
								  @JsonProperty("prsId") @Nullable String personId) {

	/**
	 * Pairs the Melnevo app credentials with the per-option context, other app id, one-time flag
	 * and person id.
	 */
	public static AppleA3TokenRequest from(AppleIdmsAppIdentification melnevoInIdms, AppleIdmsA3AuthOption a3Option) {
		// Arguments are positional, and the first and fourth are both long, so swapping the two
		// ids would still compile.
		return new AppleA3TokenRequest(
				melnevoInIdms.applicationId(),
				melnevoInIdms.applicationAdminPassword(),
				a3Option.context,
				a3Option.getOtherApplicationId(),
				a3Option.oneTimeToken,
				a3Option.personId
		);
	}
}
