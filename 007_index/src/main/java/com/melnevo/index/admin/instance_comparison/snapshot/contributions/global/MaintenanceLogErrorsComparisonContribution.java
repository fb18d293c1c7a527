/*
 * Snapshot contribution counting maintenance worker log errors per trigger name. It is built
 * either from raw ShortWorkerLog entries or from JSON through the creator constructor. Comparison
 * reads it through getValues, which turns each count into a numeric value where a lower local
 * count is treated as an improvement. When detail is requested, the individual error timestamps
 * are kept in a separate detail object shared by every produced value.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.global;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.melnevo.core.log.worker.ShortWorkerLog;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.IDetailedInstanceComparisonContribution;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.NumberInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.util.MultisetToCounterSetDeserializer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Maintenance log values.
 */
@IndexValueClass
public class MaintenanceLogErrorsComparisonContribution extends GlobalComparisonContributionBase {

	private static final long serialVersionUID = 1L;

	private static final String LOG_ERROR_FREQUENCIES_PROPERTY = "logErrorFrequencies";

	private static final String DETAIL_PROPERTY = "detail";

	/**
	 * Multiset of trigger names; the element count is the number of error log entries for that
	 * trigger. A custom deserializer reads it back from JSON.
	 */
	@JsonProperty(LOG_ERROR_FREQUENCIES_PROPERTY)
	@JsonDeserialize(using = MultisetToCounterSetDeserializer.class)
	private final CounterSet<String> logErrorFrequencies;

	/**
	 * Null when the contribution was built without detail, so per-timestamp drill-down is then
	 * unavailable.
	 */
	@JsonProperty(DETAIL_PROPERTY)
	@Nullable
	private final MaintenanceLogErrorsComparisonDetailContribution detail;

	@JsonCreator
	public MaintenanceLogErrorsComparisonContribution(@JsonProperty("contributor") String contributor,
			@JsonProperty(LOG_ERROR_FREQUENCIES_PROPERTY) CounterSet<String> logErrorFrequencies,
			@JsonProperty(DETAIL_PROPERTY) @Nullable MaintenanceLogErrorsComparisonDetailContribution detail) {
		super(contributor);
		this.logErrorFrequencies = logErrorFrequencies;
		this.detail = detail;
	}

	/**
	 * Builds counts from raw logs; for example entries with triggers A, A, B give A:2 and B:1.
	 */
	public MaintenanceLogErrorsComparisonContribution(String contributor,
			Collection<ShortWorkerLog> errorLogs, boolean detailed) {
		super(contributor);
		this.logErrorFrequencies = errorLogs.stream().map(ShortWorkerLog::getTriggerName)
				.collect(CounterSet.<String>toCounterSet());
		// The detail object is created here, before the loop, because addLogEntry fills it in
		// place, one entry per log.
		if (detailed) {
			this.detail = new MaintenanceLogErrorsComparisonDetailContribution();
			errorLogs.forEach(this.detail::addLogEntry);
		} else {
			detail = null;
		}
	}

	@Override
	public Map<String, NumberInstanceComparisonValue> getValues() {
		return convertToComparisonValueMap(this.logErrorFrequencies, this.detail, contributor);
	}

	/**
	 * Produces one NumberInstanceComparisonValue per trigger, keyed by trigger name; an empty
	 * counter set gives an empty map. All values share the same detail object, which looks up its
	 * own entries by trigger. The contributor name is passed as the accepted-deviation key, so
	 * settings apply per contributor rather than per trigger. Public and static so the conversion
	 * can run without an instance.
	 */
	public static Map<String, NumberInstanceComparisonValue> convertToComparisonValueMap(
			CounterSet<String> logErrorFrequencies, @Nullable IDetailedInstanceComparisonContribution detail,
			String acceptedDeviationKeyOverwrite) {
		HashMap<String, NumberInstanceComparisonValue> result = new HashMap<>();
		for (Pair<String, Integer> errorsForTrigger : logErrorFrequencies) {
			result.put(errorsForTrigger.getFirst(),
					new NumberInstanceComparisonValue(errorsForTrigger.getFirst(), errorsForTrigger.getSecond(), detail,
							NumberInstanceComparisonValue.LOWER_LOCAL_IMPROVEMENT, acceptedDeviationKeyOverwrite));
		}
		return result;
	}

}
