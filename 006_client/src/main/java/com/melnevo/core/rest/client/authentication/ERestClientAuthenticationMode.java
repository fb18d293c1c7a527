package com.melnevo.core.rest.client.authentication;

import java.util.Optional;

import org.solmerio.lib.commons.enums.EnumUtils;

/** Specifies the supported authentication modes. */
public enum ERestClientAuthenticationMode {
    /**
     * No authentication, basically an anonymous connection
     */
    NONE,
    /**
     * Http basic authentication.
     */
    BASIC,
    /**
     * Http bearer authentication
     */
    BEARER,
    /**
     * Http digest authentication
     */
    DIGEST,
    /**
     * Http basic authentication forwarding to NTLM authentication.
     */
    BASIC_NTLM,
    /**
     * Use JWT authentication (using {@code Authorization: Bearer <TOKEN>} HTTP header)
     */
    JWT;

    /**
     * Returns the authentication mode for the given ID.
     */
    public static ERestClientAuthenticationMode fromId(String authenticationModeId) {
        // Matching ignores case, so "basic" and "Basic" both resolve to BASIC. An unknown ID makes
        // the lookup yield null, which is turned into an exception here rather than returned.
        ERestClientAuthenticationMode authenticationMode = EnumUtils.valueOfIgnoreCase(
                ERestClientAuthenticationMode.class, authenticationModeId);
        // Callers never receive null; any ID that names no constant fails with
        // IllegalArgumentException carrying the rejected ID.
        return Optional.ofNullable(authenticationMode).orElseThrow(
                () -> new IllegalArgumentException("Invalid ID for authentication mode: " + authenticationModeId));
    }

}
