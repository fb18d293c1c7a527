/*
 * Project-level comparison contribution that holds a count per log-error string, plus an optional
 * detail. It turns them into comparison values through the static conversion of the global
 * maintenance log-errors contribution.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.NumberInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.MaintenanceLogErrorsComparisonContribution;
import com.melnevo.index.admin.instance_comparison.util.MultisetToCounterSetDeserializer;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass
public class LogErrorsComparisonContribution extends ProjectComparisonContributionBase {

	private static final long serialVersionUID = 1L;

	private static final String LOG_ERROR_FREQUENCIES_PROPERTY = "logErrorFrequencies";
	private static final String DETAIL_PROPERTY = "detail";

	/**
	 * Read through MultisetToCounterSetDeserializer rather than Jackson's default mapping for
	 * CounterSet.
	 */
	@JsonProperty(LOG_ERROR_FREQUENCIES_PROPERTY)
	@JsonDeserialize(using = MultisetToCounterSetDeserializer.class)
	private final CounterSet<String> logErrorFrequencies;
	@JsonProperty(DETAIL_PROPERTY)
	private final @Nullable ILogErrorsComparisonDetailContribution detail;

	/**
	 * The contributor and project go to the base class; the frequencies and detail are stored as
	 * given.
	 */
	@JsonCreator
	public LogErrorsComparisonContribution(@JsonProperty("contributor") String contributor,
			@JsonProperty("project") String project,
			@JsonProperty(LOG_ERROR_FREQUENCIES_PROPERTY) CounterSet<String> logErrorFrequencies,
			@JsonProperty(DETAIL_PROPERTY) @Nullable ILogErrorsComparisonDetailContribution detail) {
		super(contributor, project);
		this.logErrorFrequencies = logErrorFrequencies;
		this.detail = detail;
	}

	/**
	 * Reuses the global contribution's static conversion and passes this contribution's
	 * contributor, frequencies and detail; the keys and values are whatever that method produces.
	 */
	@Override
	public Map<String, NumberInstanceComparisonValue> getValues() {
		return MaintenanceLogErrorsComparisonContribution.convertToComparisonValueMap(logErrorFrequencies, detail,
				contributor);
	}
}
