/*
 * Holds the individual worker log error entries of one project, grouped by trigger name, and turns
 * one trigger's entries into comparison values keyed by analyzed commit. The contributor fills it
 * through add. The Jackson creator rebuilds it from the map stored under "logEntriesForTrigger".
 * Entries are kept in sets, so two logs with the same commit and timestamp collapse into one.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.melnevo.core.log.worker.ShortWorkerLog;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.DetailedInstanceComparisonValue;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Detailed log information about {@link WorkerLogErrorsComparisonContributor}
 */
@JsonTypeName("worker")
@IndexValueClass
/* package */ class WorkerLogErrorsComparisonDetailContribution implements ILogErrorsComparisonDetailContribution {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final long serialVersionUID = 1L;

	private static final String LOG_ENTRIES_FOR_TRIGGER_PROPERTY = "logEntriesForTrigger";

	/**
	 * Maps each trigger name to its distinct entries; it is never null, because both constructors
	 * set it and the creator asserts on it.
	 */
	@JsonProperty(LOG_ENTRIES_FOR_TRIGGER_PROPERTY)
	private final @NonNull Map<String, Set<LogEntry>> logErrorEntriesForTriggerName;

	@JsonCreator
	/* package */ WorkerLogErrorsComparisonDetailContribution(
			@JsonProperty(LOG_ENTRIES_FOR_TRIGGER_PROPERTY) @NonNull Map<String, Set<LogEntry>> logErrorEntriesForTriggerName) {
		// Rejects deserialized data that lacks the map, since add and getDetailedValues read it
		// without null checks.
		CCSMAssert.isNotNull(logErrorEntriesForTriggerName,
				() -> String.format("Expected \"%s\" to be not null", LOG_ENTRIES_FOR_TRIGGER_PROPERTY));

		this.logErrorEntriesForTriggerName = logErrorEntriesForTriggerName;
	}

	public WorkerLogErrorsComparisonDetailContribution() {
		this.logErrorEntriesForTriggerName = new HashMap<>();
	}

	public void add(ShortWorkerLog logEntry) {
		// Creates the set for a trigger on its first use; adding a log whose commit and timestamp
		// are already present leaves the set unchanged.
		logErrorEntriesForTriggerName.computeIfAbsent(logEntry.getTriggerName(), ignored -> new HashSet<>())
				.add(new LogEntry(logEntry));
	}

	@Override
	public @NonNull Map<String, DetailedInstanceComparisonValue> getDetailedValues(String key) {
		// A TreeMap keeps the values sorted by commit key. A trigger name with no entries yields
		// an empty map.
		Map<String, DetailedInstanceComparisonValue> result = new TreeMap<>();

		for (LogEntry logEntry : logErrorEntriesForTriggerName.getOrDefault(key, Collections.emptySet())) {
			// The key is the commit's string form, or "null" for entries without an analyzed
			// commit, so all such entries share one key.
			String comparisonKey = String.valueOf(logEntry.getAnalyzedCommit());

			DetailedInstanceComparisonValue value = DetailedInstanceComparisonValue
					.ofWorkerLogError(new DetailedInstanceComparisonValue.WorkerLogId(key,
							logEntry.getAnalyzedCommit(), logEntry.getEntryTimestamp()));

			// Only the first entry per commit key is kept, in whatever order the HashSet yields
			// them. Two entries for the same commit with different timestamps log a warning, and
			// the later one is left out.
			DetailedInstanceComparisonValue currentValueForSameKey = result.putIfAbsent(comparisonKey, value);
			if (currentValueForSameKey != null) {
				LOGGER.warn(
						"Calculated duplicate comparison key \"{}\" for different worker log errors \"{}\" and \"{}\"",
						comparisonKey, value, currentValueForSameKey);
			}
		}

		return result;
	}

	@IndexValueClass
	private static class LogEntry implements Serializable {

		private static final long serialVersionUID = 1L;

		private static final String COMMIT_PROPERTY = "commit";

		private static final String TIMESTAMP_PROPERTY = "timestamp";

		@JsonProperty(COMMIT_PROPERTY)
		private final CommitDescriptor analyzedCommit;

		@JsonProperty(TIMESTAMP_PROPERTY)
		private final long entryTimestamp;

		public LogEntry(ShortWorkerLog logEntry) {
			// A log without an analyzed commit keeps a null commit rather than being wrapped in a
			// CommitDescriptor.
			this.analyzedCommit = Optional.ofNullable(logEntry.getAnalyzedCommit())
					.map(CommitDescriptor::new)
					.orElse(null);

			this.entryTimestamp = logEntry.getTimestamp();
		}

		@JsonCreator
		/* package */ LogEntry(@JsonProperty(COMMIT_PROPERTY) CommitDescriptor analyzedCommit,
				@JsonProperty(TIMESTAMP_PROPERTY) long entryTimestamp) {
			this.analyzedCommit = analyzedCommit;
			this.entryTimestamp = entryTimestamp;
		}

		public CommitDescriptor getAnalyzedCommit() {
			return analyzedCommit;
		}

		public long getEntryTimestamp() {
			return entryTimestamp;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			LogEntry logEntry = (LogEntry) o;
			return entryTimestamp == logEntry.entryTimestamp && Objects
					.equals(analyzedCommit, logEntry.analyzedCommit);
		}

		@Override
		public int hashCode() {
			return Objects.hash(analyzedCommit, entryTimestamp);
		}
	}
}
