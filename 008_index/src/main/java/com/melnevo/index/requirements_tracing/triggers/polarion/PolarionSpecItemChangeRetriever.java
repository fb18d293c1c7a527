/*
 * Pulls changed spec items from Polarion for one project location. Each call to
 * retrieveUpdatedItems opens a client with the connector credentials and reads the work item
 * types, custom field definitions and link roles. The fields importer writes the types and link
 * roles into the global indexes. These are bundled with the step parameters into an import
 * configuration, and the work item importer fills a result builder from it. The cleanup strategy
 * is set only in init, so init has to run before retrieveUpdatedItems; otherwise the configuration
 * receives null. Server, session and interruption failures are logged and give an empty result.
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
import com.melnevo.index.issues.IWorkItemChangeRetrieverStrategy;
import com.melnevo.index.issues.WorkItemChangeRetrieverBase;
import com.melnevo.index.issues.cleanup.IWorkItemCleanupStrategy;
import com.melnevo.index.issues.cleanup.NoOpCleanupStrategy;
import com.melnevo.index.issues.cleanup.OnceEveryDayCleanupStrategy;
import com.melnevo.index.requirements_tracing.index.PolarionWorkItemLinkRoleIndex;
import com.melnevo.index.requirements_tracing.index.PolarionWorkItemTypeIndex;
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

/**
 * Implementation of {@link IWorkItemChangeRetriever} for Polarion.
 */
@AnalysisStep(hints = {EAnalysisStepParameter.IGNORE_FOR_ROLLBACK,
		EAnalysisStepParameter.LIMIT_CONCURRENT_EXECUTIONS}, concurrencyLimit = @AnalysisStep.ConcurrencyLimit(maxConcurrency = -1,
		maxConcurrencyProperty = "com.melnevo.polarion.synchronizer_concurrency_limit"))
public class PolarionSpecItemChangeRetriever extends WorkItemChangeRetrieverBase<SpecItem> {

	private static final Logger LOGGER = LogManager.getLogger();

	// Name of the step flag read by initCleanupStrategy: true selects the daily cleanup strategy,
	// false a no-op one.
	public static final String CLEANUP_ENABLED_PARAMETER = "cleanup-enabled";

	/**
	 * Melnevo configurable field setup. Can be used to identify which work item link is used to mark testcases on
	 * specs.
	 * <p>
	 * Default value:
	 * {@code id="polarion_wiki macro name=module-workitem;params=((id=(?<workItemId>[^"|]+))|[^"])+"}
	 */
	public static final String WORK_ITEM_LINK_PATTERN_PARAMETER_NAME = "workItemLinkPattern";

	/**
	 * Field name is the name of matcher group in WORK_ITEM_LINK_PATTERN.
	 */
	public static final String WORK_ITEM_ID_GROUP_NAME = "workItemId";

	/**
	 * Default value for the {@link #WORK_ITEM_LINK_PATTERN_PARAMETER_NAME} Melnevo configurable field.
	 */
	public static final String DEFAULT_WORK_ITEM_LINK_PATTERN =
			"id=\"polarion_wiki macro name=module-workitem;params=((id=(?<" + WORK_ITEM_ID_GROUP_NAME +
					">[^\"|]+))|[^\"])+\"";

	/**
	 * @see PolarionImportConfiguration#MAXIMUM_PARALLELISM
	 */
	@VisibleForTesting
	static final String MAXIMUM_PARALLELISM_PARAMETER = "maximumParallelism";

	// Filled from step parameters; its project id scopes the fields importer, and the whole
	// location is passed into the import configuration.
	@StepParameterObject
	private final PolarionDocumentLocation polarionDocumentLocation = new PolarionDocumentLocation();

	// Only the first elements of these pairs are passed to the custom field lookup; the full pair
	// list is used to resolve work item types.
	@StepParameter("Included work item types")
	private PairList<String, String> includedWorkItemTypes = new PairList<>();

	// Empty by default; handed to the configuration next to all link roles read from the server.
	@StepParameter(value = "Included work item link roles", optional = true)
	private List<String> includedWorkItemLinkRoles = new ArrayList<>();

