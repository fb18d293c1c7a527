package com.melnevo.service.metrics.treemap;

import com.melnevo.core.metrics.schema.EMetricProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.values.EMetricValueType;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.QueryParam;

import java.awt.Color;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * The class used to parse the query parameters passed to the treemap method.
 */
public class TreemapQueryOptions {

	/** Id for the metric to be used for determining the area of a tree map node. */
	public static final String AREA_METRIC_PARAMETER = "area-metric";

	/** Id for the metric to be used for determining the color of a tree map node. */
	public static final String COLOR_METRIC_PARAMETER = "color-metric";

	/** Id for the base color parameter. */
	private static final String COLOR_PARAMETER = "color";

	/** The default fully saturated color for positive values used for heat maps. */
	private static final Color DEFAULT_COLOR = Color.blue;

	/** Id for the max value parameter. */
	private static final String MAX_VALUE_PARAMETER = "max-value-for-color";

	/** Id for the min value parameter. */
	private static final String MIN_VALUE_PARAMETER = "min-value-for-color";

	/** Id for the include patterns. */
	private static final String INCLUDED_FILES_PARAMETER = "included-files-regexes";

	/** Description for the include patterns. */
	private static final String INCLUDED_FILES_DESCRIPTION = "Regular expressions the file paths have to match to be displayed.";

	/** Id for the exclude patterns. */
	private static final String EXCLUDED_FILES_PARAMETER = "excluded-files-regexes";

	/** Description for the exclude patterns. */
	private static final String EXCLUDED_FILES_DESCRIPTION = "Regular expressions the file paths may not match to be displayed.";

	/** Default include pattern. */
	private static final String DEFAULT_INCLUDE_PATTERN_STRING = ".*";

	/** Description for the index of the metric used for colors. */
	private static final String COLOR_METRIC_DESCRIPTION = "The index for the metric used to determine the color of the displayed nodes.";

	/** Description for the index of the metric used for tile area. */
	public static final String AREA_METRIC_DESCRIPTION = "The index for the metric used to determine the area of the displayed nodes.";

	/** Default value to pass to annotations. */
	private static final int VALUE_NOT_SET = -1;

	/**
	 * The index of the metric to determine the area (size) of the treemap nodes.
	 */
	@QueryParam(AREA_METRIC_PARAMETER)
	@Parameter(description = AREA_METRIC_DESCRIPTION)
	@DefaultValue(VALUE_NOT_SET + "")
	public int areaMetricIndex;

	/**
	 * The index of the metric to determine the color of the treemap nodes.
	 */
	@QueryParam(COLOR_METRIC_PARAMETER)
	@Parameter(description = COLOR_METRIC_DESCRIPTION)
	@DefaultValue(VALUE_NOT_SET + "")
	public int colorMetricIndex;

	/** Min value for {@link #colorMetricIndex}. */
	@QueryParam(MIN_VALUE_PARAMETER)
	@DefaultValue(VALUE_NOT_SET + "")
	public double specifiedMinValue;

	/** Max value for {@link #colorMetricIndex}. */
	@QueryParam(MAX_VALUE_PARAMETER)
	@DefaultValue(VALUE_NOT_SET + "")
	public double specifiedMaxValue;

	/** Base color parameter value is used for saturation. */
	@QueryParam(COLOR_PARAMETER)
	public @Nullable Color baseColorValue;

	/**
	 * If specified, only tiles for uniform path matching this patterns are displayed.
	 */
	@QueryParam(INCLUDED_FILES_PARAMETER)
	@Parameter(description = INCLUDED_FILES_DESCRIPTION)
	@DefaultValue(DEFAULT_INCLUDE_PATTERN_STRING)
	public List<String> includePatternStrings;

	/**
	 * If specified, tiles for uniform path matching this patterns are excluded.
	 */
	@QueryParam(EXCLUDED_FILES_PARAMETER)
	@Parameter(description = EXCLUDED_FILES_DESCRIPTION)
	public List<String> excludePatternStrings;

	/**
	 * The name of the partition the data should be gotten from for test and method
	 * data.
	 */
	@QueryParam("partition")
	@Parameter(description = "The partitions to consider for metric retrieval")
	private Set<String> partitions;

