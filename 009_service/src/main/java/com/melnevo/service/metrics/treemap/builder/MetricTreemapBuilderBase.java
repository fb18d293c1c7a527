package com.melnevo.service.metrics.treemap.builder;

import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.schema.EMetricProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.testgap.treemap.TreeMapNode;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.color.ColorUtils;
import org.solmerio.lib.commons.math.MathUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base for treemap builders that color leaf nodes by a color metric. determineValueRange must run
 * before determineColor, because it fills the numeric range and the color map that determineColor
 * reads.
 */
public abstract class MetricTreemapBuilderBase<T extends TreeMapNode> extends TreemapBuilderBase<T> {

	/**
	 * Adding this to the hue on each step spreads successive hues evenly around the color wheel,
	 * so neighboring values in the sorted list get clearly different colors.
	 */
	private static final float GOLDEN_RATIO_CONJUGATE = 0.618033988749895f;

	protected MetricTreemapBuilderParameters builderParameters;
	private Pair<Double, Double> colorMetricValueRange;

	private Map<String, Color> colorMap;

	protected MetricTreemapBuilderBase(IMetricRetrievalStrategy metricRetrievalStrategy,
									   HistoryAccessOption historyAccessOption, int areaMetricIndex,
									   MetricTreemapBuilderParameters builderParameters) {
		super(metricRetrievalStrategy, historyAccessOption, areaMetricIndex);
		this.builderParameters = builderParameters;
	}


	@Override
	protected void determineValueRange(List<MetricDirectoryEntry> entries) throws TreeMapBuilderException {
		// Computes the numeric range and the string color map together from the same entries; both
		// stay null until this runs.
		colorMetricValueRange = determineValueRangeForColorMetric(entries);
		colorMap = determineColorMap(entries);
	}

	protected Pair<Double, Double> determineValueRangeForColorMetric(List<MetricDirectoryEntry> entries)
			throws TreeMapBuilderException {
		// When both bounds are set, they are used as given and the metric values are not scanned.
		if (builderParameters.customMinimumValueDiffersFromDefault() && builderParameters.customMaximumValueDiffersFromDefault()) {
			Pair<Double, Double> valueRange = new Pair<>(
					builderParameters.getCustomMinValue(),
					builderParameters.getCustomMaxValue()
			);
			assertValueRangeValid(valueRange);
			return valueRange;
		}

		Pair<Double, Double> valueRange = determineValueRangeFromMetric(builderParameters.colorMetricIndex, entries);

		if (builderParameters.customMinimumValueDiffersFromDefault()) {
			// A lone custom minimum is capped at the computed maximum, so it can never exceed it.
			// For example, a custom minimum of 50 against a computed range of 0 to 20 becomes 20.
			Double customMinValue = Math.min(builderParameters.getCustomMinValue(), valueRange.getSecond());
			valueRange.setFirst(customMinValue);
		}

		if (builderParameters.customMaximumValueDiffersFromDefault()) {
			// Capped the same way against the current minimum, which a custom minimum may already
			// have replaced.
			Double customMaxValue = Math.max(builderParameters.getCustomMaxValue(), valueRange.getFirst());
			valueRange.setSecond(customMaxValue);
		}

		// If all leaves have the same value, the range would be zero, and every node would get
		// relativeValue 0. Starting the range at 0 still shades nodes, unless the user fixed a
		// bound.
		if (valueRange.getFirst().equals(valueRange.getSecond()) && !builderParameters.customMinimumValueDiffersFromDefault() && !builderParameters.customMaximumValueDiffersFromDefault()) {
			valueRange.setFirst(0.0);
		}

		assertValueRangeValid(valueRange);

		return valueRange;
	}

	/**
	 * @see MetricTreemapBuilderParameters#colorMetricDefault
	 */
	private Map<String, Color> determineColorMap(List<MetricDirectoryEntry> entries) {
		List<String> values = entries.stream()
				.map(entry -> {
							// A colorMetricIndex of -1 means there is no color metric, so every
							// entry maps to the default value. Only -1 is checked here, while
							// determineColor treats any negative index as "none".
							if (builderParameters.colorMetricIndex != -1) {
								return entry.getValueOrDefault(builderParameters.colorMetricIndex,
										builderParameters.colorMetricDefault);
							}
							return builderParameters.colorMetricDefault;
						}
				)
				.flatMap(this::mapMetricValuesToStrings)
				.distinct()
				.filter(Objects::nonNull)
				.collect(Collectors.toCollection(ArrayList::new));
		return createColorMap(values);
	}

	private Map<String, Color> createColorMap(List<String> values) {
		// Sorting makes the colors independent of entry order, so the same set of values always
		// gets the same colors.
		values.sort(String::compareTo);

		// The hue starts at 0.1 and advances before each use, so the first value gets hue 0.718.
		// Saturation 0.5 and brightness 0.95 give pastel colors.
		float h = 0.1f;
		Map<String, Color> colorMap = new HashMap<>();
		for (String value : values) {
			h += GOLDEN_RATIO_CONJUGATE;
			h %= 1.0f;
			colorMap.put(value, Color.getHSBColor(h, 0.5f, 0.95f));
		}
		return colorMap;
	}

