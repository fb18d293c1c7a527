/*
 * Describes a Polarion connector for requirements tracing. It holds the project, document space,
 * document regexes, work item type mapping, custom fields, link roles, cleanup switch and link
 * pattern, and forwards them as trigger parameters to the Polarion spec item change retriever. It
 * also creates a per-connector cleanup index. The trigger's index placeholder is resolved to that
 * index's name, which is built the same way from connectorIdentifier. validate adds a check that
 * the link pattern defines the workItemId group. The fetch methods for custom fields, link roles
 * and work item types each run base validation first. Each then opens a short-lived client from
 * the stored credentials, closed by try-with-resources.
 */
package com.melnevo.index.requirements_tracing.connectors.polarion;

import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ERequirementsManagementTool;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.connectors.ExposeConnectorModule;
import com.melnevo.core.analysis.configuration.model.connectors.authentication.CredentialsConnectorModule;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility;
import com.melnevo.index.issues.ICustomFieldsProvidingConnectorDescriptor;
import com.melnevo.index.issues.WorkItemChangeRetrieverBase;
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
import com.melnevo.index.requirements_tracing.triggers.polarion.PolarionSpecItemChangeRetriever;
import com.melnevo.wia.ExternalToolIssueCustomField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * {@link ConnectorDescriptor} implementation for Polarion.
 */
@ConnectorDescriptor
public class PolarionRequirementsManagementToolConnectorDescriptor extends RequirementsManagementToolConnectorDescriptorBase implements ICustomFieldsProvidingConnectorDescriptor {

	/**
	 * The key for the trigger parameter set by this class containing a {@link PairList} with a mapping from the
	 * included Polarion work item type identifiers to their abbreviations.
	 */
	public static final String INCLUDED_WORK_ITEM_TYPES_PARAMETER_NAME = "Included work item types";

	/**
	 * The key for the trigger parameter set by this class containing a {@link List} of included work item link role
	 * identifiers.
	 */
	public static final String INCLUDED_WORK_ITEM_LINK_ROLES_PARAMETER_NAME = "Included work item link roles";

	/**
	 * Trigger parameter key for the list of custom field IDs the user chose to import.
	 */
	public static final String CUSTOM_FIELD_IDS_PARAMETER_NAME = "custom-fields";

	/**
	 * Serves both as the option name below and as a public key other code can refer to.
	 */
	public static final String PROJECT_ID_PARAMETER_NAME = "Project ID";

	private static final String CUSTOM_FIELDS_PARAMETER_NAME = "Custom Fields";

	private static final String WORK_ITEM_LINK_PATTERN_PARAMETER_NAME = "Work item link pattern";

	/**
	 * Has no default and stays null until configured. It is passed to the validator, the fields
	 * importer and the "project-id" trigger parameter.
	 */
	@ConfigExposed(name = PROJECT_ID_PARAMETER_NAME, description = "ID of the Polarion project to read requirements from")
	protected String polarionProjectId;

	/**
	 * Forwarded as "document-location"; the validator combines it with the project ID and the
	 * document regexes.
	 */
	@ConfigExposed(name = "Specification space name", description = "Location (relative to \"modules\" folder of the " +
			"Polarion project) containing the specification.")
	protected String specItemSpaceName = "Requirements";

	/**
	 * Each entry is a regular expression, so characters with regex meaning must be escaped to
	 * match literally. The default has none and so matches that document name as written.
	 */
	@ConfigExposed(name = "Document (module) ID(s)", description = "Regular expressions that identify " +
			"modules/documents containing the work items. This is relative to the document space.", multilineText = true)
	protected List<String> includedDocumentRegexps = Collections.singletonList("System Requirement Specification");

	/**
	 * The first element of each pair is the Polarion type ID and the second its abbreviation. The
	 * validator and the custom field lookup get only the IDs (getFirstList), while the trigger
	 * receives the full pairs.
	 */
	@ConfigExposed(name = INCLUDED_WORK_ITEM_TYPES_PARAMETER_NAME, description = "Work item types to read from " +
			"Polarion documents. The work item types not specified here will be filtered out.", visibility = EConfigVisibility.EXPERT)
	protected PairList<String, String> includedWorkItemTypes = PairList.fromPairs(Pair.createPair("heading", "H"), Pair.createPair("systemrequirement", "SR"));

	/**
	 * Empty by default; forwarded under CUSTOM_FIELD_IDS_PARAMETER_NAME.
	 */
	@ConfigExposed(name = CUSTOM_FIELDS_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, description = "Custom " +
			"field IDs to be imported from Polarion.")
	private List<String> includedCustomFieldIds = new ArrayList<>();

