/*
 * Describes the RTC issue-tracker connector. It registers under the RTC tracker type, exposes an
 * item-type list and a field filter expression to configuration, and names RtcIssueSynchronizer as
 * the step that runs it. When a trigger is built, both settings are added as the "field-filter"
 * and "item-type" trigger parameters, and the synchronizer's item-type set is bound to the latter.
 * Credential checks are delegated to RtcConnectorUtils, which tries a login.
 */
package com.melnevo.index.issues.rtc;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.EIssueTracker;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;

import java.util.Collections;
import java.util.List;

/** Connector descriptor for RTC. */
@ConnectorDescriptor
public class RtcBugTrackerConnectorDescriptor extends BugTrackerConnectorDescriptorBase {

	private static final String ITEM_TYPES_PARAMETER_NAME = "Item types";
	private static final String ITEM_TYPES_PARAMETER_DESCRIPTION = "The types of work items to retrieve. Leave empty " +
			"for all item types.";

	@ConfigExposed(description = ITEM_TYPES_PARAMETER_DESCRIPTION, name = ITEM_TYPES_PARAMETER_NAME, visibility =
			ConfigExposed.EConfigVisibility.ADVANCED)
	private List<String> itemTypes = Collections.emptyList();

	@ConfigExposed(name = "Field filter expression", visibility = ConfigExposed.EConfigVisibility.EXPERT, description
			= "A pattern to filter work items based on their fields. This is sent to the Reportable REST API and will " +
			"be concatenated with a logical AND to any existing filters.")
	protected String additionalFieldFilter = null;

	public RtcBugTrackerConnectorDescriptor() {
		super(EIssueTracker.RTC);
		// Runs after super(...) has returned, by which point the field initializers have already
		// set the defaults above.
		autoExpose();
	}

	@Override
	protected Class<? extends IssueTrackerSynchronizerBase<?>> getIssueTrackerSynchronizerClass() {
		return RtcIssueSynchronizer.class;
	}

	@Override
	protected void configureAdditionalIssueTrackerParameters(TriggerBuilder issueTrackerTriggerBuilder)
			throws ProjectConfigurationException {
		// The base parameters are set first, and the two RTC-specific ones are added after them.
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);
		issueTrackerTriggerBuilder.setTriggerParameter("field-filter", additionalFieldFilter);
		// The parameter name must match the "item-type" step parameter that RtcIssueSynchronizer
		// binds its itemTypes set to.
		issueTrackerTriggerBuilder.setTriggerParameter("item-type", ITriggerParameter.of(itemTypes));
	}

	protected boolean shouldStripTrailingSlashFromUrl() {
		return true;
	}

	public void validateAccountDetails(String url, String username, String password) throws ConnectorValidationException {
		// A rejected login reaches the caller as a ConnectorValidationException whose message
		// starts with "Invalid credentials: ".
		RtcConnectorUtils.validateAccountDetails(url, username, password);
	}
}
