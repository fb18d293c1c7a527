/*
 * Keeps, for each uniform path, the set of parse log errors as commit and line number pairs, and
 * serves one path's errors as sorted detail values. The contributor fills a fresh instance through
 * add, and Jackson restores one through the map constructor. getDetailedValues keys each error by
 * the commit text plus the line number.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.melnevo.core.log.parse.ParseLogEntry;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.DetailedInstanceComparisonValue;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass
@JsonTypeName("parse")
class ParseLogErrorsComparisonDetailContribution implements ILogErrorsComparisonDetailContribution {

	private static final long serialVersionUID = 1;
	private static final String LOG_ENTRIES_FOR_UNIFORM_PATH_PROPERTY = "entriesForUniformPath";
	@JsonProperty(LOG_ENTRIES_FOR_UNIFORM_PATH_PROPERTY)
	private final @NonNull Map<String, Set<LogEntry>> logErrorEntriesForUniformPath;

	@JsonCreator
	ParseLogErrorsComparisonDetailContribution(
			@JsonProperty(LOG_ENTRIES_FOR_UNIFORM_PATH_PROPERTY) @NonNull Map<String, Set<LogEntry>> logErrorEntriesForUniformPath) {
		// A null map from JSON is rejected here, with a message that names the property.
		CCSMAssert.isNotNull(logErrorEntriesForUniformPath,
				() -> String.format("Expected \"%s\" to be not null", LOG_ENTRIES_FOR_UNIFORM_PATH_PROPERTY));
		this.logErrorEntriesForUniformPath = logErrorEntriesForUniformPath;
	}

	public ParseLogErrorsComparisonDetailContribution() {
		this.logErrorEntriesForUniformPath = new HashMap<>();
	}

	public void add(ParseLogEntry logEntry) {
		// The set for a path is created on that path's first error. Because LogEntry compares by
		// commit and line, the same commit and line added twice is stored once.
		logErrorEntriesForUniformPath.computeIfAbsent(logEntry.getUniformPath(), ignored -> new HashSet<>())
				.add(new LogEntry(logEntry));
	}

	@Override
	public @NonNull Map<String, DetailedInstanceComparisonValue> getDetailedValues(String uniformPath) {
		Function<LogEntry, String> keyMapper = logEntry -> logEntry.getCommit().toString() + "|" + logEntry.getLineNumber();
		Function<LogEntry, DetailedInstanceComparisonValue> valueMapper = logEntry -> DetailedInstanceComparisonValue.ofParserLogError(
				new DetailedInstanceComparisonValue.ParserLogId(uniformPath, logEntry.getLineNumber(), logEntry.getCommit())
		);
		// An unknown path yields an empty set and so an empty TreeMap. The TreeMap sorts keys as
		// strings, so C|12 comes before C|9. Colliding keys go to CollectionUtils.throwingMerger,
		// which is given getHumanReadable.
		return logErrorEntriesForUniformPath.getOrDefault(uniformPath, Collections.emptySet())
				.stream()
				.collect(Collectors.toMap(keyMapper, valueMapper, CollectionUtils.throwingMerger(DetailedInstanceComparisonValue::getHumanReadable), TreeMap::new));
	}

	/**
	 * A commit and line number pair that Jackson and Java serialization can store. Its equals and
	 * hashCode use both fields, and the HashSet in add relies on them.
	 */
	@IndexValueClass
	private static class LogEntry implements Serializable {
		private static final long serialVersionUID = 1;
		private static final String COMMIT_PROPERTY = "commit";
		private static final String LINE_NUMBER_PROPERTY = "lineNumber";
		@JsonProperty(COMMIT_PROPERTY)
		private final CommitDescriptor commit;
		@JsonProperty(LINE_NUMBER_PROPERTY)
		private final int lineNumber;

		private LogEntry(ParseLogEntry logEntry) {
			// Builds a CommitDescriptor from the parse entry's commit instead of keeping the entry
			// itself.
			this.commit = new CommitDescriptor(logEntry.getCommit());
			this.lineNumber = logEntry.getLineNumber();
		}

		@JsonCreator
		LogEntry(@JsonProperty(COMMIT_PROPERTY) CommitDescriptor commit, @JsonProperty(LINE_NUMBER_PROPERTY) int lineNumber) {
			this.commit = commit;
			this.lineNumber = lineNumber;
		}

		private CommitDescriptor getCommit() {
			return commit;
		}

		private int getLineNumber() {
			return lineNumber;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			// Comparing classes rather than using instanceof means an instance of a subclass never
			// equals a LogEntry.
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			LogEntry logEntry = (LogEntry) o;
			return lineNumber == logEntry.lineNumber && Objects.equals(commit, logEntry.commit);
		}

		@Override
		public int hashCode() {
			return Objects.hash(commit, lineNumber);
		}
	}
}
