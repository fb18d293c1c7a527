package com.melnevo.core.permissions;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The type of a subject (e.g., a group or a user).
 */
@IndexValueClass(containedInBackup = true)
@ExportToTypeScript
public enum ESubjectType {
	USER("User", "Users in Melnevo.", "user"),
	GROUP("Group", "Groups in Melnevo consisting of users.", "users"),
	/**
	 * The third value of each constant is the icon class used by the UI.
	 */
	PROJECT("Project", "All users that have read access to a project.", "sun outline");

	/**
	 * Readable name of the subject type.
	 */
	public final String readableName;

	/**
	 * Description describing the subject type.
	 */
	public final String description;

	/**
	 * Class of the icon displayed in the UI.
	 */
	public final String iconClass;

	ESubjectType(String readableName, String description, String iconClass) {
		this.readableName = readableName;
		this.description = description;
		this.iconClass = iconClass;
	}

}
