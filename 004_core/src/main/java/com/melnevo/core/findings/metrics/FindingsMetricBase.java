package com.melnevo.core.findings.metrics;

import com.melnevo.core.analysis.configuration.MetricSchemaProxy;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

import java.util.regex.Pattern;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for metrics related to findings. Defines common utility methods and stores
 * general information about the metric, such as name, identifier, and description.
 */
public abstract class FindingsMetricBase {

	/** Pattern matching sequences of whitespace. */
	private static final Pattern SPACES = Pattern.compile("\\s+");
	/** Pattern used for filtering non-words. */
	private static final Pattern NON_WORDS = Pattern.compile("[^A-Za-z0-9-]");

	/** Unique metric ID for use by the platform instance this library is running on. */
	protected final String id;

	/** Human-readable name for the metric. */
	protected final String name;

	/** Human-readable description of the metric. */
	protected final String description;

	/** Target filter of the finding type the metric relates to. */
	protected final ETrafficLightColor color;

	/**
	 * Constructor.
	 *
	 * @param id          Unique metric ID for use by the platform instance this library is running on.
	 * @param name        Name of the metric.
	 * @param description Description of the metric.
	 * @param color       Traffic light color the metric relates to.
	 */
	public FindingsMetricBase(String id, String name, String description, ETrafficLightColor color) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.color = color;
	}

	/**
	 * Registers metric with assessment schema definitions.
	 *
	 * @param schema Specification builder for an assessment schema.
	 * @throws ProjectConfigurationException If the metric cannot be registered.
	 */
	public abstract void registerInSchema(MetricSchemaProxy schema) throws ProjectConfigurationException;

	/** @return Unique metric ID for use by the platform instance this library is running on. */
	public String getId() {
		return id;
	}

	/** @return Metric name. */
	public String getName() {
		return name;
	}

	/** @return Metric description. */
	public String getDescription() {
		return description;
	}

	/** @return Traffic light color the metric relates to. */
	public ETrafficLightColor getColor() {
		return color;
	}

	/**
	 * Generates ID string for a metric from its name.
	 *
	 * @param name              Name of the metric.
	 * @param identifierPostfix Postfix for the ID of the metric.
	 * @return Identifier string.
	 */
	protected static String generateIdFromName(String name, String... identifierPostfix) {
		// Each postfix is joined with a hyphen before normalization, so name "A B" with postfix
		// "x" gives "a-b-x".
		StringBuilder generatedId = new StringBuilder(name);

		for (String postfix : identifierPostfix) {
			generatedId.append("-");
			generatedId.append(postfix);
		}

		return normalizeId(generatedId.toString());
	}

	/**
	 * Normalizes a given ID string by converting it to lower case, replacing spaces,
	 * and filtering non-word characters.
	 *
	 * @param id Identifier to normalize.
	 * @return Normalized string.
	 */
	private static String normalizeId(String id) {
		// Lower-casing and whitespace replacement run before filtering, so spaces become hyphens
		// instead of being dropped. "Red Findings!" becomes "red-findings".
		return normalizeNonWords(normalizeSpaces(id.toLowerCase()));
	}

	/**
	 * Replaces sequences of spaces by separating hyphens.
	 *
	 * @param id Identifier to normalize.
	 * @return Normalized string.
	 */
	private static String normalizeSpaces(String id) {
		// A run of several whitespace characters collapses to a single hyphen.
		return SPACES.matcher(id).replaceAll("-");
	}

	/**
	 * Removes non-words from a given ID string.
	 *
	 * @param id Identifier to normalize.
	 * @return Normalized string.
	 */
	private static String normalizeNonWords(String id) {
		// Hyphens and ASCII letters and digits survive; every other character, including non-ASCII
		// letters, is removed.
		return NON_WORDS.matcher(id).replaceAll("");
	}

	/**
	 * Creates a color string postfix for metric names or IDs.
	 *
	 * @param color  Traffic light color.
	 * @param prefix Prefix for the color-based postfix, e.g., opening parenthesis or space.
	 * @param suffix Postfix to close a parenthesis or with adjacent space.
	 * @return Postfix used for representing color or else empty string.
	 */
	protected static String getColorString(ETrafficLightColor color, String prefix, String suffix) {
		return getColorString(color, prefix, suffix, false);
	}

	/**
	 * Creates a color string postfix for metric names or IDs.
	 *
	 * @param color     Traffic light color.
	 * @param prefix    Prefix for the color-based postfix, e.g., opening parenthesis or space.
	 * @param suffix    Postfix to close a parenthesis or with adjacent space.
	 * @param capitalize Whether to capitalize the color name.
	 * @return Postfix used for representing color or else empty string.
	 */
	protected static String getColorString(ETrafficLightColor color, String prefix, String suffix, boolean capitalize) {
		// UNKNOWN stands for "no color filter" and yields an empty string, so prefix and suffix
		// are omitted as well.
		if (color == ETrafficLightColor.UNKNOWN) {
			return "";
		}
		// Any other color fails this assertion. Callers may only pass YELLOW, RED or UNKNOWN.
		CCSMAssert.isTrue(color == ETrafficLightColor.YELLOW || color == ETrafficLightColor.RED, "Only yellow and red findings are supported.");

		// The enum name is lower-cased, so RED with prefix " (" and suffix ")" gives " (red)", or
		// " (Red)" when capitalized.
		String colorString = color.toString().toLowerCase();
		if (capitalize) {
			colorString = StringUtils.capitalize(colorString);
		}

		return prefix + colorString + suffix;
	}

	/**
	 * Creates a color string postfix for metric names or IDs.
	 *
	 * @param color Traffic light color.
	 * @return Postfix used for representing color or else empty string.
	 */
	public static String getColorString(ETrafficLightColor color) {
		return getColorString(color, "", "");
	}

}