	@ConfigExposed(name = INCLUDED_WORK_ITEM_LINK_ROLES_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, description = "Work item link roles to read from " +
			"Polarion documents. The work item link roles not specified here will be filtered out. The parent role is included by default and is not needed to be listed " +
			"here.")
	private List<String> includedWorkItemLinkRoles = new ArrayList<>();

	/**
	 * Off by default; forwarded as "cleanup-enabled". The cleanup index is still created in
	 * configureIndices whatever this flag is.
	 */
	@ConfigExposed(name = "Remove deleted items", visibility = EConfigVisibility.EXPERT, description =
			"Whether specification items deleted in Polarion should also be deleted in Melnevo. " +
					"If enabled, the first poll per day will also check for specification items deleted in " +
					"Polarion and removes them from Melnevo. In order to detect deleted specification " +
					"items, every specification item id has to be fetched from the Polarion server. This " +
					"can be a rather expensive operation, even when no specification items are deleted. Due " +
					"to backwards compatibility, this is by default disabled.", changeRequiresReAnalysis = false
	)
	private boolean cleanupEnabled = false;

	/**
	 * For a document containing id="polarion_wiki macro
	 * name=module-workitem;params=id=SR-12|external=true", the first alternative captures SR-12 as
	 * workItemId, because the ID stops at the pipe. The rest is consumed character by character up
	 * to the closing quote.
	 */
	@ConfigExposed(name = WORK_ITEM_LINK_PATTERN_PARAMETER_NAME, visibility = EConfigVisibility.EXPERT, description =
			"Pattern to extract work item links from the HTML of a document. This is required, in order to correctly detect items, "
					+ "that are in the 'Recycle Bin' of a document. "
					+ "The Pattern must contain a group called 'workItemId', which matches the id of the referenced work item.", changeRequiresReAnalysis = false
	)
	private String workItemLinkPattern = "id=\"polarion_wiki macro name=module-workitem;params=((id=(?<workItemId>[^\"|]+))|[^\"])+\"";

	/**
	 * The module validates entered credentials through validateAccountDetails and later resolves
	 * the stored account for createPolarionClient.
	 */
	@ExposeConnectorModule
	protected final CredentialsConnectorModule credentialsModule = new CredentialsConnectorModule(this::validateAccountDetails, false);

	/**
	 * Calls {@link #autoExpose()} after the fields have been initialized.
	 */
	protected PolarionRequirementsManagementToolConnectorDescriptor() {
		super(ERequirementsManagementTool.POLARION);
		autoExpose();
	}

	@Override
	protected void configureIndices(ConnectorDescriptorBase.IIndexCreator indexCreator) {
		// Base indices come first. The cleanup index is created under the same name that
		// configureAdditionalIssueTrackerParameters substitutes for the trigger's placeholder.
		super.configureIndices(indexCreator);

		indexCreator.createProjectIndex(WorkItemCleanupIndex.class, getLastCleanupIndexName());
	}

	@Override
	public String getAccountIdentifier() {
		return credentialsModule.getCredentialsName();
	}

	@Override
	protected Class<? extends WorkItemChangeRetrieverBase<?>> getWorkItemChangeRetrieverClass() {
		return PolarionSpecItemChangeRetriever.class;
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		// Runs after base validation and fails if the pattern lacks a named group "workItemId";
		// the option name is supplied alongside.
		ConnectorUtils.validateNamedCapturingGroupInRegexPattern(workItemLinkPattern, "workItemId", WORK_ITEM_LINK_PATTERN_PARAMETER_NAME);
	}

	/**
	 * Creates a Polarion client with the provided credentials and validates the connector configuration with it.
	 */
	private void validateAccountDetails(String url, String username, String password) throws ConnectorValidationException {
		// Unlike createPolarionClient, this uses the raw URL, user and password just entered
		// rather than the stored account. The client is closed even when validation throws.
		try (PolarionServiceClient polarionClient = new PolarionServiceClient(connectorIdentifier,
				new PolarionServiceClient.Credentials(url, username, password), 1)) {
			// Only type IDs reach the validator; the abbreviations play no part in the check.
			PolarionConnectorValidator connectorValidator = new PolarionConnectorValidator(
					new PolarionDocumentLocation(polarionProjectId, specItemSpaceName,
							includedDocumentRegexps), includedWorkItemTypes.getFirstList(), polarionClient);
			connectorValidator.validateConnector();
		} catch (PolarionSessionException e) {
			// Session failures are wrapped so callers see only ConnectorValidationException.
			throw new ConnectorValidationException(e);
		}
	}

	@Override
	protected void configureAdditionalIssueTrackerParameters(TriggerBuilder issueTrackerTriggerBuilder) throws ProjectConfigurationException {
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);

