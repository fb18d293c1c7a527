package com.melnevo.core.ai.usage;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.test.IndexValueClass;

/** The aggregated AI usage of a single day, one entry per {@link AiUsageCriteria}. */
@IndexValueClass(containedInBackup = true)
public record DailyAiUsage(List<AiUsageAggregateEntry> entries) implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Groups the given raw records by their {@link AiUsageCriteria} and sums token usage, cost and call count per group.
	 */
	public static DailyAiUsage fromRecords(Collection<AiUsageRecord> records) {
		// LinkedHashMap keeps the first-seen order of criteria, which makes the output list order
		// deterministic for the same input order.
		Map<AiUsageCriteria, AiUsageAggregateEntry> entriesByCriteria = new LinkedHashMap<>();
		for (AiUsageRecord usageRecord : records) {
			// Each record counts as one call. An empty collection yields an empty entry list.
			AiUsageAggregateEntry entry = new AiUsageAggregateEntry(
					usageRecord.criteria(),
					AggregatedTokenUsage.ZERO.plus(usageRecord.tokenUsage()),
					usageRecord.cost(),
					1);
			// Records with equal criteria, which means all five fields are equal including nulls,
			// are folded into one entry.
			entriesByCriteria.merge(usageRecord.criteria(), entry, AiUsageAggregateEntry::plus);
		}
		return new DailyAiUsage(List.copyOf(entriesByCriteria.values()));
	}

}
