package com.melnevo.index.testgap.treemap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.melnevo.core.metrics.directory.MetricDirectoryEntry;

import java.awt.Color;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * One node of the file treemap.
 */
@JsonDeserialize
@IndexValueClass(containedInBackup = true)
public class TreeMapNode extends TreeMapNodeBase<MetricDirectoryEntry> {

	/** Json property name for {@link #metricValue}. */
	protected static final String METRIC_VALUE_PROPERTY = "metricValue";

	/** Json property name for {@link #color}. */
	protected static final String COLOR_PROPERTY = "color";

	/** Metric value shown as a label in the diagram. */
	@JsonProperty(METRIC_VALUE_PROPERTY)
	private final String metricValue;

	/**
	 * Color encoding the value of one specific metric.
	 */
	@JsonProperty(COLOR_PROPERTY)
	protected Color color;

	/**
	 * Creates a new leaf node.
	 *
	 * @param uniformPath
	 *            uniform path of the node.
	 * @param color
	 *            color of the node, gray if <code>null</code>.
	 * @param area
	 *            area of the node.
	 * @param metricValue
	 *            value string of the node.
	 */
	@JsonCreator
	public TreeMapNode(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("area") double area,
			@JsonProperty(METRIC_VALUE_PROPERTY) String metricValue,
			@JsonProperty(COLOR_PROPERTY) @Nullable Color color) {
		super(uniformPath);
		this.area = area;
		this.metricValue = metricValue;
		// When no color is given, the node defaults to gray, so the color is never null after
		// construction.
		if (color != null) {
			this.color = color;
		} else {
			this.color = Color.GRAY;
		}
	}

	public Color getColor() {
		return color;
	}

	public String getMetricValue() {
		return metricValue;
	}

}
