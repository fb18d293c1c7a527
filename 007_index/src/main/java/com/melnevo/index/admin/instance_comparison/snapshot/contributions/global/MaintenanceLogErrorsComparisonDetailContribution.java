/*
 * Detail data for maintenance log errors, mapping each trigger name to the timestamps of its error
 * entries. It is filled one entry at a time through addLogEntry, or restored from JSON. The
 * getDetailedValues method turns the timestamps of one trigger into detail values for display.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.global;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.log.worker.ShortWorkerLog;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.DetailedInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.IDetailedInstanceComparisonContribution;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Detail {@link  IDetailedInstanceComparisonContribution} for
 * the global log results.
 */
@IndexValueClass
public class MaintenanceLogErrorsComparisonDetailContribution implements IDetailedInstanceComparisonContribution {

	private static final long serialVersionUID = 1L;

	private static final String LOG_TIMESTAMPS_FOR_TRIGGER_PROPERTY = "logTimestampsForTrigger";

	/**
	 * Sets drop repeated timestamps, so two errors of one trigger at the same instant count once
	 * here but twice in the counter of the contribution.
	 */
	@JsonProperty(LOG_TIMESTAMPS_FOR_TRIGGER_PROPERTY)
	private final @NonNull Map<String, Set<Long>> logTimestampsForTrigger;

	/**
	 * Package-private for Jackson; a missing property fails the assertion instead of leaving a
	 * null map.
	 */
	@JsonCreator
	MaintenanceLogErrorsComparisonDetailContribution(
			@JsonProperty(LOG_TIMESTAMPS_FOR_TRIGGER_PROPERTY) @NonNull Map<String, Set<Long>> logTimestampsForTrigger) {
		CCSMAssert.isNotNull(logTimestampsForTrigger,
				() -> "Expected \"" + LOG_TIMESTAMPS_FOR_TRIGGER_PROPERTY + "\" to be not null");
		this.logTimestampsForTrigger = logTimestampsForTrigger;
	}

	public MaintenanceLogErrorsComparisonDetailContribution() {
		logTimestampsForTrigger = new HashMap<>();
	}

	/**
	 * Creates the set for a trigger on first use, so the map never holds an empty set.
	 */
	public void addLogEntry(ShortWorkerLog log) {
		logTimestampsForTrigger.computeIfAbsent(log.getTriggerName(), ignored -> new HashSet<>())
				.add(log.getTimestamp());
	}

	@Override
	public @NonNull Map<String, DetailedInstanceComparisonValue> getDetailedValues(String trigger) {
		// An unknown trigger gives an empty map. Keys are timestamp strings, ordered numerically
		// by parsing them back, so "9" comes before "10", unlike plain string order.
		return logTimestampsForTrigger.getOrDefault(trigger, Collections.emptySet()).stream()
				.collect(Collectors.toMap(String::valueOf,
						logTimestamp -> DetailedInstanceComparisonValue.ofMaintenanceLogError(trigger, logTimestamp),
						CollectionUtils.throwingMerger(DetailedInstanceComparisonValue::getHumanReadable),
						() -> new TreeMap<>(Comparator.comparingLong(Long::parseLong))));
	}
}
