/*
 * Describes a connector that reads requirements from a Polarion project and carries its settings
 * to the synchronizer. The annotated fields are the connector's options, and both constructors
 * call autoExpose once the base class has been set up. Validation checks the work item link
 * pattern locally and checks the account by opening a short-lived PolarionServiceClient.
 * configureAdditionalIssueTrackerParameters copies every option into trigger parameters for
 * PolarionSynchronizer. It also maps the generic cleanup index to the per-connector name that
 * configureIndices creates. The fetch methods validate first, then open a client inside
 * try-with-resources and delegate to PolarionFieldsImporter.
 */
package com.melnevo.index.requirements_tracing.connectors.polarion;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.ERequirementsManagementTool;
import com.melnevo.core.analysis.configuration.model.option.AccountCredentials;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.index.issues.ICustomFieldsProvidingConnectorDescriptor;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
import com.melnevo.index.issues.cleanup.WorkItemCleanupIndex;
import com.melnevo.index.requirements_tracing.connectors.RequirementsManagementToolConnectorDescriptorBase;
import com.melnevo.index.requirements_tracing.index.PolarionWorkItemLinkRoleIndex;
import com.melnevo.index.requirements_tracing.index.PolarionWorkItemTypeIndex;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionSessionException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.PolarionConnectorValidator;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.PolarionServiceClient;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer.PolarionFieldsImporter;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionDocumentLocation;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemType;
import com.melnevo.index.requirements_tracing.tools.util.WorkItemUtils;
import com.melnevo.index.requirements_tracing.triggers.polarion.PolarionSynchronizer;
import com.melnevo.wia.ExternalToolIssueCustomField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Connector descriptor to configure and connect to Polarion.
 */