	/**
	 * Map known metric value types to the strings used for a mapping the corresponding colors in
	 * the {@linkplain #determineColor(MetricDirectoryEntry)}. <b>Note:</b> If an empty counter set
	 * is passed, an empty stream will be returned. This means that entries with counter set metric
	 * values without any entries in the counter set will receive the default color. If one needs to
	 * distinguish between those values, the mapping of metric values to strings needs to be
	 * enhanced to encode, e.g., the counter set size as well.
	 */
	private Stream<String> mapMetricValuesToStrings(Object obj) {
		if (obj instanceof String string) {
			return Stream.of(string);
		}
		if (obj instanceof CounterSet<?> counterSet) {
			return counterSet.getKeys().stream().map(key -> (String) key);
		}
		// Numbers, assessments and other types add no key, so they get no entry in the color map.
		return Stream.empty();
	}

	/**
	 * Determines the value range (minimum and maximum value) that occurs for the metric with the
	 * given index
	 */
	protected Pair<Double, Double> determineValueRangeFromMetric(int metricIndex,
			List<MetricDirectoryEntry> entries) {
		// The maximum starts at 0 rather than negative infinity, so an all-negative metric still
		// reports a maximum of 0.
		double minimumValue = Double.MAX_VALUE;
		double maximumValue = 0;

		for (MetricDirectoryEntry entry : entries) {
			Object value = entry.getValueOrDefault(metricIndex, 0d);
			// Uses break rather than continue: the first non-numeric value ends the scan, and only
			// the leaves seen before it count.
			if (!(value instanceof Number number)) {
				// metric has no numerical values, e.g. assessments
				break;
			}
			double doubleValue = number.doubleValue();

			// Only leaves count, because aggregated parent values would stretch the range.
			if (!entry.hasChildren()) {
				if(doubleValue > maximumValue) {
					maximumValue = doubleValue;
				}
				if(doubleValue < minimumValue) {
					minimumValue = doubleValue;
				}
			}
		}
		// No numeric leaf was found, for example with empty input or a non-numeric first entry, so
		// the range collapses to 0..0 instead of leaking MAX_VALUE.
		if (minimumValue == Double.MAX_VALUE && maximumValue == 0) {
			return new Pair<>(0d, 0d);
		}
		return new Pair<>(minimumValue, maximumValue);
	}

	private static void assertValueRangeValid(Pair<Double, Double> valueRange) throws TreeMapBuilderException {
		Double minValue = valueRange.getFirst();
		Double maxValue = valueRange.getSecond();
		CCSMAssert.isNotNull(minValue);
		CCSMAssert.isNotNull(maxValue);
		if (minValue > maxValue) {
			throw new TreeMapBuilderException(
					String.format("The minimum value (%s) must be less than the maximum value (%s)", minValue, maxValue)
			);
		}
	}

	@Override
	protected List<MetricDirectoryEntry> filterEntries(List<MetricDirectoryEntry> entries, String rootPath) {

		// Without patterns, the list is returned as is, with no copy.
		if (builderParameters.includePattern == null && builderParameters.excludePattern == null) {
			return entries;
		}

		return filterByIncludeExcludePattern(entries, rootPath);
	}

	/**
	 * Filters given list of entries by a pattern.
	 * Note that the prefix path of the given list will not be removed for pattern matching.
	 */
	protected List<MetricDirectoryEntry> filterByIncludeExcludePattern(List<MetricDirectoryEntry> entries, String rootPath) {
		// Wrap list into a map to make it easier to also split up the filtered entries easier
		Map<String, MetricDirectoryEntry> excludedEntries = new HashMap<>();
		Map<String, MetricDirectoryEntry> includedEntries = new HashMap<>();
		for (MetricDirectoryEntry metricDirectoryEntry : entries) {
			String uniformPath = metricDirectoryEntry.getUniformPath();
			// The root and the empty path are always kept. Directories are never matched against
			// the patterns themselves; they are kept only through includeParentIfNeeded.
			if (uniformPath.equals(rootPath) || StringUtils.isEmpty(uniformPath) ||
					(!metricDirectoryEntry.hasChildren() && isIncluded(uniformPath))) {
				includedEntries.put(uniformPath, metricDirectoryEntry);

				// Ensure that always all parent paths are included
				includeParentIfNeeded(excludedEntries, includedEntries, uniformPath);
				continue;
			}
			excludedEntries.put(uniformPath, metricDirectoryEntry);
		}

		// The result comes from a HashMap, so the input order is not preserved.
		return new ArrayList<>(includedEntries.values());
	}

	protected boolean isIncluded(String uniformPath) {
		if (builderParameters.excludePattern != null &&
				builderParameters.excludePattern.matcher(uniformPath).matches()) {
			return false;
		}

		return builderParameters.includePattern == null ||
				builderParameters.includePattern.matcher(uniformPath).matches();
	}

