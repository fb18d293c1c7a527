/*
 * Builds a metric tree map in which each file node is colored by its component, which is either
 * the first folder below the selected path or the language of the file. Before the base class
 * creates nodes, computeComponents scans all entries, collects the component ids and assigns each
 * one a color in colorByComponentId; createNode then looks up that color for every file. Colors
 * come from a color manager: with a highlight pattern, matching components share one highlight
 * color, and otherwise the hues are spread evenly. getColorHashByLegendText exposes the same map
 * as a legend, so it has content only after a tree map has been built.
 */
package com.melnevo.service.audit;

import com.google.common.base.Preconditions;
import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.testgap.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.TreemapQueryOptions;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderBase;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderParameters;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import eu.galriro.check.framework.scanner.ELanguage;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.color.ColorUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Builds tree maps in the "Architecture Component" style. See JavaDoc of {@link CodeComponentsTreeMapService} for more
 * information about Architecture Component tree maps.
 */
public class CodeComponentsTreeMapBuilder extends MetricTreemapBuilderBase<TreeMapNode> {
	/**
	 * Indicates whether files in root folder should be grouped.
	 */
	private static final boolean GROUP_FILES_IN_ROOT_FOLDER = true;

	private final UniformPath selectedUniformPath;
	/**
	 * Hex color string decoded with Color.decode; it is used only when highlightPattern is set.
	 */
	private String highlightColor;
	private final Pattern highlightPattern;
	private final CodeComponentsTreeMapService.EVisualizationContent visualizationContent;
	/**
	 * Filled by computeComponents and read by createNode and the legend; it keeps each component
	 * in the order first seen. It is never cleared, so a second build adds to the earlier entries.
	 */
	private final Map<String, Color> colorByComponentId = new LinkedHashMap<>();

	protected CodeComponentsTreeMapBuilder(IMetricRetrievalStrategy metricRetrievalStrategy,
			HistoryAccessOption historyAccessOption, UniformPath selectedUniformPath,
			TreemapQueryOptions treemapQueryOptions, String highlightColor, Pattern highlightPattern,
			CodeComponentsTreeMapService.EVisualizationContent visualizationContent) {

		super(metricRetrievalStrategy, historyAccessOption, treemapQueryOptions.areaMetricIndex,
				new MetricTreemapBuilderParameters(treemapQueryOptions.includePattern,
						treemapQueryOptions.excludePattern, treemapQueryOptions.colorMetricIndex,
						treemapQueryOptions.colorMetricDefaultValue, treemapQueryOptions.baseColor));

		this.selectedUniformPath = selectedUniformPath;
		this.highlightColor = highlightColor;
		this.highlightPattern = highlightPattern;
		this.visualizationContent = visualizationContent;
	}

	@Override
	protected TreeMapNode buildTreeMapNodes(List<MetricDirectoryEntry> metricDirectoryEntries)
			throws StorageException, TreeMapBuilderException {
		// Colors must exist before the base class creates nodes, because createNode looks them up
		// in colorByComponentId.
		this.computeComponents(metricDirectoryEntries);
		return super.buildTreeMapNodes(metricDirectoryEntries);
	}

	private void computeComponents(List<MetricDirectoryEntry> metricDirectoryEntries) {
		LinkedHashSet<String> allComponentIds = new LinkedHashSet<>();
		Set<String> nonEmptyComponentIds = new HashSet<>();
		for (MetricDirectoryEntry metricDirectoryEntry : metricDirectoryEntries) {
			// Entries without an area value get no component; entries whose value is zero still
			// get one, but with the neutral color.
			Double areaMetricValue = metricDirectoryEntry.getDoubleValueWithoutNullAssert(areaMetricIndex);
			if (areaMetricValue == null) {
				continue;
			}

			String componentId = this.computeComponentId(metricDirectoryEntry);
			allComponentIds.add(componentId);
			if (areaMetricValue > 0) {
				nonEmptyComponentIds.add(componentId);
			}
		}

		this.assignColorToComponents(allComponentIds, nonEmptyComponentIds);
	}

	private void assignColorToComponents(LinkedHashSet<String> allComponentIds, Set<String> nonEmptyComponentIds) {
		// Only components with positive area need distinct colors. Example: components a, b and c
		// where b is empty give a count of 2, so a gets index 0 and c gets index 1.
		int neededColorCount = nonEmptyComponentIds.size();
		IColorManager colorManager = this.createColorManager(neededColorCount);

		// Note: If non-empty components == all components, then this works as
		// expected.
		int usedColorCount = 0;
		for (String componentId : allComponentIds) {
			if (!nonEmptyComponentIds.contains(componentId)) {
				colorByComponentId.put(componentId, colorManager.getNeutralColor());
			} else if (this.highlightPattern != null && !this.highlightPattern.matcher(componentId).find()) {
				// don't highlight the component id as it doesn't match the highlight
				// pattern
				colorByComponentId.put(componentId, colorManager.getNeutralColor());
				// The index advances here as well; with a pattern set, the predefined manager
				// ignores the index anyway.
				++usedColorCount;
			} else {
				// usedColorCount advances only for non-empty components, so it stays below
				// neededColorCount and passes the index check in GeneratedColorManager.
				colorByComponentId.put(componentId, colorManager.getColor(usedColorCount));
				++usedColorCount;
			}
		}
	}

