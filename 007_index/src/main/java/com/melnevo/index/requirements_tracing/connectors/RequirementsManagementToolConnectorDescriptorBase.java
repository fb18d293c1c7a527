/*
 * Provides the base for requirements connectors and builds, per connector identifier, the indices
 * and trigger chain that import, clean, measure and optionally analyse spec items.
 * configureTriggers always registers an index updater, a temporary index cleaner for every
 * analysis state, and a metrics updater. When analysis is enabled it also adds three analysis
 * triggers, and configureIndices creates a commit tree index. A reference mapping synchronizer is
 * added when an ID pattern is set. Most index names are derived from the connector identifier, so
 * several connectors in one project get separate indices. validate checks the ID regex and the
 * verifies relationship rules.
 */
package com.melnevo.index.requirements_tracing.connectors;

import static com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility.ADVANCED;

import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.EConnectorType;
import com.melnevo.core.analysis.configuration.model.ERequirementsManagementTool;
import com.melnevo.core.analysis.configuration.model.option.AccountCredentials;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.trigger.configuration.ESchedulingParameter;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.index.issue_reference.CodeToSpecItemReferenceMappingSynchronizer;
import com.melnevo.index.issues.IssueTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.updater.BasicTokenElementIndexUpdater;
import com.melnevo.index.issues.updater.BinaryElementIndexUpdater;
import com.melnevo.index.issues.updater.IssueIndexUpdateTrigger;
import com.melnevo.index.issues.updater.IssueMetricsUpdater;
import com.melnevo.index.issues.updater.IssueRepositoryUpdater;
import com.melnevo.index.issues.updater.IssueTrackerContentUpdaterBase;
import com.melnevo.index.issues.updater.TempWorkItemIndexCleaner;
import com.melnevo.index.issues.updater.TypeSpecificIssueTrackerContentUpdaterBase;
import com.melnevo.index.requirements_tracing.index.SpecItemChangesIndex;
import com.melnevo.index.requirements_tracing.index.TempWorkItemIndex;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.wia.LinkRule;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for all requirements connectors providing access to specification items of a project.
 */
public abstract class RequirementsManagementToolConnectorDescriptorBase extends IssueTrackerConnectorDescriptorBase {

	/**
	 * Public option names, used both as ConfigExposed names and as the text of validation errors.
	 */
	public static final String SPEC_ITEM_ID_PATTERN = "Specification item ID pattern";

	public static final String CONNECTOR_IDENTIFIER_PARAMETER_NAME = "Requirements Connector identifier";

	/**
	 * Default identifier. It serves as the trigger partition key and as input to per-connector
	 * index names.
	 */
	private static final String DEFAULT_CONNECTOR_IDENTIFIER = "requirements1";
	protected static final String SPEC_ITEM_TYPES_TO_ANALYSE_PARAMETER_NAME = "Spec Item types to analyse";
	private static final String ENABLE_SPEC_ITEM_ANALYSIS = "Enable Spec Item analysis";

	/**
	 * Configuration parameter name for verifies relationships
	 */
	public static final String VERIFIES_RELATIONSHIP_DEFINITIONS = "Verifies Relationships";

	/**
	 * Meta index key read by isSpecItemAnalysisEnabled. Its string value is parsed with
	 * Boolean.parseBoolean.
	 */
	private static final String META_KEY_DUMMY_TSA_MODE = "dummy-tsa-mode";

	/**
	 * Identifier to differentiate between multiple spec item connectors in a single TSA project
	 */
	@ConfigExposed(
			name = CONNECTOR_IDENTIFIER_PARAMETER_NAME,
			description = "A unique identifier used to reference the requirements connector."
	)
	protected String connectorIdentifier = DEFAULT_CONNECTOR_IDENTIFIER;

	/**
	 * Regular expression pattern that identifies the IDs of requirement referenced in commit messages or code
	 * comments. This needs to contain one capturing group capturing the ID.
	 */
	@ConfigExposed(name = SPEC_ITEM_ID_PATTERN,
			description = "The regular expression pattern used to recognize requirement IDs.",
			changeRequiresReAnalysis = true,
			visibility = ADVANCED)
	protected String specItemIdPattern = null;

	/**
	 * Gates both the commit tree index in configureIndices and the three analysis triggers in
	 * configureTriggers. Those two must stay in step, because the repository updater renames its
	 * commit tree placeholder to that index.
	 */
	@ConfigExposed(name = ENABLE_SPEC_ITEM_ANALYSIS,
			description = "Whether Melnevo should analyze the imported Spec Items. The checks to execute have to be configured separately in the selected analysis profile. ",
			dependentOptions = SPEC_ITEM_TYPES_TO_ANALYSE_PARAMETER_NAME)
	protected boolean enableAnalysis = false;

