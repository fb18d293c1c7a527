package org.solmerio.engine.index.baseline;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The relative frequencies (in percent) of the categories of a distribution metric at one point of a trend, e.g. the
 * share of the code rated red, yellow and green by an assessment.
 *
 * @param timestamp
 *            the point in time (milliseconds since the epoch)
 * @param percentages
 *            the percentage of each category, in the order of the categories
 */
@IndexValueClass(containedInBackup = true)
public record FrequencyData(@JsonProperty("timestamp") long timestamp,
		@JsonProperty("percentages") Map<String, Double> percentages) implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor; copies the percentages, keeping their order. */
	public FrequencyData {
		percentages = new LinkedHashMap<>(percentages);
	}
}
