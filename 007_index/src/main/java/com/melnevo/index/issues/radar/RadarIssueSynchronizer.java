package com.melnevo.index.issues.radar;

import com.google.common.base.Preconditions;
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
import com.melnevo.index.issues.IIssueHistoryIndex;
import com.melnevo.index.issues.IssueHistoryIndex;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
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
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** {@link IssueTrackerSynchronizerBase} implementation for Radar. */
@AnalysisStep(hints = EAnalysisStepParameter.IGNORE_FOR_ROLLBACK)
public class RadarIssueSynchronizer extends IssueTrackerSynchronizerBase<MelnevoIssue> {

	/** {@link StepParameter} name used for selecting the components to import */
	public static final String COMPONENTS_PARAMETER_NAME = "components";

	/** {@link StepParameter} name used for selecting the component bundles to import */
	public static final String COMPONENT_BUNDLES_PARAMETER_NAME = "component bundles";

	/** {@link StepParameter} name used for selecting the component bundle groups to import */
	public static final String COMPONENT_BUNDLE_GROUPS_PARAMETER_NAME = "component bundle groups";

	/** {@link StepParameter} name used for the filter keywords */
	public static final String KEYWORDS_PARAMETER_NAME = "keywords";

	/** {@link StepParameter} name used for the identifier of the A3 multi option */
	public static final String A3_OPTION_SELECTOR_PARAMETER = "a3-option-identifier";

	/**
	 * Also handed to RadarClient.create() so that client messages are logged under this class.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Component names for search */
	@StepParameter(value = COMPONENTS_PARAMETER_NAME, optional = true)
	private List<String> components = new ArrayList<>();

	/** Component bundle names for search */
	@StepParameter(value = COMPONENT_BUNDLES_PARAMETER_NAME, optional = true)
	private List<String> componentBundles = new ArrayList<>();

	/** Component bundle group names for search */
	@StepParameter(value = COMPONENT_BUNDLE_GROUPS_PARAMETER_NAME, optional = true)
	private List<String> componentBundleGroups = new ArrayList<>();

	/** Filter keywords for search */
	@StepParameter(value = KEYWORDS_PARAMETER_NAME, optional = true)
	private final Set<String> keywords = new HashSet<>();

	/**
	 * Decides whether cleanup runs on a given import (at most once a day, going by the class
	 * name).
	 */
	@StepParameterObject
	private final OnceEveryDayCleanupStrategy cleanupStrategy = new OnceEveryDayCleanupStrategy();

	/**
	 * The name of the <i>multi-option</i> that contains the Radar token. It must be provided when preconditions are
	 * resolved.
	 */
	@StepParameter(value = A3_OPTION_SELECTOR_PARAMETER)
	private String appleA3MultiOptionIdentifier;

	/** Issue history index. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueHistoryIndex issueHistoryIndex;

	/** Work item index. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueIndex issueIndex;

	/** Global Melnevo index storing server option associations. */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;

	/** Global Melnevo index storing valid tokens per option identifier. */
	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private AccessTokenIndex accessTokenIndex;

	/** Radar client used */
	private RadarClient client;

	/**
	 * Returns the given start timestamp for a new problem, so that its creation is simulated. If the problem is not
	 * new, the method returns the provided sync start timestamp plus one.
	 */
	private static long chooseHistoryStartTimestampForProblem(boolean isNewProblem, long startTimestamp, long syncStartTimestamp) {
		// A new problem is replayed from the history start so that its creation appears in the
		// history; a known problem only adds changes after the last sync.
		if (isNewProblem) {
			return startTimestamp;
		}

		// The +1 keeps changes that were already recorded at syncStartTimestamp from being
		// imported again. Example: syncStart 1000 gives 1001.
		return syncStartTimestamp + 1;
	}

	@Override
	protected IIssueHistoryIndex<MelnevoIssue> getIssueHistoryIndex() {
		return issueHistoryIndex;
	}

	@Override
	protected IssueIndexBase<MelnevoIssue> getWorkItemIndex() {
		return issueIndex;
	}

	@Override
	protected void init() throws BugTrackerException {
		try {
			// The client is built per run from the global indices, so a change to the option takes
			// effect on the next sync.
			client = RadarClient.create(accessTokenIndex, serverOptionIndex, appleA3MultiOptionIdentifier,
					LOGGER
			);
		} catch (StorageException e) {
			throw new BugTrackerException("Could not initialize Radar A3.", e);
		}
	}

