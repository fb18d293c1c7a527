package com.melnevo.service.badge.velocity;

import com.melnevo.core.utils.VelocityEngineUtils;

import java.util.Map;

/** Class that provides methods for rendering a velocity template for a badge to svg. */
public class BadgeCreator {

	/**
	 * Template rendered when no explicit path is given; it reads the "segments" and "fullWidth"
	 * variables supplied below.
	 */
	private static final String SEGMENTED_BADGE_TEMPLATE_PATH = "com/melnevo/service/badge/velocity/segmented-badge-template.vm";
	private static final String TEMPLATE_FULL_WIDTH_IDENTIFIER = "fullWidth";
	private static final String TEMPLATE_SEGMENTS_IDENTIFIER = "segments";

	public static String createBadge(BadgeData segments) {
		return createBadge(SEGMENTED_BADGE_TEMPLATE_PATH, segments);
	}

	/** Processes the velocity template at the given location and returns the rendered badge. */
	public static String createBadge(String templatePath, BadgeData segments) {
		// Map.of rejects null keys and values, so a null segment list or boxed width would throw
		// before rendering.
		return VelocityEngineUtils
				.renderTemplate(templatePath, Map.of(TEMPLATE_SEGMENTS_IDENTIFIER, segments.getSegments(),
						TEMPLATE_FULL_WIDTH_IDENTIFIER, segments.getFullWidth()));
	}

}
