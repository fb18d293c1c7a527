package com.melnevo.core.authenticate.apple;

/** ID and admin password of the registered Melnevo application. */
public record AppleIdmsAppIdentification(long applicationId, String applicationAdminPassword) {

}
