/*
 * Reference that adds the user's email address, bound from the JSON property email.
 */
package com.melnevo.index.issues.codebeamer.client.model.references;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UserReference extends AbstractReference {
	@JsonProperty("email")
	String email;
}