	@Override
	protected void initializeFieldsFromExternalAccount() {

	}

	@Override
	protected WorkItemUpdateResult retrieveUpdatedItems(long lastScanTimestamp, long historyStartTimestamp,
			long onlyItemsChangedAfterTimestamp) throws BugTrackerException, StorageException {
		// Mirrors validate(): at least one selector must be set, otherwise the search would cover
		// all problems.
		Preconditions.checkState(!components.isEmpty() || !componentBundles.isEmpty() || !componentBundleGroups.isEmpty());

		// Example: lastScan 500 and onlyItemsChangedAfter 800 give 800, so the later bound always
		// wins.
		long syncStartTimestamp = Math.max(lastScanTimestamp, onlyItemsChangedAfterTimestamp);
		List<RadarProblem> synchronizedProblems = getUpdatedProblems(historyStartTimestamp,
				syncStartTimestamp, lastScanTimestamp);

		// This is decided before the loop, so a problem counts as new only if the index did not
		// know it before this run.
		Set<String> unknownProblemIds = filterToUnknownIssuesByExternalId(
				CollectionUtils.map(synchronizedProblems, RadarProblem::getIdString));

		List<MelnevoIssue> updatedIssueItems = new ArrayList<>();
		for (RadarProblem problem : synchronizedProblems) {
			boolean isNewProblem = unknownProblemIds.contains(problem.getIdString());
			long problemSyncTimestamp = chooseHistoryStartTimestampForProblem(isNewProblem, historyStartTimestamp,
					syncStartTimestamp);

			RadarProblemHistorySimulator simulator = new RadarProblemHistorySimulator(problemSyncTimestamp,
					getConnectorId(), problem, isNewProblem, null, customFields.extractFirstList());

			List<MelnevoIssue> issueHistoryForProblem = simulator.simulateIssueHistory();
			updatedIssueItems.addAll(issueHistoryForProblem);
		}

		return resultBuilder().addItems(updatedIssueItems)
				.addDeletions(
						performCleanupAndReturnDeletedItems(historyStartTimestamp, onlyItemsChangedAfterTimestamp))
				.build();
	}

	/**
	 * Fetches the problems that are updated since the given timestamp.
	 *
	 * @param startTimestamp             start timestamp (inclusive)
	 * @param modifiedAfterTimestamp     modified after time stamp (exclusive)
	 * @param lastScanTimestamp          last retrieval timestamp
	 */
	private List<RadarProblem> getUpdatedProblems(long startTimestamp, long modifiedAfterTimestamp,
			long lastScanTimestamp) throws BugTrackerException
	{
		try {
			// A lastScanTimestamp of 0 means nothing has been imported yet, which the client
			// treats as an initial sync.
			boolean isInitialSync = lastScanTimestamp == 0;
			List<String> problemIds = client.findProblemIds(components, componentBundles, componentBundleGroups,
					startTimestamp, modifiedAfterTimestamp, keywords, isInitialSync);
			LOGGER.debug("There are {} problems to synchronize", problemIds.size());

			return client.getProblemData(problemIds, customFields.extractFirstList());
		} catch (JsonSerializationException | IOException e) {
			throw new BugTrackerException("API error during synchronization", e);
		}
	}


	private Map<MelnevoIssueId, Long> performCleanupAndReturnDeletedItems(long startTimestamp,
			long onlyItemsChangedAfterTimestamp) throws BugTrackerException, StorageException
	{
		// @formatter:off
		return new WorkItemCleaner<>(getWorkItemIndex(), getIssueHistoryIndex(), getConnectorId(), cleanupStrategy)
				.performCleanupIfNecessary(getCurrentImportStart(), () -> {
			try {
				// Always searches as an initial sync, so the full current id set is compared and
				// items missing from it can be deleted.
				return new HashSet<>(client.findProblemIds(components, componentBundles, componentBundleGroups,
						startTimestamp,
						onlyItemsChangedAfterTimestamp, keywords, true));
			} catch (Throwable e) {
				// The supplier cannot declare checked exceptions, so they are rethrown unchecked
				// and unchanged.
				throw sneakyThrow(e);
			}
		});
		// @formatter:on
	}

	/** Rethrows the given throwable unchanged, even if it is a checked exception. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast is erased at runtime, so checked exceptions escape without wrapping.
		// The return type only exists so callers can write "throw".
		throw (T) thrown;
	}

}
