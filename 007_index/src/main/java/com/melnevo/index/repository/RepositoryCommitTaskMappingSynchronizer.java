package com.melnevo.index.repository;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;

import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Synchronizes the mapping from commits to Tasks by searching each commit for a
 * Task ID in the commit message, by using a fixed Pattern to search for the
 * task id.
 */
public class RepositoryCommitTaskMappingSynchronizer extends com.melnevo.index.repository.RepositoryCommitMappingSynchronizerBase {

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RepositoryCommitTaskMappingIndex changeByTaskIndex;

	/**
	 * Matches "TS#" followed by any spaces or colons and then digits; the digits are the task id,
	 * e.g. "TS#: 42" gives "42".
	 */
	private final static Pattern TASK_REGEX = Pattern.compile("TS#[ :]*(\\d+)");

	@Override
	protected void storeMapping(SetMap<CommitDescriptor, String> commitsToIds) throws StorageException {
		// Writes go to the task index, which is why this field is declared READ_WRITE.
		changeByTaskIndex.addValues(commitsToIds);
	}

	@Override
	protected SetMap<CommitDescriptor, String> processLogEntries(List<RepositoryLogEntryAggregate> logEntries) throws SolmeRioException {
		// Task ids are digits only, so the default upper-casing leaves them unchanged.
		return mapCommitsToIssueIds(logEntries, TASK_REGEX);
	}
}
