/*
 * Carries replacement values for an assessed metric's rating, trend and trend delta text, keyed by
 * metric name. Each value is paired with a boolean that says whether that value is overridden.
 * Instances are built by Jackson through the annotated constructor from seven JSON properties and
 * are not changed afterwards. Equality and hashing use all seven fields.
 */
package com.melnevo.index.metrics.assessment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Represents the override of the values (rating, trend, trendDelta) of an assessed metric. */
@IndexValueClass(containedInBackup = true)
public class MetricOverride implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The name of the metric to change the values of.
	 */
	private static final String NAME_PROPERTY = "name";

	/**
	 * The new rating's traffic light color as string.
	 */
	private static final String RATING_PROPERTY = "rating";

	/**
	 * Companion flag for the rating property; the class stores each flag and its value
	 * independently, so neither one constrains the other here.
	 */
	private static final String RATING_OVERRIDE_PROPERTY = "isRatingOverridden";

	/**
	 * The new trend.
	 */
	private static final String TREND_PROPERTY = "trend";

	private static final String TREND_OVERRIDE_PROPERTY = "isTrendOverridden";

	/**
	 * The new trend delta.
	 */
	private static final String TREND_DELTA_PROPERTY = "trendDelta";

	private static final String TREND_DELTA_OVERRIDE_PROPERTY = "isTrendDeltaOverridden";


	@JsonProperty(NAME_PROPERTY)
	private final String name;

	@JsonProperty(RATING_PROPERTY)
	private final @Nullable ETrafficLightColor rating;

	@JsonProperty(RATING_OVERRIDE_PROPERTY)
	private final boolean isRatingOverridden;

	@JsonProperty(TREND_PROPERTY)
	private final @Nullable ETrend trend;

	@JsonProperty(TREND_OVERRIDE_PROPERTY)
	private final boolean isTrendOverridden;

	/**
	 * The new trend delta as string.
	 */
	@JsonProperty(TREND_DELTA_PROPERTY)
	private final @Nullable String trendDelta;

	@JsonProperty(TREND_DELTA_OVERRIDE_PROPERTY)
	private final boolean isTrendDeltaOverridden;

	/**
	 * Jackson binds each parameter by its property name. By Jackson's defaults, an absent boolean
	 * property arrives as false and an absent rating, trend or delta arrives as null.
	 */
	@JsonCreator
	public MetricOverride(@JsonProperty(NAME_PROPERTY) String name,
						  @JsonProperty(RATING_PROPERTY) ETrafficLightColor rating,
						  @JsonProperty(RATING_OVERRIDE_PROPERTY) boolean isRatingOverridden,
						  @JsonProperty(TREND_PROPERTY) ETrend trend,
						  @JsonProperty(TREND_OVERRIDE_PROPERTY) boolean isTrendOverridden,
						  @JsonProperty(TREND_DELTA_PROPERTY) String trendDelta,
						  @JsonProperty(TREND_DELTA_OVERRIDE_PROPERTY) boolean isTrendDeltaOverridden) {

		this.name = name;
		this.rating = rating;
		this.isRatingOverridden = isRatingOverridden;
		this.trend = trend;
		this.isTrendOverridden = isTrendOverridden;
		this.trendDelta = trendDelta;
		this.isTrendDeltaOverridden = isTrendDeltaOverridden;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		MetricOverride that = (MetricOverride) o;
		// Enum fields are compared with == because each constant is a single instance. The trend
		// delta text is compared with Objects.equals because it may be null.
		return isRatingOverridden == that.isRatingOverridden
				&& isTrendOverridden == that.isTrendOverridden
				&& isTrendDeltaOverridden == that.isTrendDeltaOverridden
				&& name.equals(that.name) && rating == that.rating
				&& trend == that.trend
				&& Objects.equals(trendDelta, that.trendDelta);
	}

	@Override
	public int hashCode() {
		// Hashes the same seven fields that equals compares, so equal overrides always produce
		// equal hash codes in hash-based collections.
		return Objects.hash(name, rating, isRatingOverridden, trend, isTrendOverridden, trendDelta,
				isTrendDeltaOverridden);
	}
}
