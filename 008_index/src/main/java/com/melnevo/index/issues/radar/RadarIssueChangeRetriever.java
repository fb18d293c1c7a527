package com.melnevo.index.issues.radar;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IWorkItemChangeRetrieverStrategy;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.WorkItemChangeRetrieverBase;
import com.melnevo.index.issues.cleanup.OnceEveryDayCleanupStrategy;
import com.melnevo.index.issues.cleanup.WorkItemCleaner;
import com.melnevo.index.issues.radar.client.RadarClient;
import com.melnevo.index.issues.radar.model.RadarProblem;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Change retriever for Radar problems.
 * <p>
 * All problem data is retrieved from Radar and dated changes are generated for the changed problems.
 * <p>
 * When running the analysis in incremental mode, we only request changes to issues that were updated since the last
 * known scan. Since Melnevo will always request a specific range of history to query for, we must make sure that this
 * range has not been covered before. If there are any issues, we must not query them for changes since that would
 * result in duplicated historic data entries.
 */
@AnalysisStep(hints = EAnalysisStepParameter.IGNORE_FOR_ROLLBACK)
public class RadarIssueChangeRetriever extends WorkItemChangeRetrieverBase<MelnevoIssue> {

	/** The ID of the query that should be used to retrieve problems to synchronize. */
	public static final String RADAR_QUERY_ID_PARAMETER_NAME = "radarQueryId";

	/** Parameter used to pass on the identifier of the multi option used to access the Apple A3 service. */
	public static final String A3_OPTION_SELECTOR_PARAMETER = "a3-option-identifier";

	private static final Logger LOGGER = LogManager.getLogger();

	@StepParameterObject
	private final OnceEveryDayCleanupStrategy cleanupStrategy = new OnceEveryDayCleanupStrategy();

	/**
	 * Optional at the step level, but the descriptor's validation requires the query ID to be set.
	 */
	@StepParameter(value = RADAR_QUERY_ID_PARAMETER_NAME, optional = true)
	private String radarQueryId;

	@StepParameter(A3_OPTION_SELECTOR_PARAMETER)
	private String appleA3MultiOptionIdentifier;

