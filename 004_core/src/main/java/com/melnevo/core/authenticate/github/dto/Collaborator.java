/*
 * Collaborator is a GitHub client library User with an extra permissions object read from the JSON
 * "permissions" field; tests can set it through the setter.
 */
package com.melnevo.core.authenticate.github.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.eclipse.egit.github.core.User;
import org.jetbrains.annotations.VisibleForTesting;

public class Collaborator extends User {

	private static final long serialVersionUID = 1L;

	@JsonProperty("permissions")
	private Permission permissions;

	public Permission getPermissions() {
		return permissions;
	}

	@VisibleForTesting
	public void setPermissions(Permission permission) {
		this.permissions = permission;
	}

}
