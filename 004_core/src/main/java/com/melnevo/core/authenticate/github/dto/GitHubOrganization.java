package com.melnevo.core.authenticate.github.dto;

import com.fasterxml.jackson.annotation.JsonCreator;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.TestOnly;

/**
 * Organization account; it adds no fields, so equality and hash code come from the login alone.
 */
@IndexValueClass
public class GitHubOrganization extends Account {

	private static final long serialVersionUID = 1L;

	@JsonCreator
	public GitHubOrganization() {
	}

	/**
	 * Allows to create a GitHub organization with a custom login for testing purposes
	 */
	@TestOnly
	public GitHubOrganization(String login) {
		// The login field is protected in Account, so subclasses set it directly.
		this.login = login;
	}
}
