/*
 * Holds a Radar access token and its expiry text as read by Jackson, and converts them into the
 * shared access-token type by parsing the expiry with the client's date formatter.
 */
package com.melnevo.index.issues.radar.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.issues.radar.client.RadarClient;

import java.time.Instant;

public record RadarAuthenticationToken(@JsonProperty String accessToken, @JsonProperty String tokenExpiresAt) {


	/** Converts this token into an {@link AccessTokenIndex.AccessToken}. */
	public AccessTokenIndex.AccessToken toAccessToken() {
		return new AccessTokenIndex.AccessToken(accessToken,
				Instant.from(RadarClient.RADAR_DATE_FORMATTER.parse(tokenExpiresAt)));
	}
}
