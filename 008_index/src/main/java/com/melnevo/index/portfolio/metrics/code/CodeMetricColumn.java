/*
 * Describes a portfolio overview column tied to one code metric by name, with flags for showing
 * the metric's trend and assessment. The stripped copy keeps only the id and the metric name.
 */
package com.melnevo.index.portfolio.metrics.code;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.portfolio.PortfolioOverviewColumn;

import java.io.Serial;
import java.util.UUID;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A portfolio overview column that displays the value of a single code metric.
 */
@IndexValueClass(containedInBackup = true)
public record CodeMetricColumn(
		@JsonProperty("id") UUID id,
		@JsonProperty("title") String title,
		@JsonProperty("metricName") String metricName,
		@JsonProperty("showTrend") boolean showTrend,
		@JsonProperty("showAssessment") boolean showAssessment
)
		implements PortfolioOverviewColumn {

	@Serial
	private static final long serialVersionUID = 1L;

	@Override
	public PortfolioOverviewColumn withoutDisplayAttributes() {
		// The title becomes empty and both flags become false, so a titled column with trend shown
		// and an untitled one without it reduce to equal records if id and metricName match.
		return new CodeMetricColumn(id, "", metricName, false, false);
	}
}
