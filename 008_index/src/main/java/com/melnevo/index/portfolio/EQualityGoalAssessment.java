/*
 * Lists the possible assessments of a quality goal for display. Each constant carries a readable
 * name, a description, an icon name and an icon color, all fixed when the constant is constructed
 * and read back through getters. readableName is also a public final field, so it can be read
 * directly as well as through getReadableName. UNKNOWN covers goals that are not set and projects
 * that are not live.
 */
package com.melnevo.index.portfolio;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EQualityGoalAssessment {

	CRITERIA_MET("Criteria is met", "Quality goal has been met", "check", "green"),
	CRITERIA_NOT_MET("Criteria not met", "Quality goal hasn't been met", "remove", "red"),
	CUSTOM("Custom", "Quality goal assessment isn't clear or lack information", "exclamation", "yellow"),
	UNKNOWN("Unknown", "Quality goal is not set, or project is not live.", "question", "grey");

	public final String readableName;
	private final String description;
	private final String iconName;
	private final String iconColor;

	EQualityGoalAssessment(String readableName, String description, String iconName, String iconColor) {
		this.readableName = readableName;
		this.description = description;
		this.iconName = iconName;
		this.iconColor = iconColor;
	}

	public String getDescription() {
		return description;
	}

	public String getReadableName() {
		return readableName;
	}

	public String getIconName() {
		return iconName;
	}

	public String getIconColor() {
		return iconColor;
	}
}
