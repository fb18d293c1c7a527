/*
 * Immutable name and color pair that describes one metric series of a trend chart, built by
 * Jackson through the annotated constructor. Equality and hashing both use exactly these two
 * fields, so the same name with a different color counts as a different metric.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.test.IndexValueClass;

/** The definition of a metric for a trend chart. */
@IndexValueClass(containedInBackup = true)
public class TrendChartMetric implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * These key names are shared by the field annotations and the creator parameters so that
	 * writing and reading agree.
	 */
	private static final String PROPERTY_NAME = "name";

	private static final String PROPERTY_COLOR = "color";

	@JsonProperty(PROPERTY_NAME)
	private final String name;

	@JsonProperty(PROPERTY_COLOR)
	private final String color;

	/** Constructor. */
	@JsonCreator
	public TrendChartMetric(@JsonProperty(PROPERTY_NAME) String metricName,
							@JsonProperty(PROPERTY_COLOR) String metricColor) {
		this.name = metricName;
		this.color = metricColor;
	}

	public String getName() {
		return name;
	}

	public String getColor() {
		return color;
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, keeping equal metrics in the same hash bucket; null
		// fields are allowed.
		return Objects.hash(name, color);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		// The instanceof test also returns false for null, and it accepts subclasses.
		if (!(obj instanceof TrendChartMetric)) {
			return false;
		}
		TrendChartMetric other = (TrendChartMetric) obj;
		return Objects.equals(this.name, other.name) && Objects.equals(this.color, other.color);
	}
}
