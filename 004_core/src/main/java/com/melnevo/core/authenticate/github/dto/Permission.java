/*
 * Holds one collaborator's admin, push and pull flags, filled from JSON through the no-argument
 * constructor or built directly in tests, and is Serializable like the Collaborator that holds it.
 */
package com.melnevo.core.authenticate.github.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.jetbrains.annotations.VisibleForTesting;

public class Permission implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty("admin")
	private boolean admin;

	@JsonProperty("push")
	private boolean push;

	@JsonProperty("pull")
	private boolean pull;

	/** Default constructor used for JSON deserialization. */
	public Permission() {
		/* do not remove */
	}

	/**
	 * Arguments run pull, push, admin, the reverse of field order; for example (true, false,
	 * false) grants only pull.
	 */
	@VisibleForTesting
	public Permission(boolean pull, boolean push, boolean isAdmin) {
		this.pull = pull;
		this.push = push;
		this.admin = isAdmin;
	}

	public boolean isAdmin() {
		return admin;
	}

	public boolean hasPush() {
		return push;
	}

	public boolean hasPull() {
		return pull;
	}
}
