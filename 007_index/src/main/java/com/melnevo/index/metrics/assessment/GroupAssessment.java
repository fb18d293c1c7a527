package com.melnevo.index.metrics.assessment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The rating of a group (e.g. quality model quality group or composite metric)
 * from the results of metric computations.
 */
@IndexValueClass(containedInBackup = true)
public class GroupAssessment implements Serializable {

	/**
	 * Serialized form is stored in backups, so field changes must stay compatible with existing
	 * data.
	 */
	private static final long serialVersionUID = 1L;

	private static final String NAME_PROPERTY = "name";

	private static final String RATING_PROPERTY = "rating";

	private static final String METRICS_PROPERTY = "metrics";

	/**
	 * The JSON property names are shared between field annotations and the creator parameters so
	 * both sides stay in sync.
	 */
	@JsonProperty(NAME_PROPERTY)
	private final String name;

	/** May be {@code null} */
	@JsonProperty(RATING_PROPERTY)
	private final @Nullable ETrafficLightColor rating;

	@JsonProperty(METRICS_PROPERTY)
	private final List<MetricAssessment> metrics;

	/**
	 * Values are stored as given; the metrics list is not copied, so callers sharing it see later
	 * changes.
	 */
	@JsonCreator
	public GroupAssessment(@JsonProperty(NAME_PROPERTY) String name,
						   @JsonProperty(RATING_PROPERTY) ETrafficLightColor metricRating,
						   @JsonProperty(METRICS_PROPERTY) List<MetricAssessment> metrics) {
		// No null checks here, so name and metrics may arrive null from deserialized data.
		this.name = name;
		this.rating = metricRating;
		this.metrics = metrics;
	}

	/**
	 * Returns the string name of this group.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the traffic light color describing this group. May be
	 * {@code null}.
	 */
	public ETrafficLightColor getRating() {
		return rating;
	}

	/**
	 * Returns the individual metric results for this group, i.e. typically one
	 * per metric.
	 */
	public List<MetricAssessment> getMetrics() {
		return metrics;
	}

	@Override
	public String toString() {
		return "GroupAssessment [name=" + name + ", rating=" + rating
				+ ", metrics=" + metrics + "]";
	}

}
