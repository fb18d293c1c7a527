package com.melnevo.index.report.result.processor;

import com.melnevo.index.external.result.ExternalAnalysisResultIssueLikeBase;
import com.melnevo.index.issues.IIssueHistoryIndex;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Base class for {@link IExternalAnalysisResultProcessor}s that process {@link
 * ExternalAnalysisResultIssueLikeBase}s, i.e. which represent static analysis or test findings and thus correspond to
 * {@link MelnevoIssue}s.
 */
public abstract class ExternalAnalysisResultIssueLikeProcessorBase<I extends MelnevoIssue, T extends ExternalAnalysisResultIssueLikeBase<I>>
		extends
		ExternalAnalysisResultProcessorBase<List<I>, T> {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Issues of all external analysis results encountered while visiting. Processed in persist step. */
	private final List<I> issues = new ArrayList<>();

	/** The connector ID of the extracted analysis results. */
	private String connectorId;

	/**
	 * Only the connector ID of the most recently extracted result is kept, so all results seen
	 * between two resets are treated as one connector's issues.
	 */
	@Override
	public boolean extract(String partition, UniformPath uniformPath, T analysisResult, CommitDescriptor resultsCommit,
						   CommitDescriptor resultsForCommit, BasicTokenElementInfo element) {
		issues.addAll(analysisResult.getData());
		connectorId = analysisResult.getConnectorId();
		return true;
	}

	@Override
	public void persist(CommitDescriptor commit) throws StorageException {
		// With nothing extracted, the early return also means no stored issue gets closed.
		if (issues.isEmpty()) {
			return;
		}

		// An equal time stamp also counts as up to date, so reprocessing the same commit writes
		// nothing.
		OptionalLong lastChangeTimestamp = getIssueIndex().getLastChange(connectorId);
		if (lastChangeTimestamp.isPresent() && lastChangeTimestamp.getAsLong() >= commit.getTimestamp()) {
			// the stored state is not older than this commit, so it must not be overwritten
			return;
		}

		// Duplicates are only logged; when the map is built later, the last issue with a given ID
		// wins.
		checkForDuplicates(issues);

		Map<MelnevoIssueId, I> changedIssues = addNewOrChangedIssues(issues);
		// This must run after addNewOrChangedIssues, because it adds closed issues to the map that
		// method returns.
		addClosedIssues(changedIssues, issues, commit);

		// Time stamps given by the analysis are kept; only unset ones get the commit's time stamp.
		setUpdated(changedIssues, commit);

		getIssueIndex().setIssues(changedIssues.values());
		getIssueHistoryIndex().store(getIssueHistoryPairList(changedIssues.values()));
		// If nothing changed, this stores 0 as the last change time stamp.
		getIssueIndex().setLastChange(connectorId, getLastChangeTimeStamp(changedIssues.values()));
	}

	@Override
	public void processDeleted(Collection<PartitionAndPath> deletedPartitionAndPaths, CommitDescriptor commit)
			throws StorageException {
		// nothing to do
	}

	@Override
	public void reset() {
		issues.clear();
		connectorId = null;
	}

	/** Returns the issue index to use. */
	protected abstract IssueIndexBase<I> getIssueIndex();

	/** Returns the issue history index to use. */
	protected abstract IIssueHistoryIndex<I> getIssueHistoryIndex();

	/**
	 * Returns the largest updated time stamp, or 0 for an empty collection.
	 */
	private long getLastChangeTimeStamp(Collection<I> issues) {
		OptionalLong max = issues.stream().mapToLong(MelnevoIssue::getUpdated).max();
		if (max.isPresent()) {
			return max.getAsLong();
		}
		return 0;
	}

	private void checkForDuplicates(List<I> issues) {
		List<MelnevoIssueId> keys = CollectionUtils.map(issues, MelnevoIssue::getId);
		Set<MelnevoIssueId> duplicates = CollectionUtils.getDuplicates(keys);
		if (!duplicates.isEmpty()) {
			LOGGER.warn("Following issue ids occur more than once: " + duplicates);
		}
	}

	/**
	 * Closes all stored issues of the connector that are not among the given issues and adds those that were not
	 * closed before to the map.
	 */
	private void addClosedIssues(Map<MelnevoIssueId, I> issueMap, List<I> allIssues, CommitDescriptor commit)
			throws StorageException {
		// Any stored key of the connector that is missing from the current upload counts as
		// deleted or closed.
		Set<MelnevoIssueId> deletedOrClosed = new HashSet<>(getIssueIndex().getAllKeysForConnector(connectorId));
		deletedOrClosed.removeAll(CollectionUtils.mapToSet(allIssues, MelnevoIssue::getId));

		for (MelnevoIssueId key : deletedOrClosed) {
			I issue = getIssueIndex().getIssue(key);
			// Issues that are already closed are left out of the map, so they get no new history
			// entry.
			if (!issue.isClosed()) {
				issue.setClosed(true);
				issue.setUpdated(commit.getTimestamp());
				issueMap.put(key, issue);
			}
		}
	}

	/**
	 * Updates the updated fields of all issues that were found to be changed at the current commit. If an issue
	 * already has a time stamp, it is kept.
	 */
	private void setUpdated(Map<MelnevoIssueId, I> changedIssues, CommitDescriptor commit) {
		for (I issue : changedIssues.values()) {
			// -1 marks an unset time stamp.
			if (issue.getUpdated() == -1) {
				issue.setUpdated(commit.getTimestamp());
			}
		}
	}

	private PairList<Long, I> getIssueHistoryPairList(Collection<I> issues) {
		PairList<Long, I> pairList = new PairList<>();
		for (I issue : issues) {
			pairList.add(issue.getUpdated(), issue);
		}
		return pairList;
	}

	/**
	 * Returns the uploaded issues keyed by ID, minus those whose stored copy equals them, so only
	 * new or changed issues remain.
	 */
	private Map<MelnevoIssueId, I> addNewOrChangedIssues(List<I> issues) throws StorageException {
		Map<MelnevoIssueId, I> issuesMap = new HashMap<>();
		for (I issue : issues) {
			issuesMap.put(issue.getId(), issue);
		}

		Set<MelnevoIssueId> changedKeys = getIssueIndex().getContainedKeys(new ArrayList<>(issuesMap.keySet()));

		for (MelnevoIssueId key : changedKeys) {
			I oldIssue = getIssueIndex().getIssue(key);
			I newIssue = issuesMap.get(key);

			// If the new issue has no time stamp, the stored time stamp must not make the issues differ
			if (newIssue.getUpdated() == -1) {
				// Copying -1 onto the stored issue makes equals ignore the time stamp, since the
				// upload has none to compare.
				oldIssue.setUpdated(newIssue.getUpdated());
			}

			// Issue is not new, but all parameters are the same, so it is not changed. We do not treat it
			if (newIssue.equals(oldIssue)) {
				issuesMap.remove(key);
			}

		}

		return issuesMap;
	}

}
