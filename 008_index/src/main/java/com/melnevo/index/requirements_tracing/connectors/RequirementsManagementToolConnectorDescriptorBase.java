/*
 * Turns a requirements management tool connector's configured options into the project indices and
 * analysis triggers it needs. configureIndices creates the Spec Item repository and changes
 * indices, and configureTriggers registers the triggers that read and write them; both derive
 * every index name and trigger partition from getConnectorIdentifier, so the triggers always point
 * at this connector's indices. The commit tree index and the three analysis triggers are added
 * only when enableAnalysis is set, and the reference synchronizer only when an ID pattern is
 * configured. validate checks the ID pattern and the 'verifies' rules, and static helpers let
 * other code query analysis state or append the synchronizers.
 */
package com.melnevo.index.requirements_tracing.connectors;

import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.EConnectorType;
import com.melnevo.core.analysis.configuration.model.ERequirementsManagementTool;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.issue_reference.CodeToSpecItemReferenceMappingSynchronizer;
import com.melnevo.index.issues.IssueTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.SpecItemChangePersister;
import com.melnevo.index.issues.WorkItemChangeRetrieverBase;
import com.melnevo.index.issues.updater.BasicTokenElementIndexUpdater;
import com.melnevo.index.issues.updater.BinaryElementIndexUpdater;
import com.melnevo.index.issues.updater.IssueMetricsUpdater;
import com.melnevo.index.issues.updater.IssueRepositoryUpdater;
import com.melnevo.index.issues.updater.IssueTrackerContentUpdaterBase;
import com.melnevo.index.issues.updater.SpecItemIndexUpdateTrigger;
import com.melnevo.index.issues.updater.TypeSpecificIssueTrackerContentUpdaterBase;
import com.melnevo.index.requirements_tracing.index.SpecItemChangesIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemRepositoryIndex;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.wia.LinkRule;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NonNull;

/**
 * Base class for the descriptor of a requirements management tool connector.
 */
