package com.melnevo.service.framework.badge;

import jakarta.ws.rs.InternalServerErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;

/**
 * Base class for creators of SVG badges that are rendered from an SVG template resource whose {@code ${name}}
 * placeholders are replaced by values.
 *
 * @param <T>
 *            the type of the value shown by the badge
 */
public abstract class BadgeCreatorBase<T> {

	/** Height of a badge in pixels. */
	private static final int BADGE_HEIGHT = 20;

	/**
	 * Creates the SVG source of the badge.
	 */
	public abstract String createBadge() throws InternalServerErrorException;

	/**
	 * Loads the SVG template with the given resource name (relative to the package of the concrete creator class)
	 * and replaces its placeholders by the given values.
	 */
	protected String createBadge(String templateName, Map<String, String> replacements)
			throws InternalServerErrorException {
		return StringSubstitutor.replace(getSvgTemplate(templateName, getClass()), replacements);
	}

	/**
	 * Returns the content of the SVG template with the given resource name, resolved relative to the package of the
	 * given class.
	 *
	 * @throws InternalServerErrorException
	 *             if the template cannot be read
	 */
	protected static String getSvgTemplate(String templateName, Class<?> resourceBase)
			throws InternalServerErrorException {
		try (InputStream stream = resourceBase.getResourceAsStream(templateName)) {
			if (stream == null) {
				throw new InternalServerErrorException("Badge template not found: " + templateName);
			}
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new InternalServerErrorException("Could not read badge template " + templateName, e);
		}
	}

	/**
	 * Returns the width in whole pixels (rounded up) of the given text in the badge font.
	 */
	protected static int computeTextWidth(String text) {
		return (int) Math.ceil(SvgUtils.computeTextWidth(text));
	}

	/**
	 * Returns the SVG path data of a rectangle spanning the full badge height, starting at the given x position and
	 * having the given width.
	 */
	protected static String svgRectanglePath(int xPosition, int width) {
		return "M" + xPosition + " 0h" + width + "v" + BADGE_HEIGHT + "H" + xPosition + "z";
	}
}