	/**
	 * Passed as the "includedTypes" parameter to the two type-specific content updaters only.
	 */
	@ConfigExposed(name = SPEC_ITEM_TYPES_TO_ANALYSE_PARAMETER_NAME,
			description = "Comma separated list of Spec Item types (or type abbreviations) to analyze. If empty, all " +
					"imported Spec Items will be analyzed.",
			visibility = ADVANCED)
	protected Set<String> itemTypesToAnalyze = new HashSet<>();

	/**
	 * Verifies relationships define that one item is tested by another item, i.e. the verifying item
	 * verifies the requirements satisfaction by the other item. See {@link LinkRule} for details
	 * how to specify such a relationship
	 */
	@ConfigExposed(
			name = VERIFIES_RELATIONSHIP_DEFINITIONS,
			description = "List of 'verifies' relations between different Spec Item types. This is helpful if some spec items represent tests. Example: (\\*) --[tests]-> (\\*)",
			multilineText = true
	)
	public List<String> verifiesRelationships = List.of();

	/**
	 * Both constructors fix the connector type to REQUIREMENTS_MANAGEMENT_TOOL and differ only in
	 * whether credentials are given.
	 */
	protected RequirementsManagementToolConnectorDescriptorBase(ERequirementsManagementTool requirementsManagementTool) {
		super(requirementsManagementTool, EConnectorType.REQUIREMENTS_MANAGEMENT_TOOL);
	}

	protected RequirementsManagementToolConnectorDescriptorBase(ERequirementsManagementTool requirementsManagementTool,
																AccountCredentials credentials) {
		super(requirementsManagementTool, EConnectorType.REQUIREMENTS_MANAGEMENT_TOOL, credentials);
	}

	/**
	 * Returns true if any configured connector has the enable option set to "true" in any letter
	 * case, or else if the meta index dummy flag parses as true. A missing flag counts as "false".
	 * For example, a connector with "TRUE" gives true, while no matching connector and no flag
	 * gives false. The meta index is opened in every case, but its value is read only when no
	 * connector matches.
	 */
	public static boolean isSpecItemAnalysisEnabled(IProjectId projectId, IndexLayer indexLayer) throws StorageException {
		MetaIndex metaIndex = indexLayer.openMetaIndex(projectId);
		ProjectConfiguration projectConfiguration =
				ProjectConfigurationUtils.getProjectConfiguration(projectId, indexLayer);

		return projectConfiguration.getConnectors().stream()
				.anyMatch(connector -> "true".equalsIgnoreCase(connector.getOptionValue(ENABLE_SPEC_ITEM_ANALYSIS))) ||
				Boolean.parseBoolean(metaIndex.getStringValue(META_KEY_DUMMY_TSA_MODE).orElse("false"));
	}


	/**
	 * Calls super first so the base indices exist. The index name comes from the connector
	 * identifier, for example "requirements1", and matches the rename done in
	 * createIssueRepositoryUpdater.
	 */
	@Override
	protected void configureIndices(ConnectorDescriptorBase.IIndexCreator indexCreator) {
		super.configureIndices(indexCreator);
		if (enableAnalysis) {
			indexCreator.createProjectIndex(CommitTreeIndex.class,
					CommitTreeIndex.getIndexNameForRepository(getConnectorIdentifier()));
		}
	}

	/**
	 * The metrics updater is always added under the same identifier as the reference synchronizer
	 * below, which satisfies the pairing that appendRequirementReferencesSynchronizer documents.
	 */
	@Override
	protected void configureTriggers(ConnectorDescriptorBase.ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		super.configureTriggers(triggerCreator);
		triggerCreator.createTrigger(createIssueIndexUpdater(), getConnectorIdentifier());
		createTempWorkItemIndexCleaner(triggerCreator);
		appendIssueMetricsSynchronizer(triggerCreator, getConnectorIdentifier());

		if (enableAnalysis) {
			configureSpecItemAnalysis(triggerCreator);
		}

		// A null or empty pattern means no reference mapping, so no synchronizer is added.
		if (specItemIdPattern != null && !specItemIdPattern.equals("")) {
			appendRequirementReferencesSynchronizer(triggerCreator, specItemIdPattern, getConnectorIdentifier());
		}
	}