		issueTrackerTriggerBuilder.setTriggerParameter("project-id", polarionProjectId);
		issueTrackerTriggerBuilder.setTriggerParameter("document-location", specItemSpaceName);
		issueTrackerTriggerBuilder.setTriggerParameter("document-ids", ITriggerParameter.of(includedDocumentRegexps));
		issueTrackerTriggerBuilder.setTriggerParameter(INCLUDED_WORK_ITEM_TYPES_PARAMETER_NAME, ITriggerParameter.of(includedWorkItemTypes));
		issueTrackerTriggerBuilder.setTriggerParameter(CUSTOM_FIELD_IDS_PARAMETER_NAME, ITriggerParameter.of(includedCustomFieldIds));
		issueTrackerTriggerBuilder.setTriggerParameter(INCLUDED_WORK_ITEM_LINK_ROLES_PARAMETER_NAME, ITriggerParameter.of(includedWorkItemLinkRoles));
		issueTrackerTriggerBuilder.setTriggerParameter("cleanup-enabled", cleanupEnabled);
		issueTrackerTriggerBuilder.setTriggerParameter("workItemLinkPattern", workItemLinkPattern);
		// Uses the same name as the index made in configureIndices, so the trigger points at this
		// connector's cleanup index.
		issueTrackerTriggerBuilder.resolveIndexNamePlaceholder("work-item-cleanup-index-placeholder", getLastCleanupIndexName());
	}

	private String getLastCleanupIndexName() {
		// The name depends only on connectorIdentifier, so each connector gets its own cleanup
		// index.
		return WorkItemCleanupIndex.buildIndexName(connectorIdentifier);
	}

	@Override
	public List<ExternalToolIssueCustomField> fetchCustomFields() throws ConnectorValidationException {
		// Calls the base validate directly, so the link pattern check added in this class's
		// validate is not run before fetching.
		super.validate();
		try {
			// The inner try closes the client before any exception reaches the outer catch.
			// Failures from opening, closing or fetching are then reported as one
			// ConnectorValidationException.
			try (PolarionServiceClient polarionClient = createPolarionClient()) {
				PolarionFieldsImporter importer = createFieldsImporter(polarionClient);
				// Only custom field definitions for the configured type IDs are requested.
				return importer.retrieveCustomFieldDefinitions(includedWorkItemTypes.getFirstList()).getValues();
			}
		} catch (PolarionSessionException | InterruptedException | PolarionServerException e) {
			throw new ConnectorValidationException("Failed to fetch custom fields.", e);
		}
	}

	private PolarionFieldsImporter createFieldsImporter(PolarionServiceClient polarionClient) {
		return new PolarionFieldsImporter(polarionProjectId, polarionClient);
	}

	private PolarionServiceClient createPolarionClient() throws PolarionSessionException, ConnectorValidationException {
		// Credentials come from the stored account via the context's external account provider.
		// Resolving them can fail with ConnectorValidationException before any connection is made.
		return new PolarionServiceClient(connectorIdentifier,
				new PolarionServiceClient.Credentials(
						credentialsModule.resolveExternalAccount(getContext().getExternalAccountProvider())), 1);
	}

	/**
	 * Fetches the Polarion work item link roles.
	 */
	public List<PolarionWorkItemLinkRole> fetchPolarionWorkItemLinkRoles() throws ConnectorValidationException,
			PolarionSessionException, PolarionServerException, StorageException, InterruptedException {
		super.validate();
		// The global index is opened before the client, so a storage failure is raised without
		// contacting Polarion.
		PolarionWorkItemLinkRoleIndex index =
				getContext().getIndexLayer().openGlobalIndex(PolarionWorkItemLinkRoleIndex.class);
		try (PolarionServiceClient polarionClient = createPolarionClient()) {
			PolarionFieldsImporter importer = createFieldsImporter(polarionClient);
			// The importer stores the retrieved link roles in the global index and also returns
			// them to the caller.
			return importer.retrieveAndStorePolarionWorkItemLinkRoles(index, true);
		}
	}

	/**
	 * Fetches the Polarion work item types.
	 */
	public List<PolarionWorkItemType> fetchPolarionWorkItemTypes() throws ConnectorValidationException,
			PolarionSessionException, PolarionServerException, StorageException, InterruptedException {
		super.validate();
		// Same flow as the link role fetch, but with the work item type index.
		PolarionWorkItemTypeIndex index = getContext().getIndexLayer().openGlobalIndex(PolarionWorkItemTypeIndex.class);
		try (PolarionServiceClient polarionClient = createPolarionClient()) {
			PolarionFieldsImporter importer = createFieldsImporter(polarionClient);
			return importer.retrieveAndStorePolarionWorkItemTypes(index, true);
		}
	}
}
