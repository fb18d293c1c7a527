package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A GitLab user which has been added to a project, together with its access
 * level.
 */
public class GitLabProjectUser {

	@JsonProperty("id")
	private int id;

	/**
	 * Deserialized from the numeric level through EAccessLevel.fromLevel, so unknown levels make
	 * parsing fail.
	 */
	@JsonProperty("access_level")
	private EAccessLevel accessLevel;

	public EAccessLevel getAccessLevel() {
		return accessLevel;
	}

	@Override
	public String toString() {
		return "GitLabProjectUser{" + "id=" + id + ", accessLevel=" + accessLevel + '}';
	}
}