@ConnectorDescriptor
public class PolarionRequirementsManagementToolConnectorDescriptor extends RequirementsManagementToolConnectorDescriptorBase implements
		ICustomFieldsProvidingConnectorDescriptor {

	/**
	 * Each public name serves as the option's display name and, in
	 * configureAdditionalIssueTrackerParameters, as its trigger parameter key. Renaming one
	 * changes both.
	 */
	public static final String INCLUDED_WORK_ITEM_TYPES_PARAMETER_NAME = "Included work item types";
	public static final String INCLUDED_WORK_ITEM_LINK_ROLES_PARAMETER_NAME = "Included work item link roles";
	/**
	 * This differs from CUSTOM_FIELDS_PARAMETER_NAME. That one names the exposed option, while
	 * this one is the trigger parameter key that carries includedCustomFieldIds.
	 */
	public static final String CUSTOM_FIELD_IDS_PARAMETER_NAME = "custom-fields";
	public static final String PROJECT_ID_PARAMETER_NAME = "Project ID";

	private static final String CUSTOM_FIELDS_PARAMETER_NAME = "Custom Fields";

	private static final String WORK_ITEM_LINK_PATTERN_PARAMETER_NAME = "Work item link pattern";

	/**
	 * Has no default and stays null until configured. It is passed to the validator, the fields
	 * importer and the "project-id" trigger parameter.
	 */
	@ConfigExposed(name = PROJECT_ID_PARAMETER_NAME, description = "ID of the Polarion project to read requirements from")
	private String polarionProjectId;

	@ConfigExposed(name = "Specification space name", description = "Location (relative to \"modules\" folder of the Polarion project) containing the specification.")
	private String specItemSpaceName = "Requirements";

	/**
	 * Holds one default pattern. The validator receives the list through a
	 * PolarionDocumentLocation, and the trigger receives it as "document-ids".
	 */
	@ConfigExposed(name = "Document (module) ID(s)", description = "Regular expressions that identify modules/documents containing the work items. This is relative to the document space.", multilineText = true)
	private List<String> includedDocumentRegexps = Collections.singletonList("System Requirement Specification");

	/**
	 * Each pair maps a work item type ID to its abbreviation. Validation and custom field lookup
	 * use only the first elements (the IDs), while the trigger receives the whole pair list.
	 */
	@ConfigExposed(name = INCLUDED_WORK_ITEM_TYPES_PARAMETER_NAME, description = "Work item types to read from Polarion documents. The work item types not specified here will be filtered out.", visibility = ConfigExposed.EConfigVisibility.EXPERT)
	private PairList<String, String> includedWorkItemTypes = PairList.fromPairs(Pair.createPair("heading", "H"), Pair.<String, String>createPair("systemrequirement", "SR"));

	@ConfigExposed(name = CUSTOM_FIELDS_PARAMETER_NAME, visibility = ConfigExposed.EConfigVisibility.EXPERT, description = "Custom field IDs to be imported from Polarion.")
	private List<String> includedCustomFieldIds = new ArrayList<>();

	/**
	 * Empty by default. It is forwarded unchanged as a trigger parameter.
	 */
	@ConfigExposed(name = INCLUDED_WORK_ITEM_LINK_ROLES_PARAMETER_NAME, visibility = ConfigExposed.EConfigVisibility.EXPERT, description = "Work item link roles to read from Polarion documents. The work item link roles not specified here will be filtered out. The parent role is included by default and is not needed to be listed here.")
	private List<String> includedWorkItemLinkRoles = new ArrayList<>();

	/**
	 * Sent to the trigger as "cleanup-enabled". Toggling it does not force a re-analysis.
	 */
	@ConfigExposed(name = "Remove deleted items", visibility = ConfigExposed.EConfigVisibility.EXPERT, description = "Whether specification items deleted in Polarion should also be deleted in Melnevo."
			+ " If enabled, the first poll per day will also check for specification items deleted in Polarion and removes them from Melnevo."
			+ " In order to detect deleted specification items, every specification item id has to be fetched from the Polarion server."
			+ " This can be a rather expensive operation, even when no specification items are deleted."
			+ " Due to backwards compatibility, this is by default disabled.", changeRequiresReAnalysis = false)
	private boolean cleanupEnabled = false;

	/**
	 * validate rejects this pattern if it lacks a named group "workItemId".
	 */
	@ConfigExposed(name = WORK_ITEM_LINK_PATTERN_PARAMETER_NAME, visibility = ConfigExposed.EConfigVisibility.EXPERT, description = "Pattern to extract work item links from the HTML of a document. This is required, in order to correctly detect items, that are in the 'Recycle Bin' of a document. The Pattern must contain a group called 'workItemId', which matches the id of the referenced work item.", changeRequiresReAnalysis = false)
	private String workItemLinkPattern = "id=\"polarion_wiki macro name=module-workitem;params=((id=(?<workItemId>[^\"|]+))|[^\"])+\"";

	/**
	 * autoExpose runs after super(...), so the base class is initialised before the annotated
	 * options are registered.
	 */
	public PolarionRequirementsManagementToolConnectorDescriptor() {
		super(ERequirementsManagementTool.POLARION);
		autoExpose();
	}

	/**
	 * Test-only entry point that hands credentials straight to the base class. It still calls
	 * autoExpose, just like the public constructor.
	 */
	@VisibleForTesting
	PolarionRequirementsManagementToolConnectorDescriptor(AccountCredentials credentials) {
		super(ERequirementsManagementTool.POLARION, credentials);
		autoExpose();
	}

	@Override
	protected void configureIndices(ConnectorDescriptorBase.IIndexCreator indexCreator) {
		// Runs the base registrations first, then adds a project index named per connector, so
		// each connector keeps its own cleanup state. The name must match the one used in
		// renameIndex below.
		super.configureIndices(indexCreator);
		indexCreator.createProjectIndex(WorkItemCleanupIndex.class, getLastCleanupIndexName());
	}

	@Override
	protected Class<? extends IssueTrackerSynchronizerBase<?>> getIssueTrackerSynchronizerClass() {
		return PolarionSynchronizer.class;
	}


	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		// Runs after the base checks, so a base failure is reported before any regex problem.
		ConnectorUtils.validateNamedCapturingGroupInRegexPattern(workItemLinkPattern, "workItemId", WORK_ITEM_LINK_PATTERN_PARAMETER_NAME);
	}

	/**
	 * Checks the supplied url, username and password instead of the resolved credentials.
	 * try-with-resources closes the client even when validation throws.
	 */
	protected void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException {
		try (PolarionServiceClient polarionClient = new PolarionServiceClient(connectorIdentifier,
				new PolarionServiceClient.Credentials(url, username, password), 1)) {

			PolarionConnectorValidator connectorValidator =
					new PolarionConnectorValidator(
							new PolarionDocumentLocation(polarionProjectId, specItemSpaceName, includedDocumentRegexps),
							includedWorkItemTypes.getFirstList(),
							polarionClient);
			// Uses the configured project, space, document patterns and type IDs, so the account
			// check also tests this specific configuration.
			connectorValidator.validateConnector();

		} catch (PolarionSessionException e) {
			// Only session failures are converted here. Anything validateConnector throws itself
			// propagates unchanged.
			throw new ConnectorValidationException(e);
		}
	}

	@Override
	protected void configureAdditionalIssueTrackerParameters(TriggerBuilder issueTrackerTriggerBuilder) throws ProjectConfigurationException {
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);
		// Some keys are literals and others are the public constants. The receiving side must use
		// exactly these strings.
		issueTrackerTriggerBuilder.setTriggerParameter("project-id", polarionProjectId);
		issueTrackerTriggerBuilder.setTriggerParameter("document-location", specItemSpaceName);
		issueTrackerTriggerBuilder.setTriggerParameter("document-ids", ITriggerParameter.of(includedDocumentRegexps));
		issueTrackerTriggerBuilder.setTriggerParameter(INCLUDED_WORK_ITEM_TYPES_PARAMETER_NAME, ITriggerParameter.of(includedWorkItemTypes));
		issueTrackerTriggerBuilder.setTriggerParameter(CUSTOM_FIELD_IDS_PARAMETER_NAME, ITriggerParameter.of(includedCustomFieldIds));
		issueTrackerTriggerBuilder.setTriggerParameter(INCLUDED_WORK_ITEM_LINK_ROLES_PARAMETER_NAME, ITriggerParameter.of(includedWorkItemLinkRoles));
		issueTrackerTriggerBuilder.setTriggerParameter("cleanup-enabled", cleanupEnabled);
		issueTrackerTriggerBuilder.setTriggerParameter("workItemLinkPattern", workItemLinkPattern);

		// Redirects the generic "work-item-cleanup-index" to this connector's own index, which is
		// the one created in configureIndices.
		issueTrackerTriggerBuilder.renameIndex("work-item-cleanup-index", getLastCleanupIndexName());
	}

	/**
	 * Derived only from connectorIdentifier, so configureIndices and the trigger setup always
	 * agree on the name.
	 */
	private String getLastCleanupIndexName() {
		return WorkItemCleanupIndex.buildIndexName(connectorIdentifier);
	}

	@Override
	public List<ExternalToolIssueCustomField> fetchCustomFields()
			throws ConnectorValidationException {
		// Calls super.validate rather than this.validate, so the link-pattern check is skipped
		// before fetching fields.
		super.validate();

		try (PolarionServiceClient polarionClient = createPolarionClient()) {
			PolarionFieldsImporter importer = createFieldsImporter(polarionClient);
			// Passes only the type IDs. It returns the values of the importer's result, and the
			// client is closed on return.
			return importer.retrieveCustomFieldDefinitions(includedWorkItemTypes.extractFirstList()).getValues();
		} catch (PolarionSessionException | InterruptedException | PolarionServerException e) {
			// Session, server and interruption failures are all reported as one validation error,
			// with the cause attached.
			throw new ConnectorValidationException("Failed to fetch custom fields.", e);
		}
	}

	private PolarionFieldsImporter createFieldsImporter(PolarionServiceClient polarionClient) {
		return new PolarionFieldsImporter(polarionProjectId,
				polarionClient);
	}

	/**
	 * @return a {@link PolarionServiceClient} instance that connects to the Polarion server.
	 */
	private PolarionServiceClient createPolarionClient() throws PolarionSessionException, ConnectorValidationException {
		// Unlike validateAccountDetails, this resolves the stored credentials. That step can
		// itself fail with ConnectorValidationException.
		ExternalCredentials credentials = resolveExternalCredentials();
		return new PolarionServiceClient(connectorIdentifier,
				new PolarionServiceClient.Credentials(credentials), 1);
	}

	/**
	 * Fetches all {@link PolarionWorkItemLinkRole} from the polarion server.
	 *
	 */
	public List<PolarionWorkItemLinkRole> fetchPolarionWorkItemLinkRoles() throws ConnectorValidationException, PolarionSessionException, PolarionServerException, StorageException, InterruptedException {
		// Also uses only the base validation. The global index is opened before the client, so a
		// storage failure occurs before any connection is made.
		super.validate();
		PolarionWorkItemLinkRoleIndex index = (PolarionWorkItemLinkRoleIndex) getContext().getIndexLayer().openGlobalIndex(PolarionWorkItemLinkRoleIndex.class);
		try (PolarionServiceClient polarionClient = createPolarionClient()) {
			PolarionFieldsImporter importer = createFieldsImporter(polarionClient);
			// The importer both returns the roles and writes them into the global index. Callers
			// see the same list that was stored.
			return importer.retrieveAndStorePolarionWorkItemLinkRoles(index, true);
		}
	}

	/**
	 * Fetches all {@link PolarionWorkItemType} from the polarion server.
	 *
	 */
	public List<PolarionWorkItemType> fetchPolarionWorkItemTypes() throws ConnectorValidationException, PolarionSessionException, PolarionServerException, StorageException, InterruptedException {
		super.validate();
		// Same sequence as the link-role fetch: base validation, open the global type index, then
		// connect.
		PolarionWorkItemTypeIndex index = (PolarionWorkItemTypeIndex) getContext().getIndexLayer().openGlobalIndex(PolarionWorkItemTypeIndex.class);
		try (PolarionServiceClient polarionClient = createPolarionClient()) {
			PolarionFieldsImporter importer = createFieldsImporter(polarionClient);
			// The retrieved types are stored in the global index and also returned. The client is
			// closed when this returns or throws.
			return importer.retrieveAndStorePolarionWorkItemTypes(index, true);
		}
	}

	@VisibleForTesting
	public String getPolarionProjectId() {
		return polarionProjectId;
	}

	@VisibleForTesting
	void setPolarionProjectId(String polarionProjectId) {
		this.polarionProjectId = polarionProjectId;
	}

	@VisibleForTesting
	void setSpecItemSpaceName(String specItemSpaceName) {
		this.specItemSpaceName = specItemSpaceName;
	}

	@VisibleForTesting
	void setIncludedDocumentRegex(List<String> includedDocuments) {
		this.includedDocumentRegexps = includedDocuments;
	}

	@VisibleForTesting
	void setIncludedWorkItemTypes(List<String> includedWorkItemTypes) {
		// Builds one abbreviation per ID through WorkItemUtils, keeping the input order. For
		// ["heading"], the result is a single pair of "heading" with its generated abbreviation.
		List<String> abbreviations = includedWorkItemTypes.stream()
				.map(WorkItemUtils::generateWorkItemNameAbbreviation).collect(Collectors.toList());
		// zip pairs the lists by position. Because both lists come from the same stream, they
		// always have equal length.
		this.includedWorkItemTypes = PairList.zip(includedWorkItemTypes, abbreviations);

	}

}
