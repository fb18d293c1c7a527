/*
 * Common user-info view, sealed to two subtypes, enabling exhaustive switches.
 */
package com.melnevo.service.authenticate;

public sealed interface IOpenIdUserInfo permits IAppleOpenIdUserInfo, IOpenIdRestClient.UserInfo {

    String email();

    String givenName();

    String familyName();
}