	/**
	 * Whether all the available partitions should be considered for the data
	 * retrieval. Set to <code>true</code> if this parameter is not provided.
	 */
	@QueryParam("all-partitions")
	@Parameter(description = "Whether all partitions should be included")
	@DefaultValue("true")
	private boolean allPartitions;

	/** Whether to enable the color-blind mode for the Treemap. */
	@QueryParam("color-blind-mode")
	@Parameter(description = "Whether to enable the color-blind mode for the Treemap")
	@DefaultValue("false")
	private boolean enableColorBlindMode;

	/**
	 * The default value of the color metric's value type. Is <code>null</code> if
	 * no color metric is set.
	 */
	public Object colorMetricDefaultValue;

	/** Base color used for coloring the tiles. */
	public @Nullable Color baseColor;

	/**
	 * Only file tiles with uniform paths matching at least one of this regexes are
	 * included. Can be <code>null</code>, meaning all tiles are included.
	 */
	public Pattern includePattern;

	/**
	 * Only file tiles with uniform paths matching at least one of this regexes are
	 * excluded. Can be <code>null</code>, meaning no tiles are excluded.
	 */
	public Pattern excludePattern;

	/**
	 * Compiles the string pattern, initializes the color metric and the color
	 * default values, and checks if the area metric is numeric.
	 */
	public void postProcess(MetricDirectorySchema schema, boolean isColorMetricRequired)
			throws InternalServerErrorException {
		// Validation runs first so a non-numeric area metric is rejected before any other field is
		// touched; the later steps assume the indexes came from the same schema.
		validate(schema);
		// The ratio range must be filled in before the colors are set up, so that the builder
		// later receives 0 and 1 instead of the -1 sentinel for ratio metrics.
		initRangeForRatioMetric(schema);
		initColors(schema, isColorMetricRequired);
		// Patterns are compiled last; a bad regex raises a BadRequestException only after the
		// metric checks have passed.
		compilePatterns();
	}

	/**
	 * For ratio metric, it sets the default min and max value to 0 and 1 if no
	 * values are set.
	 */
	private void initRangeForRatioMetric(MetricDirectorySchema schema) {
		// Without a color metric there is no range to default, and looking up index -1 in the
		// schema would not be meaningful.
		if (colorMetricIndex == VALUE_NOT_SET) {
			return;
		}

		boolean isRatioMetric = schema.getEntry(colorMetricIndex).getProperties()
				.contains(EMetricProperty.RATIO_METRIC);
		if (isRatioMetric) {
			// Because -1 is the "not set" marker, a caller who explicitly passes -1 as a bound is
			// treated as not having set it and gets the default 0 or 1.
			if (specifiedMinValue == VALUE_NOT_SET) {
				specifiedMinValue = 0;
			}
			if (specifiedMaxValue == VALUE_NOT_SET) {
				specifiedMaxValue = 1;
			}
		}
	}

	/** Parses the color parameter values and identifies the base color. */
	private void initColors(MetricDirectorySchema schema, boolean isColorMetricRequired) {
		// This may throw when a color metric is required but missing, so the base color is never
		// computed in that case.
		colorMetricDefaultValue = initColorDefault(schema, colorMetricIndex, isColorMetricRequired);
		baseColor = initBaseColor(schema, colorMetricIndex);
	}

	/** Compiles a include and exclude pattern from the given strings. */
	private void compilePatterns() throws InternalServerErrorException {
		includePattern = compileFilePattern(includePatternStrings);
		excludePattern = compileFilePattern(excludePatternStrings);
	}

	/**
	 * Performs basic validation and checks whether the metric with
	 * {@link #areaMetricIndex} is numeric.
	 */
	private void validate(MetricDirectorySchema schema) {
		// The area index is looked up without a VALUE_NOT_SET check, so an omitted area-metric
		// parameter reaches the schema as index -1.
		if (schema.getEntry(areaMetricIndex).getValueType() != EMetricValueType.NUMERIC) {
			throw new BadRequestException("Area metric is not numeric");
		}
	}

	/**
	 * Thin public entry point that runs the full postProcess sequence; callers in the service base
	 * use this name.
	 */
	public void adjustTreemapRequestOptions(MetricDirectorySchema schema, boolean isColorMetricRequired) {
		postProcess(schema, isColorMetricRequired);
	}

