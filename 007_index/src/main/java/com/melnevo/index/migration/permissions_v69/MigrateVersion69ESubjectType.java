package com.melnevo.index.migration.permissions_v69;

/**
 * Migrate version 6.9 the types of subjects that can be assigned roles.
 */
public enum MigrateVersion69ESubjectType {

	/**
	 * A user.
	 */
	USER("User", "Users in Melnevo.", "user"),

	/**
	 * A group consisting of users.
	 */
	GROUP("Group", "Groups in Melnevo consisting of users.", "users");

	/**
	 * The subject type readable name.
	 */
	public final String readableName;

	/**
	 * The subject type description.
	 */
	public final String description;

	/**
	 * The icon class.
	 */
	public final String iconClass;

	/**
	 * The icon class is the value stored per subject type, "user" for users and "users" for
	 * groups.
	 */
	private MigrateVersion69ESubjectType(String readableName, String description, String iconClass) {
		this.readableName = readableName;
		this.description = description;
		this.iconClass = iconClass;
	}

}
