/*
 * Builds a code city, a treemap whose nodes carry a height as well as an area and a color. The
 * base builder supplies area and color, and this class adds a third metric for height.
 * determineValueRange records the minimum and maximum of the height metric. createNode then scales
 * each entry's height against that range, so the range must be set before any node is created.
 * buildTreeMapNodes rejects oversized entry lists before handing off to the base builder.
 */
package com.melnevo.service.dashboard.widgets;

import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.index.dashboard.widgets.CodeCityNode;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderBase;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderParameters;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import java.awt.Color;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;

public class CodeCityBuilder extends MetricTreemapBuilderBase<CodeCityNode> {

	/** At most these amount of entries should be shown in a code city builder. */
	private static final int MAX_ENTRIES_TO_SHOW = 30000;

	/** The value range of the {@link #heightMetricIndex}. */
	private Pair<Double, Double> heightRange;

	/** The index of the metric that should be used to determine height of boxes. */
	private final int heightMetricIndex;

	protected CodeCityBuilder(Pattern includePattern, Pattern excludePattern,
							  IMetricRetrievalStrategy metricRetrievalStrategy, HistoryAccessOption historyAccessOption,
							  int areaMetricIndex, int colorMetricIndex, int heightMetricIndex, Object colorMetricDefault,
							  Color baseColor, boolean enableColorBlindMode) {
		super(metricRetrievalStrategy, historyAccessOption, areaMetricIndex,
				new MetricTreemapBuilderParameters(includePattern, excludePattern, colorMetricIndex,
						colorMetricDefault, baseColor, enableColorBlindMode));
		this.heightMetricIndex = heightMetricIndex;
	}

	@Override
	protected CodeCityNode createNode(MetricDirectoryEntry entry)
			throws StorageException {

		Object heightValue = entry.getValue(heightMetricIndex);

		double height = 0;
		// Long values are divided by the width of the range. With heights from 10 to 50 the range
		// is 40, so a value of 20 gives 0.5. When all values are equal the range is 0 and the
		// height stays 0.
		if (heightValue instanceof Long) {
			double range = heightRange.getSecond() - heightRange.getFirst();
			if (range > 0) {
				height = (long) (heightValue) / range;
			}
		} else {
			// Any other value must be a Double, or checkedCast fails. It is divided by the maximum
			// alone, so with a maximum of 4.0 a value of 2.0 gives 0.5.
			double castedHeightValue = CCSMAssert.checkedCast(heightValue, Double.class);
			height = castedHeightValue / heightRange.getSecond();
		}

		// The color metric value is passed as its plain string, while the height value goes
		// through formatMetricValue.
		return new CodeCityNode(entry.getUniformPath(), entry.getDoubleValue(areaMetricIndex),
				height, entry.getValue(builderParameters.colorMetricIndex).toString(),
				formatMetricValue(heightValue), determineColor(entry));
	}

	@Override
	protected void determineValueRange(List<MetricDirectoryEntry> entries) throws TreeMapBuilderException {
		super.determineValueRange(entries);
		// heightRange is only assigned here, so createNode depends on this running on the same
		// entries before any node is built.
		heightRange = determineValueRangeFromMetric(heightMetricIndex, entries);
	}

	@Override
	protected CodeCityNode buildTreeMapNodes(List<MetricDirectoryEntry> entries)
			throws StorageException, TreeMapBuilderException {
		// Exactly 30000 entries are still accepted; one more fails before any node is created.
		if (entries.size() > MAX_ENTRIES_TO_SHOW) {
			throw new TreeMapBuilderException("Too much data to show! Please reduce the amount of included data.");
		}
		return super.buildTreeMapNodes(entries);
	}
}