	/**
	 * All three analysis triggers are registered under the same connector identifier.
	 */
	private void configureSpecItemAnalysis(ConnectorDescriptorBase.ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		triggerCreator.createTrigger(createIssueRepositoryUpdater(), getConnectorIdentifier());
		triggerCreator.createTrigger(createBasicTokenElementIndexUpdater(), getConnectorIdentifier());
		triggerCreator.createTrigger(createBinaryElementIndexUpdater(), getConnectorIdentifier());
	}

	/**
	 * Registers the cleaner as a post-revision trigger once for each EAnalysisState value. It does
	 * not depend on instance state.
	 */
	private static void createTempWorkItemIndexCleaner(ConnectorDescriptorBase.ITriggerCreator triggerCreator) {
		for (EAnalysisState state : EAnalysisState.values()) {
			triggerCreator.addPostRevisionAnalysisTrigger(state, TempWorkItemIndexCleaner.class);
		}
	}

	/**
	 * Unlike the content updaters, this builder is created without an explicit concurrency value.
	 * It maps two index placeholders to connector-specific names.
	 */
	private TriggerBuilder createIssueRepositoryUpdater() {
		TriggerBuilder trigger = new TriggerBuilder(IssueRepositoryUpdater.class);
		trigger.renameIndex("single-specitemchanges", SpecItemChangesIndex.getIndexNameForRepository(getConnectorIdentifier()));
		trigger.renameIndex("commit-tree", CommitTreeIndex.getIndexNameForRepository(getConnectorIdentifier()));
		trigger.setTriggerParameter("connector-id", getConnectorIdentifier());

		return trigger;
	}

	private TriggerBuilder createBasicTokenElementIndexUpdater() {
		return createTypeSpecificIssueTrackerContentUpdaterBase(BasicTokenElementIndexUpdater.class);
	}

	private TriggerBuilder createBinaryElementIndexUpdater() {
		return createTypeSpecificIssueTrackerContentUpdaterBase(BinaryElementIndexUpdater.class);
	}

	/**
	 * Takes the common content updater configuration and adds the type filter.
	 */
	private TriggerBuilder createTypeSpecificIssueTrackerContentUpdaterBase(Class<? extends TypeSpecificIssueTrackerContentUpdaterBase> triggerClass) {
		TriggerBuilder trigger = createIssueTrackerContentUpdaterBase(triggerClass);
		trigger.setTriggerParameter("includedTypes", ITriggerParameter.of(itemTypesToAnalyze));
		return trigger;
	}


	/**
	 * The history placeholder is mapped to the fixed name "spec-item-history", not to a name
	 * derived from the connector identifier.
	 */
	private TriggerBuilder createIssueIndexUpdater() {
		TriggerBuilder trigger = createIssueTrackerContentUpdaterBase(IssueIndexUpdateTrigger.class);
		trigger.renameIndex("<workItemHistoryIndexNamePlaceholder>", "spec-item-history");
		return trigger;
	}

	/**
	 * The metrics updater runs with OUTPUT_ISOLATED concurrency.
	 */
	private static TriggerBuilder createIssueMetricsUpdater() {
		return new TriggerBuilder(IssueMetricsUpdater.class, ETriggerConcurrency.OUTPUT_ISOLATED);
	}

	/**
	 * Makes sure the class carries the MERGE_INPUT_DELTAS scheduling hint before building. The
	 * builder then runs in PARALLEL and maps three placeholders. For example, with identifier
	 * "requirements1", "temp-spec-items" becomes
	 * TempWorkItemIndex.getIndexNameForRepository("requirements1") and the work item placeholder
	 * becomes "spec-items".
	 */
	private @NonNull TriggerBuilder createIssueTrackerContentUpdaterBase(Class<? extends IssueTrackerContentUpdaterBase> issueIndexUpdaterClass) {
		ensureSchedulingHintIsPresent(issueIndexUpdaterClass, EAnalysisStepParameter.MERGE_INPUT_DELTAS);

		TriggerBuilder trigger = new TriggerBuilder(issueIndexUpdaterClass, ETriggerConcurrency.PARALLEL);
		trigger.renameIndex("temp-spec-items", TempWorkItemIndex.getIndexNameForRepository(getConnectorIdentifier()));
		trigger.renameIndex("single-specitemchanges", SpecItemChangesIndex.getIndexNameForRepository(getConnectorIdentifier()));
		trigger.renameIndex("<workItemIndexNamePlaceholder>", getWorkItemIndexName());
		trigger.setTriggerParameter("connector-id", getConnectorIdentifier());
		return trigger;
	}

	/**
	 * Declared final, so subclasses cannot change the identifier that all per-connector index
	 * names and trigger partitions are built from.
	 */
	@Override
	public final String getConnectorIdentifier() {
		return connectorIdentifier;
	}