public abstract class RequirementsManagementToolConnectorDescriptorBase
		extends IssueTrackerConnectorDescriptorBase {

	/** ID pattern for linked spec items. */
	public static final String SPEC_ITEM_ID_PATTERN = "Specification item ID pattern";

	/** Option name of the connector identifier. */
	public static final String CONNECTOR_IDENTIFIER_PARAMETER_NAME = "Requirements Connector Identifier";

	/** Default value of the connector identifier. */
	private static final String DEFAULT_CONNECTOR_IDENTIFIER = "requirements1";

	/**
	 * Every index name, trigger partition and "connector-id" parameter built here comes from this
	 * value, so changing it changes all of those names together; it starts as "requirements1" when
	 * the option is not set.
	 */
	@ConfigExposed(name = CONNECTOR_IDENTIFIER_PARAMETER_NAME, description = "A unique identifier used to reference the requirements connector.", required = true)
	protected String connectorIdentifier = DEFAULT_CONNECTOR_IDENTIFIER;

	/** Shown in the UI in the advanced options for the requirements connector. */
	protected static final String SPEC_ITEM_TYPES_TO_ANALYSE_PARAMETER_NAME = "Spec Item types to analyse";

	/**
	 * Used to determine whether the Spec Item analysis should be added or not.
	 */
	private static final String ENABLE_SPEC_ITEM_ANALYSIS = "Enable Spec Item analysis";

	/** Parameter name for {@link #verifiesRelationships}. */
	public static final String VERIFIES_RELATIONSHIP_DEFINITIONS = "Verifies Relationships";

	/**
	 * Spec Item types (or type abbreviations) to analyze.
	 */
	@ConfigExposed(name = SPEC_ITEM_TYPES_TO_ANALYSE_PARAMETER_NAME, description = "Comma separated list of Spec Item types (or type abbreviations) to analyze. If empty, all imported Spec Items will be analyzed.", visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	protected Set<String> itemTypesToAnalyze = new HashSet<>();

	/**
	 * List of 'verifies' relations between different Spec Item types, describing which items can be considered tests for other items. Example: (*) --[tests]->
	 * (*).
	 */
	@ConfigExposed(name = VERIFIES_RELATIONSHIP_DEFINITIONS, description = "List of 'verifies' relations between different Spec Item types. This is helpful if some spec items represent tests. Example: (\\*) --[tests]-> (\\*)", multilineText = true)
	public List<String> verifiesRelationships = List.of();

	/**
	 * The regular expression by which to identify requirements IDs.
	 */
	@ConfigExposed(name = SPEC_ITEM_ID_PATTERN, description = "The regular expression pattern used to recognize requirement IDs.", changeRequiresReAnalysis = true, visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	protected String specItemIdPattern = null;

	/**
	 * If set to true, Melnevo tries to add the checks from profiles to the imported Spec Items.
	 */
	@ConfigExposed(name = ENABLE_SPEC_ITEM_ANALYSIS, description = "Whether Melnevo should analyze the imported Spec Items. The checks to execute have to be configured separately in the selected analysis profile. ", dependentOptions = {
			SPEC_ITEM_TYPES_TO_ANALYSE_PARAMETER_NAME })
	protected boolean enableAnalysis = false;

	/** META_KEY for dummy tsa mode. */
	private static final String META_KEY_DUMMY_TSA_MODE = "dummy-tsa-mode";

	/**
	 * Called by the framework.
	 */
	protected RequirementsManagementToolConnectorDescriptorBase(
			ERequirementsManagementTool requirementsManagementTool) {
		// The connector type is fixed to REQUIREMENTS_MANAGEMENT_TOOL for every subclass; only the
		// concrete tool varies.
		super(requirementsManagementTool, EConnectorType.REQUIREMENTS_MANAGEMENT_TOOL);
	}

	/**
	 * Static method to check if the Spec item analysis is enabled for the given project id.
	 */
	public static boolean isSpecItemAnalysisEnabled(IProjectId projectId, IndexLayer indexLayer)
			throws StorageException {
		// The meta index is opened up front because it supplies the fallback flag read at the end
		// of the return expression.
		MetaIndex metaIndex = indexLayer.openMetaIndex(projectId);
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils
				.getProjectConfiguration(
						projectId,
						indexLayer);
		// The check spans all connectors of the project, not just one instance: any connector
		// whose "Enable Spec Item analysis" option equals "true" ignoring case (e.g. "TRUE") makes
		// this true. Otherwise the "dummy-tsa-mode" meta value decides, and an absent value counts
		// as "false".
		return projectConfiguration.getConnectors()
				.stream()
				.anyMatch(connector -> "true".equalsIgnoreCase(connector.getOptionValue(ENABLE_SPEC_ITEM_ANALYSIS))) ||
				Boolean.parseBoolean(metaIndex.getStringValue(META_KEY_DUMMY_TSA_MODE)
						.orElse("false"));
	}

	/**
	 * Creates necessary indices.
	 */
	@Override
	protected void configureIndices(IIndexCreator indexCreator) {
		// The base class's indices are created first; the two below are added alongside them,
		// named per connector identifier.
		super.configureIndices(indexCreator);
		indexCreator.createProjectIndex(SpecItemRepositoryIndex.class,
				SpecItemRepositoryIndex.getIndexNameForConnector(getConnectorIdentifier()));
		indexCreator.createProjectIndex(SpecItemChangesIndex.class,
				SpecItemChangesIndex.getIndexNameForConnector(getConnectorIdentifier()));
		// The commit tree index exists only with analysis enabled, matching
		// createIssueRepositoryUpdater, the only trigger here that resolves
		// "commit-tree-placeholder" and is itself registered only in that case.
		if (enableAnalysis) {
			indexCreator.createProjectIndex(CommitTreeIndex.class,
					CommitTreeIndex.getIndexNameForRepository(getConnectorIdentifier()));
		}
	}

	/**
	 * Creates necessary triggers.
	 */
	@Override
	protected void configureTriggers(ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		super.configureTriggers(triggerCreator);
		// The persister receives both index names and the analysis flag as the
		// "spec-item-analysis-enabled" parameter, so it is registered in every configuration but
		// still knows whether analysis is on.
		triggerCreator
				.createTrigger(new TriggerBuilder(SpecItemChangePersister.class)
						.resolveIndexNamePlaceholder("single-specitem-changes-placeholder",
								SpecItemChangesIndex.getIndexNameForConnector(getConnectorIdentifier()))
						.resolveIndexNamePlaceholder("spec-item-repository-placeholder",
								SpecItemRepositoryIndex.getIndexNameForConnector(getConnectorIdentifier()))
						.setTriggerParameter("spec-item-analysis-enabled", enableAnalysis),
						getConnectorIdentifier());
		// The index updater and the metrics updater are registered unconditionally, both under the
		// connector identifier as partition.
		triggerCreator.createTrigger(createIssueIndexUpdater(), getConnectorIdentifier());
		appendIssueMetricsSynchronizer(triggerCreator, getConnectorIdentifier());

		// With analysis disabled, none of the repository, token or binary element updaters is
		// registered.
		if (enableAnalysis) {
			configureSpecItemAnalysis(triggerCreator);
		}
		// A null or empty pattern skips the reference synchronizer entirely; any non-empty pattern
		// is registered here once validate has passed.
		if (specItemIdPattern != null && !specItemIdPattern.equals("")) {
			appendRequirementReferencesSynchronizer(triggerCreator, this.specItemIdPattern, getConnectorIdentifier());
		}
	}

	/**
	 * Generates necessary triggers if Spec Item analysis is enabled.
	 */
	private void configureSpecItemAnalysis(ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		// All three analysis triggers share the connector identifier as their partition.
		triggerCreator.createTrigger(createIssueRepositoryUpdater(), getConnectorIdentifier());
		triggerCreator.createTrigger(createBasicTokenElementIndexUpdater(), getConnectorIdentifier());
		triggerCreator.createTrigger(createBinaryElementIndexUpdater(), getConnectorIdentifier());
	}

	/**
	 * Creates a repository updater for Spec Items.
	 */
	private TriggerBuilder createIssueRepositoryUpdater() {
		// Unlike the content updaters, this builder is created without an explicit concurrency
		// setting and reads the changes index together with the commit tree index.
		TriggerBuilder trigger = new TriggerBuilder(IssueRepositoryUpdater.class);
		trigger.resolveIndexNamePlaceholder("single-specitem-changes-placeholder",
				SpecItemChangesIndex.getIndexNameForConnector(getConnectorIdentifier()));
		trigger.resolveIndexNamePlaceholder("commit-tree-placeholder",
				CommitTreeIndex.getIndexNameForRepository(getConnectorIdentifier()));
		// The "connector-id" parameter carries the connector identifier to the trigger.
		trigger.setTriggerParameter("connector-id", getConnectorIdentifier());
		return trigger;
	}

	/**
	 * Creates a basic token element index updater for Spec Items.
	 */
	private TriggerBuilder createBasicTokenElementIndexUpdater() {
		// The token updater and the binary updater differ only in the trigger class passed in.
		return createTypeSpecificIssueTrackerContentUpdaterBase(BasicTokenElementIndexUpdater.class);
	}

	/**
	 * Creates a binary element index updater for spec items.
	 */
	private TriggerBuilder createBinaryElementIndexUpdater() {
		// Built the same way as the token updater, including the same "includedTypes" filter.
		return createTypeSpecificIssueTrackerContentUpdaterBase(BinaryElementIndexUpdater.class);
	}

	/**
	 * Creates a {@link TriggerBuilder} for a {@link TypeSpecificIssueTrackerContentUpdaterBase} class.
	 */
	private TriggerBuilder createTypeSpecificIssueTrackerContentUpdaterBase(
			Class<? extends TypeSpecificIssueTrackerContentUpdaterBase> triggerClass) {
		TriggerBuilder trigger = createIssueTrackerContentUpdaterBase(triggerClass);
		// The configured type set is passed as "includedTypes"; the option's description states
		// that an empty set means all imported Spec Items are analyzed.
		trigger.setTriggerParameter("includedTypes",
				ITriggerParameter.of(itemTypesToAnalyze));
		return trigger;
	}

	/**
	 * Creates the {@link TriggerBuilder} for the {@link SpecItemIndexUpdateTrigger}.
	 */
	private TriggerBuilder createIssueIndexUpdater() {
		// Uses the shared content updater setup with no type filter, unlike the two analysis
		// updaters.
		return createIssueTrackerContentUpdaterBase(SpecItemIndexUpdateTrigger.class);
	}

	/**
	 * Creates a {@link TriggerBuilder} for the issue metrics updater trigger.
	 */
	private static TriggerBuilder createIssueMetricsUpdater() {
		// Built with OUTPUT_ISOLATED concurrency, like the reference synchronizer, whereas the
		// content updaters run PARALLEL.
		return new TriggerBuilder(IssueMetricsUpdater.class, ETriggerConcurrency.OUTPUT_ISOLATED);
	}

	/**
	 * Common setup for all content updaters: PARALLEL concurrency, both Spec Item index
	 * placeholders resolved and the "connector-id" parameter set.
	 */
	private @NonNull TriggerBuilder createIssueTrackerContentUpdaterBase(
			Class<? extends IssueTrackerContentUpdaterBase> issueIndexUpdaterClass) {
		// Runs before the builder is created, ensuring the trigger class carries the
		// MERGE_INPUT_DELTAS scheduling hint.
		ensureSchedulingHintIsPresent(issueIndexUpdaterClass, EAnalysisStepParameter.MERGE_INPUT_DELTAS);
		TriggerBuilder trigger = new TriggerBuilder(issueIndexUpdaterClass,
				ETriggerConcurrency.PARALLEL);
		trigger.resolveIndexNamePlaceholder("spec-item-repository-placeholder",
				SpecItemRepositoryIndex.getIndexNameForConnector(getConnectorIdentifier()));
		trigger.resolveIndexNamePlaceholder("single-specitem-changes-placeholder",
				SpecItemChangesIndex.getIndexNameForConnector(getConnectorIdentifier()));
		trigger.setTriggerParameter("connector-id", getConnectorIdentifier());
		return trigger;
	}

	@Override
	public final String getConnectorIdentifier() {
		return connectorIdentifier;
	}

	/**
	 * Returns the same class as getWorkItemChangeRetrieverClass under a Spec Item specific name.
	 */
	public final Class<? extends WorkItemChangeRetrieverBase<?>> getSpecItemChangeRetrieverClass() {
		return getWorkItemChangeRetrieverClass();
	}

	@Override
	protected void configureAdditionalIssueTrackerParameters(TriggerBuilder issueTrackerTriggerBuilder)
			throws ProjectConfigurationException {
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);
		// Runs after the superclass has configured the builder, so PARALLEL is the concurrency
		// that ends up set.
		issueTrackerTriggerBuilder.configureScheduling(
				config -> config.setConcurrency(ETriggerConcurrency.PARALLEL));
		// The issue tracker trigger is given the same repository and changes index names that the
		// triggers in this class use.
		issueTrackerTriggerBuilder.resolveIndexNamePlaceholder(
				"spec-item-repository-placeholder",
				SpecItemRepositoryIndex.getIndexNameForConnector(getConnectorIdentifier()));
		issueTrackerTriggerBuilder.resolveIndexNamePlaceholder(
				"single-specitem-changes-placeholder",
				SpecItemChangesIndex.getIndexNameForConnector(getConnectorIdentifier()));
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		// Checks that the pattern contains a capturing group; the error names the "Specification
		// item ID pattern" option.
		ConnectorUtils.validateCapturingGroupInRegexPattern(specItemIdPattern, SPEC_ITEM_ID_PATTERN);
		try {
			// An empty rule list parses to an empty list and passes validation.
			List<LinkRule> parsed = LinkRule.parse(verifiesRelationships);
			// Any parsed rule without at least one relation (link role) is rejected, even if the
			// other rules are valid.
			if (!parsed.isEmpty() && parsed.stream().anyMatch(rule -> rule.getRelations().isEmpty())) {
				throw new CheckException("Please ensure that all specified relationships have a non-empty link role (predicate).");
			}
            // The inverses are computed only so that a rule whose inversion throws fails here; the
            // results are discarded.
            parsed.forEach(LinkRule::inverse);
		} catch (CheckException | IllegalArgumentException e) {
			// Both exception kinds are wrapped with the option name, e.g. "Error in 'Verifies
			// Relationships': " followed by the original message, and the cause is kept.
			throw new ConnectorValidationException(
					String.format("Error in '%s': %s", VERIFIES_RELATIONSHIP_DEFINITIONS, e.getMessage()), e);
		}
	}

	/**
	 * Returns the fixed option name, not the identifier value.
	 */
	public String getConnectorIdentifierOptionName() {
		return CONNECTOR_IDENTIFIER_PARAMETER_NAME;
	}

	/**
	 * Appends the requirement references synchronizer to the custom triggers.
	 */
	private static void appendRequirementReferencesSynchronizer(ITriggerCreator triggerCreator,
			String requirementIdPattern, String issueItemPartition)
			throws ProjectConfigurationException {
		// OUTPUT_ISOLATED concurrency; the pattern and the connector id are handed over as trigger
		// parameters.
		TriggerBuilder requirementReferenceMappingSynchronizer = new TriggerBuilder(
				CodeToSpecItemReferenceMappingSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED);
		requirementReferenceMappingSynchronizer.setTriggerParameter(
				"spec-item-id-pattern", requirementIdPattern);
		// The partition argument doubles as the "connector-id" parameter and as the trigger's
		// partition below.
		requirementReferenceMappingSynchronizer.setTriggerParameter(
				"connector-id", issueItemPartition);
		triggerCreator.createTrigger(requirementReferenceMappingSynchronizer, issueItemPartition);
	}

	/**
	 * Appends the issue metrics synchronizer trigger.
	 */
	private static void appendIssueMetricsSynchronizer(ITriggerCreator triggerCreator,
			String issueItemPartition) throws ProjectConfigurationException {
		// Appends the OUTPUT_ISOLATED metrics updater under the given partition.
		triggerCreator.createTrigger(createIssueMetricsUpdater(), issueItemPartition);
	}

	/**
	 * Appends a set of synchronizers to the custom triggers which are essential to the function of requirement attachments.
	 */
	public static void appendRequiredSynchronizer(ITriggerCreator triggerCreator,
			String requirementIdPattern, String issueItemPartition)
			throws ProjectConfigurationException {
		// Adds the reference synchronizer before the metrics updater; unlike configureTriggers,
		// this path does not skip a null or empty pattern.
		appendRequirementReferencesSynchronizer(triggerCreator, requirementIdPattern, issueItemPartition);
		appendIssueMetricsSynchronizer(triggerCreator, issueItemPartition);
	}

	/**
	 * Stores nothing for this connector type.
	 */
	@Override
	protected void storeConfigurationDataInternal(ProjectStorageSystem projectStorageSystem) {
	}
}