	@GlobalIndexAccess(value = EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;

	@GlobalIndexAccess(value = EIndexAccessMode.READ_WRITE)
	private AccessTokenIndex accessTokenIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueIndex issueIndex;

	@StepParameterObject
	private final IWorkItemChangeRetrieverStrategy.Issues changeRetrieverStrategy = new IWorkItemChangeRetrieverStrategy.Issues();

	private RadarClient client;

	/**
	 * Provides the timestamp from which we should request issue history for problems. Note that the size of the query is
	 * different for newly created issues and those that are incrementally updated.
	 */
	private static long chooseHistoryStartTimestampForProblem(boolean isNewProblem, long startTimestamp,
															   long syncStartTimestamp) {
		// A new problem has no stored history, so its full history back to the analysis start is
		// requested.
		if (isNewProblem) {
			// request entire history since analysis start
			return startTimestamp;
		}
		// request a delta since the sync start timestamp
		return syncStartTimestamp + 1;
	}

	@Override
	protected IWorkItemChangeRetrieverStrategy<MelnevoIssue> getStrategy() {
		return changeRetrieverStrategy;
	}

	@Override
	protected void init() throws BugTrackerException {
		try {
			client = RadarClient
					.create(accessTokenIndex, serverOptionIndex, appleA3MultiOptionIdentifier);
		} catch (StorageException e) {
			throw new BugTrackerException("Could not initialize Radar A3.", e);
		}
	}

	/** The Radar API does not support using user identifiers, so we do nothing in this case. */
	@Override
	protected void initializeFieldsFromExternalAccount() {
		// do nothing
	}

	@Override
	protected WorkItemUpdateResult<MelnevoIssue> retrieveUpdatedItems(long lastScanTimestamp,
																		long historyStartTimestamp,
																		long onlyItemsChangedAfterTimestamp)
			throws BugTrackerException, StorageException {
		// Since we determine the problems to query for changes based on the system property 'updated at',
		// we must only query for them starting from the last scan.
		// In order to create a delta in the history of the issue that will later be accepted by Melnevo, we must
		// however check if any of those problems have been updated since their last sync, which is likely *before*
		// the last scan timestamp.
		long syncStartTimestamp = Math.max(lastScanTimestamp, onlyItemsChangedAfterTimestamp);
		// Problems are selected by the later of the two timestamps, yet the last scan timestamp
		// alone decides whether this is an initial sync.
		List<RadarProblem> synchronizedProblems = getUpdatedProblems(syncStartTimestamp, lastScanTimestamp);

		Map<String, MelnevoIssue> issuesForKnownProblems = issueIndex
				.getIssues(
						synchronizedProblems.stream().map(problem ->
										new MelnevoIssueId(connectorId, problem.getIdString()))
								.toList()).stream()
								.filter(Objects::nonNull)
				.collect(Collectors.toMap(melnevoIssue -> melnevoIssue.getId().getExternalId(),
						Function.identity()));

		List<MelnevoIssue> updatedIssueItems = new ArrayList<>();
		for (RadarProblem problem : synchronizedProblems) {
			MelnevoIssue existingIssue = issuesForKnownProblems.get(problem.getIdString());
			boolean isNewProblem = existingIssue == null;

			long problemSyncTimestamp =
					chooseHistoryStartTimestampForProblem(isNewProblem, historyStartTimestamp, syncStartTimestamp);
			RadarProblemHistorySimulator simulator = new RadarProblemHistorySimulator(
					problemSyncTimestamp, getConnectorId(), problem, isNewProblem, existingIssue, customFields.getFirstList());
			List<MelnevoIssue> issueHistoryForProblem = simulator.simulateIssueHistory();

			updatedIssueItems.addAll(issueHistoryForProblem);
		}

		return resultBuilder().addItems(updatedIssueItems)
				.addDeletions(performCleanupAndReturnDeletedItems(onlyItemsChangedAfterTimestamp)).build();
	}

	private List<RadarProblem> getUpdatedProblems(long modifiedAfterTimestamp, long lastScanTimestamp)
			throws BugTrackerException {

		try {
			// If we've never synchronized before we only synchronize non-closed issues as the others are irrelevant in
			// that case.
			boolean isInitialSync = lastScanTimestamp == 0L;

			List<String> problemIds = client.findProblemIds(radarQueryId, modifiedAfterTimestamp, isInitialSync);
			LOGGER.debug("There are {} problems to synchronize", problemIds.size());

			return client.getProblemData(problemIds, customFields.getFirstList());
		} catch (JsonSerializationException | IOException e) {
			throw new BugTrackerException("API error during synchronization", e);
		}
	}

	private Map<MelnevoIssueId, Long> performCleanupAndReturnDeletedItems(long onlyItemsChangedAfterTimestamp)
			throws BugTrackerException, StorageException {
		return new WorkItemCleaner<>(getStrategy(), cleanupStrategy).performCleanupIfNecessary(getCurrentImportStart(),
				() -> {
					try {
						// Passing true here makes the live set leave out closed problems, so only
						// problems open in the query count as existing during cleanup.
						return new HashSet<>(client.findProblemIds(radarQueryId, onlyItemsChangedAfterTimestamp, true));
					} catch (Throwable e) {
						// The supplier cannot declare checked exceptions, so client errors are
						// rethrown unchanged instead of being wrapped.
						throw sneakyThrow(e);
					}
				});
	}

	/** Rethrows the given throwable unchanged, bypassing the checked exception rules of the compiler. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast is erased, so the original throwable propagates as is; the return
		// type only lets callers write "throw".
		throw (T) thrown;
	}

}