	/**
	 * Keeps track of when spec items were changed.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE)
	private SpecItemLatestRevisionCacheIndex specItemLatestRevisionCacheIndex;

	// Custom field ids that the import configuration pairs with the retrieved field definitions;
	// empty when not configured.
	@StepParameter(value = "custom-fields", optional = true)
	private List<String> includedCustomFieldIds = new ArrayList<>();

	// Compiled anew on each retrieval and must keep a named group matching
	// WORK_ITEM_ID_GROUP_NAME. A pattern that fails to compile throws PatternSyntaxException,
	// which the catch in retrieveUpdatedItems does not list.
	@StepParameter(value = WORK_ITEM_LINK_PATTERN_PARAMETER_NAME, optional = true)
	private String workItemLinkPattern = DEFAULT_WORK_ITEM_LINK_PATTERN;

	@StepParameter(value = CLEANUP_ENABLED_PARAMETER, optional = true)
	protected boolean cleanupEnabled = false;

	// Used only when cleanupEnabled is true; its own settings come from step parameters.
	@StepParameterObject
	private final OnceEveryDayCleanupStrategy baseCleanupStrategy = new OnceEveryDayCleanupStrategy();

	// Passed straight to the Polarion client constructor.
	@StepParameter(value = MAXIMUM_PARALLELISM_PARAMETER, optional = true)
	private int maximumParallelism = PolarionImportConfiguration.MAXIMUM_PARALLELISM;

	// Null until init runs initCleanupStrategy.
	private IWorkItemCleanupStrategy resolvedCleanupStrategy;

	/**
	 * Tracks available Polarion work item link roles to allow uploading testcases then update work item links.
	 */
	@GlobalIndexAccess(value = EIndexAccessMode.READ_WRITE)
	private PolarionWorkItemLinkRoleIndex polarionWorkItemLinkRoleIndex;

	/**
	 * Tracks available Polarion work item types to allow the user to specify work item type abbreviations
	 */
	@GlobalIndexAccess(value = EIndexAccessMode.READ_WRITE)
	private PolarionWorkItemTypeIndex polarionWorkItemTypeIndex;

	// The same instance is returned to the base class and passed to the importer, so both use one
	// strategy.
	@StepParameterObject
	private final IWorkItemChangeRetrieverStrategy.SpecItems changeRetrieverStrategy = new IWorkItemChangeRetrieverStrategy.SpecItems();

	@Override
	protected IWorkItemChangeRetrieverStrategy<SpecItem> getStrategy() {
		return changeRetrieverStrategy;
	}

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

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected WorkItemUpdateResult<SpecItem> retrieveUpdatedItems(long lastScanTimestamp, long startTimestamp,
                                                                  long onlyItemsChangedAfterTimestamp) throws StorageException {

		// The outer try also covers failures thrown while the client is constructed or closed, not
		// only during import.
		try {
			// Try-with-resources closes the client after the return value is built, on both the
			// normal and the exception path.
			try (PolarionServiceClient polarionClient = new PolarionServiceClient(connectorId,
					new PolarionServiceClient.Credentials(getUrl(), getUsername(), getPassword()), maximumParallelism)) {
				PolarionFieldsImporter fieldsImporter =
						new PolarionFieldsImporter(polarionDocumentLocation.getProjectId(),
								polarionClient);
				// Types are resolved against the global type index, so they depend on what that
				// index holds.
				List<PolarionWorkItemType> workItemTypes =
						fieldsImporter.retrieveIncludedPolarionWorkItemTypes(polarionWorkItemTypeIndex,
								includedWorkItemTypes);
				TwoDimHashMap<String, String, ExternalToolIssueCustomField> customFields =
						fieldsImporter.retrieveCustomFieldDefinitions(includedWorkItemTypes.getFirstList());
				List<PolarionWorkItemLinkRole> workItemLinkRoles =
						fieldsImporter.retrieveAndStorePolarionWorkItemLinkRoles(polarionWorkItemLinkRoleIndex, false);

				// The run start time becomes an Instant here; for example, startTimestamp 1000
				// gives the instant one second after the epoch.
				PolarionImportConfiguration configuration = new PolarionImportConfiguration(polarionDocumentLocation,
						polarionClient,
						workItemTypes,
						new PolarionImportConfiguration.CustomFieldConfiguration(customFields, includedCustomFieldIds),
						workItemLinkRoles,
						includedWorkItemLinkRoles,
						connectorId,
						Instant.ofEpochMilli(startTimestamp),
						Pattern.compile(workItemLinkPattern),
						resolvedCleanupStrategy);

				// The importer writes into this builder, so the result is only read after
				// importWorkItems returns.
				WorkItemUpdateResult.Builder<SpecItem> resultBuilder = resultBuilder();
				PolarionWorkItemImporter importer = new PolarionWorkItemImporter(configuration, getCurrentImportStart(), resultBuilder);
				// The lower change bound is the later of the two timestamps; for example,
				// lastScanTimestamp 1000 and onlyItemsChangedAfterTimestamp 5000 give 5000, so
				// items changed between those times are not requested.
				importer.importWorkItems(changeRetrieverStrategy, specItemLatestRevisionCacheIndex, Math.max(lastScanTimestamp, onlyItemsChangedAfterTimestamp));

				return resultBuilder.build();
			}
		} catch (PolarionServerException | PolarionSessionException | InterruptedException ex) {
			LOGGER.error("Failed to import specification items: " + ex.getMessage(), ex);
			// The result comes from a new resultBuilder() call. The builder the importer filled
			// belongs to the try block and is not used here.
			return resultBuilder().build();
		}
	}
}
