/*
 * Describes the RTC requirements-management connector by holding its configurable options and a
 * credentials module, and by naming RtcSpecItemChangeRetriever as the retriever class. When the
 * issue-tracker trigger is built, the base class sets its parameters first, then each RTC option
 * is passed on under a fixed parameter name. validate runs the base checks, then rejects any link
 * role name that ERtcWorkItemLinkRole cannot map. The account identifier comes from the
 * credentials module's name.
 */
package com.melnevo.index.requirements_tracing.connectors.rtc;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ERequirementsManagementTool;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.connectors.ExposeConnectorModule;
import com.melnevo.core.analysis.configuration.model.connectors.authentication.CredentialsConnectorModule;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.index.issues.WorkItemChangeRetrieverBase;
import com.melnevo.index.issues.rtc.RtcConnectorUtils;
import com.melnevo.index.requirements_tracing.connectors.RequirementsManagementToolConnectorDescriptorBase;
import com.melnevo.index.requirements_tracing.tools.rtc.model.ERtcWorkItemLinkRole;
import com.melnevo.index.requirements_tracing.triggers.rtc.RtcSpecItemChangeRetriever;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * {@link ConnectorDescriptor} for the RTC connector.
 */
@ConnectorDescriptor
public class RtcRequirementsManagementToolConnectorDescriptor
		extends RequirementsManagementToolConnectorDescriptorBase {

	private static final String ITEM_TYPES_PARAMETER_NAME = "Item types";
	private static final String ITEM_TYPES_PARAMETER_DESCRIPTION =
			"The types of work items to retrieve. Leave empty for all item types. " +
					"Specify type abbreviations used in the UI after the arrow symbol, e.g. Task -> T";

	/**
	 * Defaults to the single pair Task -> T, so unless changed only that type is requested; the
	 * description says an empty list means all types.
	 */
	@ConfigExposed(
			name = ITEM_TYPES_PARAMETER_NAME,
			description = ITEM_TYPES_PARAMETER_DESCRIPTION,
			visibility = ConfigExposed.EConfigVisibility.ADVANCED
	)
	private PairList<String, String> itemTypes =
			PairList.from("Task", "T");

	/**
	 * Empty by default and passed on unchanged as the "project" trigger parameter.
	 */
	@ConfigExposed(name = "Projects", visibility = ConfigExposed.EConfigVisibility.ADVANCED,
			description = "The projects (or products) in the RTC tracker that specification items " +
					"are extracted from.")
	private List<String> projects = CollectionUtils.emptyList();

	/**
	 * Null by default, meaning no extra filter is added.
	 */
	@ConfigExposed(name = "Field filter expression", visibility = ConfigExposed.EConfigVisibility.EXPERT,
			description = "A pattern to filter work items based on their fields. This is sent to the Reportable REST API" +
					" and will be concatenated with a logical AND to any existing filters.")
	protected String additionalFieldFilter = null;

	/**
	 * The boolean tells whether the key is a display name of a user-defined field (true) or the id
	 * of a standard field (false).
	 */
	@ConfigExposed(name = "Custom Fields", visibility = ConfigExposed.EConfigVisibility.ADVANCED,
			description = "Custom fields to be included. This is a pair list of the field's name or id and a boolean" +
					" indicating whether the field is user defined (true) or a standard field in RTC. For standard fields, " +
					"the id must be specified; for user defined fields, the display name. Example: 'target -> false, Blocked -> true'")
	private PairList<String, Boolean> customFields = new PairList<>();

	/**
	 * Defaults to the readable name of the PARENT role; every entry must map back to a role in
	 * validateLinkTypes, or validation fails.
	 */
	@ConfigExposed(name = "Included work item link roles", visibility = ConfigExposed.EConfigVisibility.EXPERT,
			description = "Links between work items to be included.")
	private List<String> additionalWorkItemLinks = List.of(ERtcWorkItemLinkRole.PARENT.getReadableLinkRole());

	/**
	 * Account details are checked through RtcConnectorUtils::validateAccountDetails, and the
	 * module's credentials name is the account identifier.
	 */
	@ExposeConnectorModule
	protected final CredentialsConnectorModule credentialsModule = new CredentialsConnectorModule(
			RtcConnectorUtils::validateAccountDetails, true);

	public RtcRequirementsManagementToolConnectorDescriptor() {
		super(ERequirementsManagementTool.RTC);
		// Field initializers have already run at this point, so autoExpose sees the default values
		// assigned above.
		autoExpose();
	}

	@Override
	protected Class<? extends WorkItemChangeRetrieverBase<?>> getWorkItemChangeRetrieverClass() {
		return RtcSpecItemChangeRetriever.class;
	}

	@Override
	protected void configureAdditionalIssueTrackerParameters(
			TriggerBuilder issueTrackerTriggerBuilder) throws ProjectConfigurationException {
		// The base parameters are set before the RTC-specific ones.
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);

		issueTrackerTriggerBuilder.setTriggerParameter("project", ITriggerParameter.of(projects));
		issueTrackerTriggerBuilder.setTriggerParameter("item-type", ITriggerParameter.of(itemTypes));
		// Passed as the plain string rather than through ITriggerParameter.of, and it may be null.
		issueTrackerTriggerBuilder.setTriggerParameter("field-filter", additionalFieldFilter);
		issueTrackerTriggerBuilder.setTriggerParameter("custom-field", ITriggerParameter.of(customFields));
		issueTrackerTriggerBuilder.setTriggerParameter("work-item-links",
				ITriggerParameter.of(additionalWorkItemLinks));
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// A base validation failure throws before the link roles are checked.
		super.validate();
		validateLinkTypes();
	}

	@Override
	public String getAccountIdentifier() {
		return credentialsModule.getCredentialsName();
	}

	/**
	 * Throws on the first entry that ERtcWorkItemLinkRole cannot map, naming it in the message; an
	 * empty list passes.
	 */
	private void validateLinkTypes() throws ConnectorValidationException {
		for (String link : additionalWorkItemLinks) {
			if (ERtcWorkItemLinkRole.getTypeForReadableLinkRole(link) == null) {
				throw new ConnectorValidationException(
						link + " is not a valid name for a link between work items in RTC.");
			}
		}
	}
}
