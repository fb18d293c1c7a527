package com.melnevo.index.portfolio;

import com.fasterxml.jackson.annotation.JsonCreator;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Assessment of a quality goal. */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EQualityGoalAssessment {

	/** Criteria has been met. */
	CRITERIA_MET("Criteria is met", "Quality goal has been met", "check", "green"),

	/** Criteria has not been met. */
	CRITERIA_NOT_MET("Criteria not met", "Quality goal hasn't been met", "remove", "red"),

	/** Assessment is unclear or lacks information. */
	CUSTOM("Custom", "Quality goal assessment isn't clear or lack information", "exclamation", "yellow"),

	/** Quality goal is not set or project is not live. */
	UNKNOWN("Unknown", "Quality goal is not set, or project is not live.", "question", "grey");

	/** Human-readable name. */
	public final String readableName;

	/**
	 * Description shown alongside the readable name, for example as a tooltip.
	 */
	private final String description;

	/**
	 * Name of the icon that represents this assessment.
	 */
	private final String iconName;

	/**
	 * Color for the icon, e.g. green for a met criterion and grey for an unknown one.
	 */
	private final String iconColor;

	/**
	 * Jackson builds values through this constructor; the four strings are fixed per constant.
	 */
	@JsonCreator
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