	/**
	 * Computes the id of the component for the given artifact.
	 */
	private String computeComponentId(MetricDirectoryEntry metricDirectoryEntry) {
		if (visualizationContent == CodeComponentsTreeMapService.EVisualizationContent.TOP_LEVEL_COMPONENTS) {
			String filePath = metricDirectoryEntry.getUniformPath();
			// Example: with selected path src, the file src/ui/View.java becomes ui/View.java and
			// lands in component ui, while src/Main.java becomes Main.java, which has no slash and
			// falls into the root group "/".
			filePath = StringUtils.stripPrefix(filePath, this.selectedUniformPath + "/");
			if (!filePath.contains("/")) {
				// we're apparently looking at files without parent component
				if (GROUP_FILES_IN_ROOT_FOLDER) {
					return "/";
				} else {
					return StringUtils.getLastPart(filePath, "/");
				}
			}
			return StringUtils.getFirstPart(filePath, "/");
		} else if (visualizationContent == CodeComponentsTreeMapService.EVisualizationContent.LANGUAGES) {
			// The component is the language that ELanguage detects from the uniform path.
			return getLanguage(metricDirectoryEntry).toString();
		}

		// Reached for any other visualization content, including null.
		throw new IllegalStateException("Unexpected value: " + visualizationContent);
	}

	@Override
	protected TreeMapNode createNode(MetricDirectoryEntry metricDirectoryEntry) {
		// Unlike the variant used in computeComponents, getDoubleValue expects the area value to
		// be present.
		double value = metricDirectoryEntry.getDoubleValue(areaMetricIndex);

		String componentId = this.computeComponentId(metricDirectoryEntry);
		Color componentColor = colorByComponentId.get(componentId);
		return new TreeMapNode(metricDirectoryEntry.getUniformPath(), value, "Component: " + componentId,
				componentColor);
	}

	@Override
	protected Pair<Double, Double> determineValueRangeForColorMetric(List<MetricDirectoryEntry> metricNodes) {
		// The color range is fixed to 0 to 1 because node colors come from components, not from a
		// color metric.
		return new Pair<>(0.0, 1.0);
	}

	/**
	 * Builds a {@link FilteredTreeMapWrapper} containing the tree map built by
	 * {@link CodeComponentsTreeMapBuilder#buildTreeMap(UniformPath)} for the given path.
	 *
	 * @param filePath path for which the tree map is built
	 */
	protected FilteredTreeMapWrapper getWrapper(UniformPath filePath) throws StorageException, TreeMapBuilderException {
		// The wrapper starts with an empty list and fixed numbers, and only its tree map is set
		// from the build.
		FilteredTreeMapWrapper filteredTreeMapWrapper = new FilteredTreeMapWrapper(new ArrayList<>(), null, 1, 0, 0, 0);
		TreeMapNode file = this.buildTreeMap(filePath);
		filteredTreeMapWrapper.setTreemap(file);
		return filteredTreeMapWrapper;
	}

	private static ELanguage getLanguage(MetricDirectoryEntry metricDirectoryEntry) {
		String uniformPath = metricDirectoryEntry.getUniformPath();
		return ELanguage.fromPath(uniformPath);
	}

	protected IColorManager createColorManager(int neededColorCount) {
		if (highlightPattern != null) {
			// With a highlight pattern, every matching non-empty component gets the same decoded
			// highlight color, and all others are white.
			return new PredefinedColorManager(Color.decode(highlightColor));
		} else {
			return new GeneratedColorManager(neededColorCount);
		}
	}

	/**
	 * Maps each component id to its hex color in the order first seen; the map is empty before a
	 * tree map has been built.
	 */
	public LinkedHashMap<String, String> getColorHashByLegendText() {
		LinkedHashMap<String, String> colorByLegendItem = new LinkedHashMap<>();
		for (Map.Entry<String, Color> entry : colorByComponentId.entrySet()) {
			colorByLegendItem.put(entry.getKey(), ColorUtils.toHexString(entry.getValue()));
		}

		return colorByLegendItem;
	}

	private interface IColorManager {

		/**
		 * Returns the color which should be used for non-highlighted components.
		 */
		Color getNeutralColor();

		/**
		 * Returns a color for a component. The index denotes the colors position in an ordered set of used colors for
		 * this graph.
		 */
		Color getColor(int index);
	}

	protected static class PredefinedColorManager implements IColorManager {
		private Color colorToUse;

		public PredefinedColorManager(Color color) {
			colorToUse = color;
		}

		@Override
		public Color getNeutralColor() {
			return Color.WHITE;
		}

		@Override
		public Color getColor(int index) {
			return colorToUse;
		}
	}

	protected static class GeneratedColorManager implements IColorManager {
		private final int colorCount;

		public GeneratedColorManager(int colorCount) {
			this.colorCount = colorCount;
		}

		@Override
		public Color getNeutralColor() {
			return Color.WHITE;
		}

		@Override
		public Color getColor(int index) {
			// Throws IndexOutOfBoundsException for an index outside 0 to colorCount minus 1; with
			// colorCount 0, every call fails.
			Preconditions.checkElementIndex(index, this.colorCount);

			// Hues are spread evenly in reverse order and shifted by 0.73 with wrap-around.
			// Example: with 4 colors, index 0 gives 1 + 0.73 = 1.73, wrapped to 0.73, and index 1
			// gives 0.75 + 0.73 = 1.48, wrapped to 0.48.
			float basis = (float) index / colorCount;
			basis = 1 - basis;

			basis += 0.73;
			if (basis > 1.0f) {
				basis = basis - 1.0f;
			}

			// Full saturation and brightness, so the generated colors differ only in hue.
			return Color.getHSBColor(basis, 1.0f, 1.0f);
		}
	}
}
