/*
 * Imports Polarion work items of one document location as SpecItems for the synchronizer base.
 * init must run first, because it fixes the cleanup strategy that retrieveUpdatedItems later
 * places in the import configuration. retrieveUpdatedItems opens a client and loads the included
 * work item types, custom field definitions and link roles. It bundles them with the step
 * parameters into one PolarionImportConfiguration and lets PolarionWorkItemImporter add items to a
 * result builder, which is then built. Work item types and link roles go through global read-write
 * indexes, and the step is marked to limit concurrent executions through the named property.
 */
package com.melnevo.index.requirements_tracing.triggers.polarion;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IIssueHistoryIndex;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
import com.melnevo.index.issues.cleanup.IWorkItemCleanupStrategy;
import com.melnevo.index.issues.cleanup.NoOpCleanupStrategy;
import com.melnevo.index.issues.cleanup.OnceEveryDayCleanupStrategy;
import com.melnevo.index.requirements_tracing.index.PolarionWorkItemLinkRoleIndex;
import com.melnevo.index.requirements_tracing.index.PolarionWorkItemTypeIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemLatestRevisionCacheIndex;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionSessionException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.PolarionServiceClient;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer.PolarionFieldsImporter;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer.PolarionImportConfiguration;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer.PolarionWorkItemImporter;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionDocumentLocation;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemType;
import com.melnevo.wia.ExternalToolIssueCustomField;
import com.melnevo.wia.SpecItem;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.jetbrains.annotations.VisibleForTesting;

/** Fetches {@link SpecItem}s from polarion and stores them in a {@link SpecItemHistoryIndex}. */
@AnalysisStep(hints = {EAnalysisStepParameter.IGNORE_FOR_ROLLBACK,
		EAnalysisStepParameter.LIMIT_CONCURRENT_EXECUTIONS}, concurrencyLimit = @AnalysisStep.ConcurrencyLimit(maxConcurrency = -1, maxConcurrencyProperty = "com.melnevo.polarion.synchronizer_concurrency_limit"))
public class PolarionSynchronizer extends IssueTrackerSynchronizerBase<SpecItem> {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Parameter name for enabling cleanup. */
	public static final String CLEANUP_ENABLED_PARAMETER = "cleanup-enabled";
	public static final String WORK_ITEM_LINK_PATTERN_PARAMETER_NAME = "workItemLinkPattern";
	// The default pattern captures the ID into this group; the ID runs until a quote or pipe, so
	// params=id=ABC-1|x=y" yields ABC-1, and because the group sits in a repeated alternation,
	// several id= entries leave the last one captured.
	public static final String WORK_ITEM_ID_GROUP_NAME = "workItemId";
	/** Default work item link pattern. */
	public static final String DEFAULT_WORK_ITEM_LINK_PATTERN = "id=\"polarion_wiki macro name=module-workitem;" +
			"params=((id=(?<" + WORK_ITEM_ID_GROUP_NAME + ">[^\"|]+))|[^\"])+\"";

	@VisibleForTesting
	static final String MAXIMUM_PARALLELISM_PARAMETER = "maximumParallelism";

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected SpecItemHistoryIndex specItemHistoryIndex;

	// Its project ID feeds the fields importer, and the whole location goes into the import
	// configuration.
	@StepParameterObject
	private final PolarionDocumentLocation polarionDocumentLocation = new PolarionDocumentLocation();

	// Only the first element of each pair selects custom field definitions; the full pairs go to
	// the work item type lookup.
	@StepParameter(value = "Included work item types")
	private PairList<String, String> includedWorkItemTypes = new PairList<>();

	// Given to the import configuration next to all link roles fetched from the server; empty
	// unless configured.
	@StepParameter(value = "Included work item link roles", optional = true)
	private List<String> includedWorkItemLinkRoles = new ArrayList<>();

	// Passed to the importer together with the previous-revision index.
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SpecItemLatestRevisionCacheIndex specItemLatestRevisionCacheIndex;

	@IndexAccess(value = EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY, indexName = "spec-items")
	protected SpecItemIndex previousIssueIndex;

	// Combined with the fetched definitions in a CustomFieldConfiguration.
	@StepParameter(value = "custom-fields", optional = true)
	private List<String> includedCustomFieldIds = new ArrayList<>();

	// Compiled on every retrieveUpdatedItems call; an invalid pattern raises
	// PatternSyntaxException, which the catch clause there does not handle.
	@StepParameter(value = WORK_ITEM_LINK_PATTERN_PARAMETER_NAME, optional = true)
	private String workItemLinkPattern = DEFAULT_WORK_ITEM_LINK_PATTERN;

