/*
 * Adds an optional map of extra claims to the generic user-info view.
 */
package com.melnevo.service.authenticate;

import java.util.Map;

import org.jspecify.annotations.Nullable;

public non-sealed interface IAppleOpenIdUserInfo extends IOpenIdUserInfo {

    @Nullable Map<String, Object> extendedClaims();
}
