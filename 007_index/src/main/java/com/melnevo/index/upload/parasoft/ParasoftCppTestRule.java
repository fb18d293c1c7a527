/*
 * Holds one rule of an external analysis tool as an id, full text, short text and numeric
 * severity, and maps the severity to a finding enablement. Only the short text can be replaced
 * after construction, through a package-private setter.
 */
package com.melnevo.index.upload.parasoft;

import com.melnevo.index.upload.IExternalToolRule;

import eu.galriro.check.framework.core.EFindingEnablement;

public class ParasoftCppTestRule implements IExternalToolRule {
	private final String id;
	private final String description;
	/**
	 * Not final, unlike the other fields, so that setShortDescription can replace it after
	 * construction.
	 */
	private String shortDescription;
	private final int severity;

	ParasoftCppTestRule(String ruleId, String description, String shortDescription, int severity) {
		this.id = ruleId;
		this.description = description;
		this.shortDescription = shortDescription;
		this.severity = severity;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getShortDescription() {
		return shortDescription;
	}

	@Override
	public String getFullDescription() {
		return description;
	}

	@Override
	public EFindingEnablement getFindingEnablement() {
		// Lower numbers are stricter here: severity 1 or 2 gives RED, and 3 or higher gives
		// YELLOW.
		if (severity <= 2) {
			return eu.galriro.check.framework.core.EFindingEnablement.RED;
		}
		return eu.galriro.check.framework.core.EFindingEnablement.YELLOW;
	}

	void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

}
