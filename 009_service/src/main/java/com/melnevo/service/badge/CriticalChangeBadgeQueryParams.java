package com.melnevo.service.badge;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import org.jspecify.annotations.Nullable;

/**
 * Query parameters for creating a critical change badge. The parameters are provided through a server call and are
 * used to create the badge.
 */
public class CriticalChangeBadgeQueryParams {

	/**
	 * These names are the query keys clients send; renaming one changes the public API and breaks
	 * existing badge URLs.
	 */
	private static final String BADGE_TITLE_PARAMETER = "title";
	/**
	 * Kept as compile-time constants so they can feed both the OpenAPI annotation and the field
	 * Javadoc links.
	 */
	private static final String BADGE_TITLE_DESCRIPTION = "The badge's title" + " (i.e. text displayed on the badge's left segment).";
	private static final String BADGE_TEXT_PARAMETER = "text";
	private static final String BADGE_TEXT_DESCRIPTION = "The badge's text" + " (i.e. text displayed on the badge's right segment).";

	private static final String BADGE_TOOLTIP_PARAMETER = "tooltip";
	private static final String BADGE_TOOLTIP_DESCRIPTION = "The text to be" + " displayed when hovering over the badge.";

	private static final String BADGE_LINK_PARAMETER = "link";
	private static final String BADGE_LINK_DESCRIPTION = "The link to open" + " when clicking on the badge";

	private static final String BADGE_COLOR_PARAMETER = "color";
	private static final String BADGE_COLOR_DESCRIPTION = "The background" + " color of the badge's right segment.";

	/** See {@link #BADGE_TITLE_DESCRIPTION}. */
	@Parameter(description = BADGE_TITLE_DESCRIPTION, required = true)
	@QueryParam(BADGE_TITLE_PARAMETER)
	private String badgeTitle;

	/** See {@link #BADGE_TEXT_DESCRIPTION}. */
	@Parameter(description = BADGE_TEXT_DESCRIPTION, required = true)
	@QueryParam(BADGE_TEXT_PARAMETER)
	private String badgeText;

	/** See {@link #BADGE_COLOR_DESCRIPTION}. */
	@Parameter(description = BADGE_COLOR_DESCRIPTION, required = true)
	@QueryParam(BADGE_COLOR_PARAMETER)
	private String badgeColor;

	/** See {@link #BADGE_TOOLTIP_DESCRIPTION}. */
	@Parameter(description = BADGE_TOOLTIP_DESCRIPTION)
	@QueryParam(BADGE_TOOLTIP_PARAMETER)
	private @Nullable String badgeTooltip;

	/** See {@link #BADGE_LINK_DESCRIPTION}. */
	@Parameter(description = BADGE_LINK_DESCRIPTION)
	@QueryParam(BADGE_LINK_PARAMETER)
	private @Nullable String badgeLink;

	/** Returns the badge's title (i.e. text displayed on the badge's left segment). */
	public String getBadgeTitle() {
		// Marked required in the API description, yet the code does no check of its own, so this
		// can be null when the query omits "title".
		return badgeTitle;
	}

	/** Returns the badge's text (i.e. text displayed on the badge's right segment). */
	public String getBadgeText() {
		// Null when "text" is absent from the query; nothing here enforces the required flag.
		return badgeText;
	}

	/** Returns the badge's background color of the right segment. */
	public String getBadgeColor() {
		// Passed through as given; for example "%23f542cb" arrives here decoded as "#f542cb", with
		// no format check.
		return badgeColor;
	}

	/** Returns the text to be displayed when hovering over the badge. */
	public @Nullable String getBadgeTooltip() {
		// Null when no "tooltip" parameter is sent, which the declared type allows.
		return badgeTooltip;
	}

	/** Returns the link to open when clicking on the badge. */
	public @Nullable String getBadgeLink() {
		// Null when no "link" parameter is sent, which the declared type allows.
		return badgeLink;
	}
}
