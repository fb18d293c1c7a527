package com.melnevo.index.dashboard.widgets;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.treemap.TreeMapNode;

import java.awt.Color;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.test.NoIndexValueClass;

/**
 * One node of a code city: a treemap node whose box also has a building height, taken from a second metric and
 * scaled to the value range of that metric.
 */
@NoIndexValueClass
public class CodeCityNode extends TreeMapNode {

	/** Json property name for {@link #buildingHeight}. */
	protected static final String BUILDING_HEIGHT_PROPERTY = "buildingHeight";

	/** Json property name for {@link #heightMetricValue}. */
	protected static final String HEIGHT_METRIC_VALUE_PROPERTY = "heightMetricValue";

	/** Height of the building, relative to the value range of the height metric. */
	@JsonProperty(BUILDING_HEIGHT_PROPERTY)
	private final double buildingHeight;

	/** Value of the height metric, formatted as a label for the diagram. */
	@JsonProperty(HEIGHT_METRIC_VALUE_PROPERTY)
	private final String heightMetricValue;

	/**
	 * Creates a new node.
	 *
	 * @param uniformPath       uniform path of the node.
	 * @param area              area of the node.
	 * @param buildingHeight    height of the building, relative to the value range of the height metric.
	 * @param metricValue       value string of the color metric.
	 * @param heightMetricValue value string of the height metric.
	 * @param color             color of the node, gray if <code>null</code>.
	 */
	@JsonCreator
	public CodeCityNode(@JsonProperty("uniformPath") String uniformPath, @JsonProperty("area") double area,
			@JsonProperty(BUILDING_HEIGHT_PROPERTY) double buildingHeight,
			@JsonProperty(METRIC_VALUE_PROPERTY) String metricValue,
			@JsonProperty(HEIGHT_METRIC_VALUE_PROPERTY) String heightMetricValue,
			@JsonProperty(COLOR_PROPERTY) @Nullable Color color) {
		super(uniformPath, area, metricValue, color);
		this.buildingHeight = buildingHeight;
		this.heightMetricValue = heightMetricValue;
	}

	/** Returns the height of the building, relative to the value range of the height metric. */
	public double getBuildingHeight() {
		return buildingHeight;
	}

	/** Returns the value of the height metric, formatted as a label. */
	public String getHeightMetricValue() {
		return heightMetricValue;
	}
}
