package com.melnevo.core.ai.usage;

import com.melnevo.core.analysis.PeriodicMaintenanceJob;
import com.melnevo.core.analysis.trigger.MaintenanceTriggerBase;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jetbrains.annotations.VisibleForTesting;

/** Aggregates the detailed per-call AI usage data of past days into compact per-criteria sums. */
@PeriodicMaintenanceJob(cronExpression = "0 1 * * *")
public class AiUsageAggregationTrigger extends MaintenanceTriggerBase {

	/**
	 * Runs daily at 01:00 via the cron expression, after the previous day has finished in most
	 * zones.
	 */
	@Override
	public void execute() throws Exception {
		DetailedAiUsageIndex detailedIndex = indexLayer.openGlobalIndex(DetailedAiUsageIndex.class);
		AggregatedAiUsageIndex aggregatedIndex = indexLayer.openGlobalIndex(AggregatedAiUsageIndex.class);
		// "Today" uses the same system default zone as the index keys, so the day boundaries
		// agree.
		LocalDate today = DateTimeUtils.now().atZone(ZoneId.systemDefault()).toLocalDate();
		aggregate(detailedIndex, aggregatedIndex, today);
	}

	/** Aggregates every full past day found in the detailed index and deletes the corresponding detailed rows. */
	@VisibleForTesting
	static void aggregate(
			DetailedAiUsageIndex detailedIndex,
			AggregatedAiUsageIndex aggregatedIndex,
			LocalDate today) throws StorageException {
		// snapshot first so we are not modifying the index while scanning it
		Set<LocalDate> daysWithData = detailedIndex.getDaysWithData();
		for (LocalDate day : daysWithData) {
			// Only strictly earlier days are aggregated. Data that is still arriving for today
			// stays detailed until a later run.
			if (day.isBefore(today)) {
				// today's data is incomplete, so we never aggregate it
				aggregateAndClearDay(detailedIndex, aggregatedIndex, day);
			}
		}
	}

	private static void aggregateAndClearDay(
			DetailedAiUsageIndex detailedIndex,
			AggregatedAiUsageIndex aggregatedIndex,
			LocalDate day) throws StorageException {
		// Makes a rerun idempotent. If an earlier run stored the aggregate but crashed before
		// deleting, only the delete is repeated and nothing is counted twice.
		if (aggregatedIndex.contains(day)) {
			// already done - clear detailed data so we don't do it again
			detailedIndex.deleteDay(day);
			return;
		}

		// The aggregate is stored before the detailed rows are deleted. A failure between the two
		// steps leaves both copies, which the contains check resolves, rather than losing data.
		DailyAiUsage dailyAggregate = detailedIndex.aggregateDay(day);
		aggregatedIndex.store(day, dailyAggregate);
		detailedIndex.deleteDay(day);
	}
}
