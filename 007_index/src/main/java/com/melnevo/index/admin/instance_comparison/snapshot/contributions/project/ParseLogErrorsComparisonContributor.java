/*
 * Collects one project's parse log errors up to the end timestamp into a
 * LogErrorsComparisonContribution. It reads every entry from the parse log index and keeps those
 * whose commit time lies before endTimestamp. It counts the kept entries per uniform path, and
 * only in detailed mode it also records each entry's commit and line per path.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.log.parse.ParseLogEntry;
import com.melnevo.core.log.parse.ParseLogIndex;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;

/** {@link InstanceComparisonContributorBase} for Parse Log Errors. */
public class ParseLogErrorsComparisonContributor extends ProjectComparisonContributorBase {

	/**
	 * The contributor name passed into every contribution this class creates.
	 */
	public static final String PARSE_LOG_CONTRIBUTOR = "Parse Log Errors";

	/** see superclass. */
	public ParseLogErrorsComparisonContributor(IndexLayer indexLayer, InternalProjectId internalProjectId,
			PublicProjectId publicProjectId, long endTimestamp, boolean detailed, @Nullable String branchName) {
		super(indexLayer, endTimestamp, detailed, internalProjectId, publicProjectId, branchName);
	}

	@Override
	public LogErrorsComparisonContribution createComparisonInput() throws StorageException {
		// All entries are loaded and filtered in memory, and the filtered list is reused for both
		// the counting and the details.
		ParseLogIndex parseLogIndex = getProjectStorageSystem().openProjectIndex(ParseLogIndex.class, null);
		// Consider only entries older than the end timestamp.
		List<ParseLogEntry> interestingLogEntries = parseLogIndex.getAllParseLogEntries()
				.stream().filter(this::isBeforeEndTimestamp)
				.toList();

		// Counts entries per path: three errors in a.c and one in b.c give a.c: 3 and b.c: 1.
		CounterSet<String> pathsWithErrorCount = interestingLogEntries.stream()
				.map(ParseLogEntry::getUniformPath)
				.collect(CounterSet.toCounterSet());

		// Stays null when detailed is false, so the contribution then carries only the per-path
		// counts.
		ParseLogErrorsComparisonDetailContribution detailContribution = null;
		if (detailed) {
			detailContribution = new ParseLogErrorsComparisonDetailContribution();
			interestingLogEntries.forEach(detailContribution::add);
		}

		return new LogErrorsComparisonContribution(PARSE_LOG_CONTRIBUTOR, publicProjectId.toString(), pathsWithErrorCount,
				detailContribution);
	}

	/**
	 * The comparison is strict, so an entry whose commit timestamp equals endTimestamp is left
	 * out.
	 */
	private boolean isBeforeEndTimestamp(ParseLogEntry logEntry) {
		return logEntry.getCommit().getTimestamp() < endTimestamp;
	}
}
