package com.melnevo.core.ai.usage;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/** Usage totals for a single {@link AiUsageCriteria}: summed token counters, cost, number of calls. */
@IndexValueClass(containedInBackup = true)
public record AiUsageAggregateEntry(
		AiUsageCriteria criteria,
		AggregatedTokenUsage tokenUsage,
		double cost,
		long callCount) implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Returns a new entry with the same criteria whose token usage, cost and call count are summed. */
	public AiUsageAggregateEntry plus(AiUsageAggregateEntry other) {
		// Keeps this entry's criteria and ignores other's. Callers must only merge entries whose
		// criteria are equal, as DailyAiUsage.fromRecords does through its map key.
		return new AiUsageAggregateEntry(criteria, tokenUsage.plus(other.tokenUsage), cost + other.cost,
				callCount + other.callCount);
	}

}
