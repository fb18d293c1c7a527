/*
 * Describes the RTC requirements-tracing connector, whose fields carry the user settings named and
 * described by their ConfigExposed annotations. When the issue-tracker trigger is built, the field
 * values are copied into named trigger parameters, and RtcSpecItemSynchronizer is given as the
 * synchronizer class. validate runs the base checks and then rejects any configured link role that
 * ERtcWorkItemLinkRole cannot resolve. Account checks are handed to RtcConnectorUtils.
 */
package com.melnevo.index.requirements_tracing.connectors.rtc;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.ERequirementsManagementTool;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
import com.melnevo.index.issues.rtc.RtcConnectorUtils;
import com.melnevo.index.requirements_tracing.connectors.RequirementsManagementToolConnectorDescriptorBase;
import com.melnevo.index.requirements_tracing.tools.rtc.model.ERtcWorkItemLinkRole;
import com.melnevo.index.requirements_tracing.triggers.rtc.RtcSpecItemSynchronizer;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/** Connector descriptor for the RTC requirements management tool. */
@ConnectorDescriptor
public class RtcRequirementsManagementToolConnectorDescriptor extends RequirementsManagementToolConnectorDescriptorBase {

	private static final String ITEM_TYPES_PARAMETER_NAME = "Item types";
	private static final String ITEM_TYPES_PARAMETER_DESCRIPTION =
			"The types of work items to retrieve. Leave empty for all item types. Specify type abbreviations used in the UI after the arrow symbol, e.g. Task -> T";

	/**
	 * Pairs of item type name and abbreviation, defaulting to the single pair Task -> T; the whole
	 * list becomes the item-type trigger parameter.
	 */
	@ConfigExposed(name = ITEM_TYPES_PARAMETER_NAME,
			description = ITEM_TYPES_PARAMETER_DESCRIPTION, visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	private PairList<String, String> itemTypes = PairList.from("Task", "T");

	/**
	 * Empty by default and passed unchanged as the project trigger parameter.
	 */
	@ConfigExposed(name = "Projects", visibility = ConfigExposed.EConfigVisibility.ADVANCED,
			description = "The projects (or products) in the RTC tracker that specification items are extracted from.")
	private List<String> projects = CollectionUtils.emptyList();

	/**
	 * This is the only setting handed to the trigger builder as a raw string rather than through
	 * ITriggerParameter.of, so an unset filter reaches it as null.
	 */
	@ConfigExposed(name = "Field filter expression", visibility = ConfigExposed.EConfigVisibility.EXPERT,
			description = "A pattern to filter work items based on their fields. " +
					"This is sent to the Reportable REST API and will be concatenated with a logical AND to any existing filters.")
	protected String additionalFieldFilter = null;

	/**
	 * Each pair is a field name or id with a flag for user defined fields; the default is empty,
	 * so no custom fields are requested.
	 */
	@ConfigExposed(name = "Custom Fields", visibility = ConfigExposed.EConfigVisibility.ADVANCED,
			description = "Custom fields to be included. This is a pair list of the field's name or id and a boolean indicating whether "
					+ "the field is user defined (true) or a standard field in RTC. For standard fields, the id must be specified; for "
					+ "user defined fields, the display name. Example: 'target -> false, Blocked -> true'")
	private PairList<String, Boolean> customFields = new PairList<>();

	/**
	 * Holds readable link role names and defaults to the parent role only. List.of makes the
	 * default immutable, and validateLinkTypes checks every entry.
	 */
	@ConfigExposed(name = "Included work item link roles", visibility = ConfigExposed.EConfigVisibility.EXPERT,
			description = "Links between work items to be included.")
	private List<String> additionalWorkItemLinks = List.of(ERtcWorkItemLinkRole.PARENT.getReadableLinkRole());

	public RtcRequirementsManagementToolConnectorDescriptor() {
		super(ERequirementsManagementTool.RTC);
		autoExpose();
	}

	@Override
	protected Class<? extends IssueTrackerSynchronizerBase<?>> getIssueTrackerSynchronizerClass() {
		return RtcSpecItemSynchronizer.class;
	}

	@Override
	protected void configureAdditionalIssueTrackerParameters(TriggerBuilder issueTrackerTriggerBuilder)
			throws ProjectConfigurationException {
		// Base parameters are set first, so the RTC-specific parameters below are added on top of
		// them.
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);
		issueTrackerTriggerBuilder.setTriggerParameter("project", ITriggerParameter.of(projects));
		issueTrackerTriggerBuilder.setTriggerParameter("item-type", ITriggerParameter.of(itemTypes));
		issueTrackerTriggerBuilder.setTriggerParameter("field-filter", additionalFieldFilter);
		issueTrackerTriggerBuilder.setTriggerParameter("custom-field", ITriggerParameter.of(customFields));
		issueTrackerTriggerBuilder
				.setTriggerParameter("work-item-links", ITriggerParameter.of(additionalWorkItemLinks));
	}

	protected boolean shouldStripTrailingSlashFromUrl() {
		return true;
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// If the base checks throw, link role names are never examined.
		super.validate();
		validateLinkTypes();
	}

	private void validateLinkTypes() throws ConnectorValidationException {
		// An empty list passes. Otherwise the first name the enum lookup cannot resolve, for
		// example a misspelled role, aborts validation with a message naming it.
		for (String link : additionalWorkItemLinks) {
			if (ERtcWorkItemLinkRole.getTypeForReadableLinkRole(link) == null) {
				throw new ConnectorValidationException(
						link + " is not a valid name for a link between work items in RTC.");
			}
		}
	}

	protected void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException {
		// Delegates entirely to RtcConnectorUtils; a ConnectorValidationException from it
		// propagates unchanged.
		RtcConnectorUtils.validateAccountDetails(url, username, password);
	}
}
