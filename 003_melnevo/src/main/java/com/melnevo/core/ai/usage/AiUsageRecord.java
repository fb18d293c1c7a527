package com.melnevo.core.ai.usage;

import com.melnevo.core.ai.pricing.TokenUsage;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/** A single recorded AI invocation: its token usage, cost, time and the criteria it is counted under. */
@IndexValueClass(containedInBackup = true)
public record AiUsageRecord(
		AiUsageCriteria criteria,
		TokenUsage tokenUsage,
		double cost,
		long timestamp) implements Serializable {

	/**
	 * Stored Java-serialized in the detailed index and in backups, so components must stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

}