	private static void includeParentIfNeeded(Map<String, MetricDirectoryEntry> excludedEntries,
											   Map<String, MetricDirectoryEntry> includedEntries,
											   String uniformPath) {
		// This only recovers ancestors already seen in excludedEntries. A parent that comes after
		// its child in the input is not added back here.
		String[] paths = UniformPathUtils.splitPath(uniformPath);
		List<String> parentPaths = new ArrayList<>(paths.length);
		for (String path : paths) {
			parentPaths.add(path);
			// Builds each prefix in turn; for "a/b/c" it checks "a", then "a/b", then "a/b/c".
			String parentPath = StringUtils.concat(parentPaths, UniformPathUtils.SEPARATOR);
			if (!includedEntries.containsKey(parentPath) && excludedEntries.containsKey(parentPath)) {
				includedEntries.put(parentPath, excludedEntries.get(parentPath));
			}
		}
	}

	/**
	 * Determines the color for a {@link MetricDirectoryEntry}.
	 * Non-leaf nodes get no color. Leaf nodes without color metric get the base color.
	 * If the color metric defined in the {@link MetricTreemapBuilderParameters} is an assessment,
	 * the color is determined by the dominant color; numbers are blended from the base color,
	 * strings and counter sets are looked up in the color map.
	 */
	protected @Nullable Color determineColor(MetricDirectoryEntry entry) throws StorageException {
		if (entry.hasChildren()) {
			// no color for non-leaf nodes
			return null;
		} else if (builderParameters.colorMetricIndex < 0) {
			// standard color for leaf nodes without color metric
			return builderParameters.baseColor;
		}

		Object value = entry.getValueOrDefault(builderParameters.colorMetricIndex,
				builderParameters.colorMetricDefault);
		if (value instanceof Assessment) {
			return determineColorForAssessment((Assessment) value,
					metricDirectorySchemaSupplier.get().getEntry(builderParameters.colorMetricIndex));
		} else if (value instanceof Number) {
			return determineColorForNumber((Number) value);
		} else if (value instanceof String) {
			// Returns null if the value was not present when the color map was built.
			return colorMap.get((String) value);
		} else if (value instanceof CounterSet<?> counterSet) {
			// Only the first key decides the color. An empty counter set falls back to the base
			// color.
			String key = (String) counterSet.getKeys().stream().findFirst().orElse(null);
			if (key != null) {
				return colorMap.get(key);
			} else {
				return builderParameters.baseColor;
			}
		} else {
			throw new AssertionError(("Should not happen as we checked metric type before.\n" +
					"Metric: %s (type: %s)\n" +
					"Entry: %s\n" +
					"Index: %d\n")
					.formatted(value, Optional.ofNullable(value).map(Object::getClass).orElse(null), entry,
							builderParameters.colorMetricIndex)
			);
		}
	}

	private Color determineColorForAssessment(Assessment assessment, MetricDirectorySchemaEntry entry) {
		ETrafficLightColor color = assessment.getDominantColor();
		// An assessment without a dominant color is drawn gray.
		if (color == null) {
			return Color.GRAY;
		}

		// By default an empty assessment is shown as green. It is gray only if the metric schema
		// marks empty assessments as neutral.
		if (assessment.getSize() == 0) {
			if (entry.hasProperty(EMetricProperty.EMPTY_ASSESSMENT_IS_NEUTRAL)) {
				return Color.GRAY;
			}
			color = ETrafficLightColor.GREEN;
		}

		return color.getColor(builderParameters.isColorBlindModeEnabled());
	}

	/**
	 * Determines the color in which the treemap node of a given {@link MetricDirectoryEntry} is
	 * rendered
	 */
	protected Color determineColorForNumber(Number value) {
		// A zero or negative range leaves relativeValue at 0, which draws the node in the pure
		// base color. For example, the range 10..30 with value 25 gives 0.75, a blend 75% of the
		// way from the base color toward white.
		double range = colorMetricValueRange.getSecond() - colorMetricValueRange.getFirst();
		double relativeValue = 0;
		if (range > 0) {
			relativeValue = (value.doubleValue() - colorMetricValueRange.getFirst()) / range;
			relativeValue = MathUtils.constrainValue(relativeValue, 0.0, 1.0);
		}
		return ColorUtils.blend(relativeValue, builderParameters.baseColor, Color.WHITE);
	}

	protected String formatMetricValue(Object value) {
		if (value instanceof CounterSet<?> counterSet) {
			// Null and blank keys are dropped and the rest are sorted, so the text is stable. An
			// empty set gives an empty string.
			return counterSet.getKeys().stream()
					.filter(Objects::nonNull)
					.map(String.class::cast)
					.filter(s -> !s.isBlank())
					.sorted()
					.collect(Collectors.joining(", "));
		}
		return value.toString();
	}
}