	// When false, init installs a NoOpCleanupStrategy instead of the daily strategy.
	@StepParameter(value = CLEANUP_ENABLED_PARAMETER, optional = true)
	protected boolean cleanupEnabled = false;

	// Used only when cleanupEnabled is true; its own settings come in as a step parameter object.
	@StepParameterObject
	private final OnceEveryDayCleanupStrategy baseCleanupStrategy = new OnceEveryDayCleanupStrategy();

	// Passed to the client; defaults to the configuration constant when not set.
	@StepParameter(value = MAXIMUM_PARALLELISM_PARAMETER, optional = true)
	private int maximumParallelism = PolarionImportConfiguration.MAXIMUM_PARALLELISM;

	// Null until init runs; retrieveUpdatedItems places it into the import configuration.
	private IWorkItemCleanupStrategy resolvedCleanupStrategy;

	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private PolarionWorkItemLinkRoleIndex polarionWorkItemLinkRoleIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private PolarionWorkItemTypeIndex polarionWorkItemTypeIndex;

	@Override
	protected void init() throws BugTrackerException {
		initCleanupStrategy();
	}

	private void initCleanupStrategy() {
		if (cleanupEnabled) {
			resolvedCleanupStrategy = baseCleanupStrategy;
		} else {
			resolvedCleanupStrategy = new NoOpCleanupStrategy();
		}
	}

	@Override
	protected IssueTrackerSynchronizerBase.WorkItemUpdateResult retrieveUpdatedItems(long lastScanTimestamp,
			long startTimestamp, long onlyItemsChangedAfterTimestamp) throws StorageException {
		// Try-with-resources closes the client after the import, including when an exception
		// leaves the block.
		try (PolarionServiceClient polarionClient = new PolarionServiceClient(connectorId,
				new PolarionServiceClient.Credentials(getUrl(), getUsername(), getPassword()),
				maximumParallelism)) {
			PolarionFieldsImporter fieldsImporter = new PolarionFieldsImporter(
					polarionDocumentLocation.getProjectId(),
					polarionClient);
			// Types are looked up against the global type index, which is shared beyond this step.
			List<PolarionWorkItemType> workItemTypes = fieldsImporter.retrieveIncludedPolarionWorkItemTypes(
					polarionWorkItemTypeIndex, includedWorkItemTypes);
			TwoDimHashMap<String, String, ExternalToolIssueCustomField> customFields =
					fieldsImporter.retrieveCustomFieldDefinitions(includedWorkItemTypes.extractFirstList());
			List<PolarionWorkItemLinkRole> workItemLinkRoles = fieldsImporter
					.retrieveAndStorePolarionWorkItemLinkRoles(polarionWorkItemLinkRoleIndex, false);
			PolarionImportConfiguration configuration = new PolarionImportConfiguration(
					polarionDocumentLocation, polarionClient, workItemTypes,
					new PolarionImportConfiguration.CustomFieldConfiguration(customFields, includedCustomFieldIds),
					workItemLinkRoles,
					includedWorkItemLinkRoles, connectorId, Instant.ofEpochMilli(startTimestamp),
					Pattern.compile(workItemLinkPattern), resolvedCleanupStrategy
			);

			// The importer adds items to this builder, so build is called only after
			// importWorkItems returns.
			IssueTrackerSynchronizerBase.WorkItemUpdateResult.Builder<SpecItem> resultBuilder = resultBuilder();
			PolarionWorkItemImporter importer = new PolarionWorkItemImporter(configuration, getCurrentImportStart(),
					resultBuilder);
			// Uses the later of the two timestamps, e.g. lastScanTimestamp 1000 and
			// onlyItemsChangedAfterTimestamp 5000 give 5000.
			importer.importWorkItems(previousIssueIndex, specItemLatestRevisionCacheIndex,
					Math.max(lastScanTimestamp, onlyItemsChangedAfterTimestamp));
			return resultBuilder.build();
		} catch (PolarionServerException | PolarionSessionException | InterruptedException ex) {
			// The failure is logged, and the fresh builder below yields an empty result, so items
			// already added to resultBuilder are dropped.
			LOGGER.error("Failed to import specification items: " + ex.getMessage(), ex);
			return resultBuilder().build();
		}
	}

	@Override
	protected IssueIndexBase<SpecItem> getWorkItemIndex() {
		return previousIssueIndex;
	}

	@Override
	protected IIssueHistoryIndex<SpecItem> getIssueHistoryIndex() {
		return specItemHistoryIndex;
	}
}
