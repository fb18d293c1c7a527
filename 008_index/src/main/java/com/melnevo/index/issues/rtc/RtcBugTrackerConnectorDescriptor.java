/*
 * Declares the configuration of the RTC issue-tracker connector. It holds an item-type list and a
 * field-filter expression, exposed as options, plus a credentials module. On construction it
 * registers as tracker type RTC and calls autoExpose. When the trigger is built,
 * configureAdditionalIssueTrackerParameters copies the two options into trigger parameters under
 * the names defined in RtcWorkItemChangeRetrieverBase. RtcIssueChangeRetriever, the retriever
 * class this descriptor returns, declares step parameters with those same names.
 */
package com.melnevo.index.issues.rtc;

import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.EIssueTracker;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.connectors.ExposeConnectorModule;
import com.melnevo.core.analysis.configuration.model.connectors.authentication.CredentialsConnectorModule;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.WorkItemChangeRetrieverBase;

import java.util.Collections;
import java.util.List;

@ConnectorDescriptor
public class RtcBugTrackerConnectorDescriptor extends BugTrackerConnectorDescriptorBase {

	private static final String ITEM_TYPES_PARAMETER_NAME = "Item types";
	private static final String ITEM_TYPES_PARAMETER_DESCRIPTION = "The types of work items to retrieve. "
			+ "Leave empty for all item types.";

	@ConfigExposed(name = ITEM_TYPES_PARAMETER_NAME, description = ITEM_TYPES_PARAMETER_DESCRIPTION, visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	private List<String> itemTypes = Collections.emptyList();

	@ConfigExposed(name = "Field filter expression", visibility = ConfigExposed.EConfigVisibility.EXPERT, description = "A pattern to filter work items based on their fields. This is sent to the Reportable REST API and will be concatenated with a logical AND to any existing filters.")
	protected String additionalFieldFilter = null;

	@ExposeConnectorModule
	protected final CredentialsConnectorModule credentialsModule = new CredentialsConnectorModule(
			RtcConnectorUtils::validateAccountDetails,
			true
	);

	public RtcBugTrackerConnectorDescriptor() {
		super(EIssueTracker.RTC);
		autoExpose();
	}

	@Override
	public String getAccountIdentifier() {
		return credentialsModule.getCredentialsName();
	}

	@Override
	protected Class<? extends WorkItemChangeRetrieverBase<?>> getWorkItemChangeRetrieverClass() {
		return RtcIssueChangeRetriever.class;
	}

	@Override
	protected void configureAdditionalIssueTrackerParameters(TriggerBuilder issueTrackerTriggerBuilder)
			throws ProjectConfigurationException {
		// The base parameters are set first, then the two RTC-specific ones.
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);
		issueTrackerTriggerBuilder.setTriggerParameter(RtcWorkItemChangeRetrieverBase.FIELD_FILTER_PARAMETER,
				additionalFieldFilter);
		// The item-type list is wrapped with ITriggerParameter.of, while the filter string is
		// passed directly.
		issueTrackerTriggerBuilder.setTriggerParameter(RtcWorkItemChangeRetrieverBase.ITEM_TYPE_PARAMETER_NAME,
				ITriggerParameter.of(
						itemTypes));
	}
}
