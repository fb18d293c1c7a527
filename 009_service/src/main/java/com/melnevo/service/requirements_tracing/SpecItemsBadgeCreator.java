/*
 * Renders an SVG badge from a template resource, filling in the number of affected requirements
 * given at construction.
 */
package com.melnevo.service.requirements_tracing;

import com.melnevo.service.framework.badge.BadgeCreatorBase;

import jakarta.ws.rs.InternalServerErrorException;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates the badge showing the number of affected requirements.
 */
public class SpecItemsBadgeCreator extends BadgeCreatorBase<Integer> {

	/**
	 * Boxed Integer; String.valueOf turns a null count into the text "null" in the badge.
	 */
	private final Integer numberOfAffectedRequirements;
	/**
	 * Path of the SVG template; the constant pieces are joined at compile time into one resource
	 * path.
	 */
	private static final String REQUIREMENTS_AFFECTED_BADGE = "badge/impacted" +
			"" +
			"-requirements-text-badge" +
			".svg";

	public SpecItemsBadgeCreator(Integer numberOfAffectedRequirements) {
		this.numberOfAffectedRequirements = numberOfAffectedRequirements;
	}

	/**
	 * @return an SVG badge showing the number of affected specification items
	 */
	@Override
	public String createBadge() throws InternalServerErrorException {
		// The base class fills the template's placeholders from the map below.
		return createBadge(REQUIREMENTS_AFFECTED_BADGE, getPlaceholderValues());
	}

	private Map<String, String> getPlaceholderValues() {
		Map<String, String> replacements = new HashMap<>();
		// This key must match the placeholder name used in the SVG template.
		replacements.put("affectedRequirementsCount", String.valueOf(numberOfAffectedRequirements));
		return replacements;
	}

}