	/**
	 * Determine the base color from the request parameter #baseColorValue or
	 * generate a default based on the name of the color metric using
	 * {@link #getDefaultColor(String)}.
	 * <p>
	 * Returns {@link TreemapQueryOptions#DEFAULT_COLOR} if neither is available.
	 */
	private Color initBaseColor(MetricDirectorySchema schema, int colorMetricIndex) {
		// An explicit color parameter always wins over any metric-based default.
		if (baseColorValue == null) {
			if (colorMetricIndex != VALUE_NOT_SET) {
				return getDefaultColor(schema.getEntry(colorMetricIndex).getName());
			}
			return DEFAULT_COLOR;
		} else {
			return baseColorValue;
		}
	}

	/**
	 * Returns the default value of the color metric's value type, or
	 * <code>null</code> if no color metric is set.
	 *
	 * @throws BadRequestException if the color metric is required but not set.
	 */
	private static Object initColorDefault(MetricDirectorySchema schema, int colorMetricIndex,
			boolean isColorMetricRequired) {
		Object colorMetricDefaultValue = null;
		// The type check runs before the default value is read, so an unsupported color metric is
		// rejected rather than given a default.
		if (colorMetricIndex != VALUE_NOT_SET) {
			assertColorMetricTypeSupported(schema, colorMetricIndex);
			colorMetricDefaultValue = schema.getEntry(colorMetricIndex).getValueType().getDefaultValue();
		} else if (isColorMetricRequired) {
			throw new BadRequestException("Color metric required but not specified");
		}
		return colorMetricDefaultValue;
	}

	/**
	 * Return regex pattern which matches a uniform path if it matches at least one
	 * of the regexes in fileRegexes. Concatenates the values in regexes using '|'.
	 */
	private static Pattern compileFilePattern(List<String> fileRegexes) {
		// A null or empty list yields a null pattern, which callers read as "no filter". The
		// include list defaults to ".*", so it is only empty when the client sends it empty.
		if (CollectionUtils.isNullOrEmpty(fileRegexes)) {
			return null;
		}

		try {
			return Pattern.compile(concatRegexesWithOr(fileRegexes));
		} catch (PatternSyntaxException e) {
			// Syntax errors in client regexes become a 400 response instead of a server error.
			throw new BadRequestException("Invalid regular expression used in parameters.", e);
		}
	}

	/**
	 * Concatenates the values in regexes using <code>'|'</code> after embedding all
	 * regexes in <code>()</code>.
	 */
	private static String concatRegexesWithOr(List<String> fileRegexes) {
		// Wrapping each regex in parentheses keeps its own alternations local, e.g. ["a|b", "c"]
		// gives "(a|b)|(c)", not "a|b|c".
		return "(" + String.join(")|(", fileRegexes) + ")";
	}

	/**
	 * Checks, if the given metric type is supported for color mapping.
	 *
	 * @throws BadRequestException Thrown, if the metric type is not supported.
	 */
	private static void assertColorMetricTypeSupported(MetricDirectorySchema schema, int colorMetricIndex) {
		EMetricValueType valueType = schema.getEntry(colorMetricIndex).getValueType();
		if (!EMetricValueType.COLOR_METRIC_TYPES.contains(valueType)) {
			throw new BadRequestException("Unsupported metric type for color metric: " + valueType);
		}
	}

	/**
	 * Returns the partitions to consider for test and method data retrieval. If
	 * {@link #allPartitions} was set to true, this method will return null.
	 */
	public @Nullable Set<String> getPartitions() {
		// Null means "all partitions", so this overrides any explicitly passed partition set.
		if (allPartitions) {
			return null;
		}
		return partitions;
	}

	/** @return Whether the color-blind mode is enabled or not. */
	public boolean isColorBlindModeEnabled() {
		return enableColorBlindMode;
	}

	/**
	 * @return The default {@link Color} to be used for the passed metric name.
	 */
	private static Color getDefaultColor(String metricName) {
		// The metric is matched by its exact display name; a renamed metric falls back to the
		// default color.
		if ("Line Coverage".equals(metricName)) {
			return ETrafficLightColor.GREEN.getColor(false);
		}
		return DEFAULT_COLOR;
	}
}