	/**
	 * This name replaces the work item index placeholder in every content updater.
	 */
	@Override
	protected String getWorkItemIndexName() {
		return "spec-items";
	}

	/**
	 * Forces PARALLEL concurrency on the issue tracker trigger after the base parameters have been
	 * applied.
	 */
	@Override
	protected void configureAdditionalIssueTrackerParameters(TriggerBuilder issueTrackerTriggerBuilder) throws ProjectConfigurationException {
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);

		issueTrackerTriggerBuilder.setSchedulingParameter(ESchedulingParameter.CONCURRENCY,
				ETriggerConcurrency.PARALLEL);
	}

	/**
	 * Checks the ID pattern's capturing group first, then the relationships. An empty relationship
	 * list parses to no rules and passes.
	 */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		ConnectorUtils.validateCapturingGroupInRegexPattern(specItemIdPattern, SPEC_ITEM_ID_PATTERN);

		try {
			List<LinkRule> parsed = LinkRule.parse(verifiesRelationships);
			// Any rule whose relations list is empty is rejected with a CheckException.
			if (!parsed.isEmpty() && parsed.stream().anyMatch(rule -> rule.getRelations().isEmpty())) {
				throw new CheckException("Please ensure that all specified relationships have a non-empty link role " +
						"(predicate).");
			}

			// this call is necessary for checking that the inverse rule can be generated
			parsed.stream().map(LinkRule::inverse).toList();
		} catch (IllegalArgumentException | CheckException e) {
			// Both parse and inverse failures are wrapped with the option name, for example "Error
			// in 'Verifies Relationships': <cause>".
			throw new ConnectorValidationException(String.format("Error in '%s': %s", VERIFIES_RELATIONSHIP_DEFINITIONS, e.getMessage()), e);
		}
	}

	/**
	 * Returns the constant option name, not the configured identifier value.
	 */
	public String getConnectorIdentifierOptionName() {
		return CONNECTOR_IDENTIFIER_PARAMETER_NAME;
	}

	/**
	 * Appends a synchronizer that maps code to requirements defined by the given pattern and marks them with the given
	 * issue item partition. This requires that synchronizer {@link #appendIssueMetricsSynchronizer} is called for the
	 * same issue item partition.
	 */
	private static void appendRequirementReferencesSynchronizer(ConnectorDescriptorBase.ITriggerCreator triggerCreator,
																String requirementIdPattern, String issueItemPartition) throws ProjectConfigurationException {
		// Runs OUTPUT_ISOLATED and receives the pattern and the partition as
		// "spec-item-id-pattern" and "connector-id".
		TriggerBuilder requirementReferenceMappingSynchronizer = new TriggerBuilder(
				CodeToSpecItemReferenceMappingSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED);
		requirementReferenceMappingSynchronizer.setTriggerParameter(
				"spec-item-id-pattern", requirementIdPattern);
		requirementReferenceMappingSynchronizer.setTriggerParameter(
				"connector-id", issueItemPartition);
		// The partition is also the key under which the trigger is registered.
		triggerCreator.createTrigger(requirementReferenceMappingSynchronizer, issueItemPartition);
	}

	/**
	 * Appends a synchronizer that calculates additional spec item metrics from changes and requirement references
	 * related to the issue item partition to the synchronizers job.
	 */
	private static void appendIssueMetricsSynchronizer(ConnectorDescriptorBase.ITriggerCreator triggerCreator, String issueItemPartition) throws ProjectConfigurationException {
		// Wraps the builder from createIssueMetricsUpdater and registers it under the given
		// partition.
		triggerCreator.createTrigger(createIssueMetricsUpdater(), issueItemPartition);
	}

	/**
	 * Appends a synchronizer that maps code to issues defined by the given pattern and marks them with the given issue
	 * item partition. In addition, it appends a synchronizer that calculates additional issue metrics from changes and
	 * requirement references related to the issue item partition to the synchronizers job.
	 */
	public static void appendRequiredSynchronizer(ConnectorDescriptorBase.ITriggerCreator triggerCreator, String requirementIdPattern,
												  String issueItemPartition) throws ProjectConfigurationException {
		// The reference synchronizer is registered before the metrics synchronizer for the same
		// partition.
		appendRequirementReferencesSynchronizer(triggerCreator, requirementIdPattern, issueItemPartition);
		appendIssueMetricsSynchronizer(triggerCreator, issueItemPartition);
	}

	/**
	 * The requirements connector does not need to store any additional config data.
	 */
	@Override
	protected void storeConfigurationDataInternal(
			ProjectStorageSystem projectStorageSystem) {
	}
}
