/*
 * Sets up a Codebeamer requirements connector. Configured fields are checked in validate and
 * handed to the synchronizer trigger as named parameters in
 * configureAdditionalIssueTrackerParameters. The retryPolicy settings feed both Retrofit clients
 * built here: the one behind the link role resolver and the one used to test account details.
 * configureIndices creates a work item cleanup index named from the connector identifier, and the
 * trigger's "work-item-cleanup-index" is renamed to that same name so the synchronizer and the
 * created index agree.
 */
package com.melnevo.index.requirements_tracing.connectors.codebeamer;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.ERequirementsManagementTool;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.rest.HttpRequestRetryStepParameters;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.issues.IExternalToolLinkRoleResolver;
import com.melnevo.index.issues.IExternalToolLinkRoleResolverProvider;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
import com.melnevo.index.issues.cleanup.WorkItemCleanupIndex;
import com.melnevo.index.issues.codebeamer.client.ICodebeamerClient;
import com.melnevo.index.requirements_tracing.connectors.RequirementsManagementToolConnectorDescriptorBase;
import com.melnevo.index.requirements_tracing.tools.codebeamer.CodebeamerLinkResolver;
import com.melnevo.index.requirements_tracing.triggers.codebeamer.CodebeamerSpecItemSynchronizer;

import java.io.IOException;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Descriptor for connectors to Codebeamer.
 */
@ConnectorDescriptor
public class CodebeamerRequirementsManagementToolConnectorDescriptor
		extends RequirementsManagementToolConnectorDescriptorBase
		implements IExternalToolLinkRoleResolverProvider {

	/**
	 * Passed as the interaction logger to every Retrofit client this descriptor builds.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The id of the {@link #projectNames} parameter */
	public static final String CODEBEAMER_PROJECT_NAMES_PARAMETER_NAME = "Project Names";

	/** The names of the projects to fetch items from. */
	@ConfigExposed(name = CODEBEAMER_PROJECT_NAMES_PARAMETER_NAME, description = "Comma separated list of the names of projects to import items from.")
	protected Set<String> projectNames = new HashSet<>();

	/** The id of the {@link #trackerNames} parameter */
	public static final String CODEBEAMER_TRACKER_NAMES_PARAMETER_NAME = "Tracker Names";

	/** The names of the trackers to fetch items from. */
	@ConfigExposed(name = CODEBEAMER_TRACKER_NAMES_PARAMETER_NAME, description = "Comma separated list of the names of trackers to import items from.")
	protected Set<String> trackerNames = new HashSet<>();

	/** The name of the tracker to item type mapping name */
	public static final String CODEBEAMER_TRACKER_TO_TYPE_MAPPING = "Tracker to Types Mapping";

	/** Mapping for tracker to item types. Overrides the type of items retrieved from the tracker. */
	@ConfigExposed(name = CODEBEAMER_TRACKER_TO_TYPE_MAPPING, visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "Defines an mapping from the tracker name to a certain type, e.g. 'MyBugTracker -> Bug, MyTaskTracker -> Task'. This overrides the type of items retrieved from the tracker.")
	private PairList<String, String> trackerNameToTypeMapping = new PairList<>();

	/** The id of the {@link #includedTrackerTypes} parameter. */
	public static final String CODEBEAMER_INCLUDED_TRACKER_TYPES_PARAMETER_NAME = "Tracker Types";

	/** The types of trackers to retrieve items from. */
	@ConfigExposed(name = CODEBEAMER_INCLUDED_TRACKER_TYPES_PARAMETER_NAME, visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "The types of trackers to retrieve items from. Leave empty for all tracker types. Specify type abbreviations after the arrow symbol.")
	private PairList<String, String> includedTrackerTypes = getDefaultIncludedTrackerItemTypes();

	/** The id of the {@link #includedTrackerItemCategories} parameter. */
	public static final String CODEBEAMER_INCLUDED_TRACKER_ITEM_CATEGORIES_PARAMETER_NAME = "Tracker Item Categories";

	/** The categories of tracker items to retrieve. */
	@ConfigExposed(name = CODEBEAMER_INCLUDED_TRACKER_ITEM_CATEGORIES_PARAMETER_NAME, visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "The categories of tracker items to retrieve. Leave empty for all tracker item categories.")
	private Set<String> includedTrackerItemCategories = new HashSet<>();

	/**
	 * Also used as the label in the validation error message for an unparseable zone.
	 */
	private static final String CODE_BEAMER_SERVER_TIME_ZONE_PARAMETER_NAME = "CodeBeamer Server Time Zone";

	/**
	 * Kept as a raw string. The empty default means unset: validate skips parsing it, and the
	 * trigger receives no "server-time-zone" parameter.
	 */
	@ConfigExposed(name = CODE_BEAMER_SERVER_TIME_ZONE_PARAMETER_NAME, description = "The time zone of the Codebeamer server, e.g. \"Europe/Berlin\" or \"America/New_York\".\nUnfortunately, Codebeamer only uses local date-time values when transmitting work items, which could result in incorrect timestamps within Melnevo.\nIf not set, Melnevo assumes the Codebeamer server uses the same time zone as Melnevo.\n", visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	private String codebeamerTimeZone = "";

	/**
	 * Defaults to the single type "Testcase". Forwarded to the trigger as
	 * "item-types-representing-test-cases".
	 */
	@ConfigExposed(name = "Item types representing test items", visibility = ConfigExposed.EConfigVisibility.EXPERT, description = "Item types (or the abbreviation) that represent test items, which Melnevo should parse and treat as tests.")
	private List<String> itemTypesRepresentingTestCases = List.of("Testcase");

	/**
	 * createRetryPolicy is called each time a client is built, so every client gets a policy from
	 * the current settings.
	 */
	@StepParameterObject
	private final HttpRequestRetryStepParameters retryPolicy = new HttpRequestRetryStepParameters();

	/**
	 * Forwarded to the trigger as a plain boolean under "cleanup-enabled".
	 * changeRequiresReAnalysis is false, so toggling it does not force a re-analysis.
	 */
	@ConfigExposed(name = "Remove deleted items", visibility = ConfigExposed.EConfigVisibility.EXPERT, description = "Whether tracker items deleted in Codebeamer should also be deleted in Melnevo. If enabled, "
			+ "the first poll per day will also check for tracker items deleted in Codebeamer and remove them from Melnevo. "
			+ "In order to detect deleted tracker items, every tracker item has to be fetched from the Codebeamer server. "
			+ "This can be a rather expensive operation, even when no tracker items are deleted. ", changeRequiresReAnalysis = false)
	private boolean cleanupEnabled = true;

	/**
	 * Field initializers run after super returns and before autoExpose, so autoExpose already sees
	 * every default value set above.
	 */
	protected CodebeamerRequirementsManagementToolConnectorDescriptor() {
		super(ERequirementsManagementTool.CODEBEAMER);
		autoExpose();
	}

	/** Builds the default set of item types. */
	private static PairList<String, String> getDefaultIncludedTrackerItemTypes() {
		// Keys are tracker type names and values their abbreviations. For example, "User Story"
		// maps to "US", and "Testcase" maps to "Test Case".
		PairList<String, String> result = new PairList<>();
		result.add("Bug", "Bug");
		result.add("Task", "Task");
		result.add("User Story", "US");
		result.add("Testcase", "Test Case");
		return result;
	}

	/**
	 * The base validation runs first, so its errors are reported before any time zone problem.
	 */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();

		// An empty time zone is allowed and means the server is taken to use Melnevo's own zone,
		// so only a non-empty value is parsed.
		if (!StringUtils.isEmpty(codebeamerTimeZone)) {
			// if a time zone string is set, we check whether ZoneId can parse it without any error
			try {
				// The parsed ZoneId is discarded, because only the exception matters. For example,
				// "Europe/Berlin" passes, while "Berlin" throws and becomes "Unknown CodeBeamer
				// Server Time Zone: Berlin" with the original exception as its cause.
				ZoneId.of(codebeamerTimeZone);
			} catch (DateTimeException e) {
				throw new ConnectorValidationException(
						"Unknown %s: %s".formatted(CODE_BEAMER_SERVER_TIME_ZONE_PARAMETER_NAME, codebeamerTimeZone),
						e);
			}
		}
	}

	@Override
	public IExternalToolLinkRoleResolver getLinkRoleResolver() throws ConnectorValidationException {
		// Runs only the base class validation, not the time zone check above, before resolving the
		// stored external credentials.
		super.validate();
		ExternalCredentials externalCredentials = this.resolveExternalCredentials();

		// The client authenticates with the URI, username and password from the resolved
		// credentials and uses the same logger and retry settings as validateAccountDetails.
		return new CodebeamerLinkResolver(Retrofit.builder(externalCredentials.uri)
				.withBasicNTLMAuthentication(externalCredentials.username, externalCredentials.password)
				.withInteractionLogger(LOGGER)
				.withRetryPolicy(retryPolicy.createRetryPolicy())
				.create(ICodebeamerClient.class));
	}

	@Override
	protected Class<? extends IssueTrackerSynchronizerBase<?>> getIssueTrackerSynchronizerClass() {
		return CodebeamerSpecItemSynchronizer.class;
	}

	/**
	 * Builds a separate client from the given URL and credentials rather than from stored
	 * credentials, so values can be checked before they are saved.
	 */
	protected void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException {
		ICodebeamerClient codebeamerClient = Retrofit.builder(url)
				.withBasicNTLMAuthentication(username, password)
				.withInteractionLogger(LOGGER)
				.withRetryPolicy(retryPolicy.createRetryPolicy())
				.create(ICodebeamerClient.class);

		// The response is not inspected. Only an IOException from the call turns into a
		// ConnectorValidationException, wrapping that IOException.
		try {
			// the first thing we do is retrieve all project names,
			// which also checks the credentials
			codebeamerClient.getProjects().execute();
		} catch (IOException e) {
			throw new ConnectorValidationException(e);
		}
	}

	@Override
	protected void configureIndices(ConnectorDescriptorBase.IIndexCreator indexCreator) {
		super.configureIndices(indexCreator);
		// The index name comes from getConnectorIdentifier, so each connector gets its own cleanup
		// index; the same name is reused for the rename below.
		indexCreator.createProjectIndex(WorkItemCleanupIndex.class,
				WorkItemCleanupIndex.buildIndexName(getConnectorIdentifier()));
	}

	@Override
	protected void configureAdditionalIssueTrackerParameters(TriggerBuilder issueTrackerTriggerBuilder)
			throws ProjectConfigurationException {
		// Base parameters are set first, and the Codebeamer-specific ones are added on top.
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);
		issueTrackerTriggerBuilder.setTriggerParameter(CODEBEAMER_PROJECT_NAMES_PARAMETER_NAME,
				ITriggerParameter.of(projectNames));
		issueTrackerTriggerBuilder.setTriggerParameter(CODEBEAMER_TRACKER_NAMES_PARAMETER_NAME,
				ITriggerParameter.of(trackerNames));
		issueTrackerTriggerBuilder.setTriggerParameter(CODEBEAMER_INCLUDED_TRACKER_ITEM_CATEGORIES_PARAMETER_NAME,
				ITriggerParameter.of(includedTrackerItemCategories));
		// itemTypesToAnalyze is inherited from the base descriptor, not declared here.
		issueTrackerTriggerBuilder.setTriggerParameter("Spec Item types to analyse",
				ITriggerParameter.of(itemTypesToAnalyze));
		issueTrackerTriggerBuilder.setTriggerParameter(CODEBEAMER_INCLUDED_TRACKER_TYPES_PARAMETER_NAME,
				ITriggerParameter.of(includedTrackerTypes));
		issueTrackerTriggerBuilder.setTriggerParameter(CODEBEAMER_TRACKER_TO_TYPE_MAPPING,
				ITriggerParameter.of(trackerNameToTypeMapping));
		issueTrackerTriggerBuilder.setTriggerParameter("item-types-representing-test-cases",
				ITriggerParameter.of(itemTypesRepresentingTestCases));
		// Unlike the collection settings, this value is passed directly rather than wrapped with
		// ITriggerParameter.of.
		issueTrackerTriggerBuilder.setTriggerParameter("cleanup-enabled",
				cleanupEnabled);
		// Only a non-empty zone is sent, so the synchronizer sees the parameter only when a zone
		// was configured.
		if (!StringUtils.isEmpty(codebeamerTimeZone)) {
			issueTrackerTriggerBuilder.setTriggerParameter("server-time-zone",
					codebeamerTimeZone);
		}
		// Points the trigger's generic cleanup index name at the connector-specific index created
		// in configureIndices. If this name and the one used there differ, the synchronizer would
		// not use the created index.
		issueTrackerTriggerBuilder.renameIndex("work-item-cleanup-index",
				WorkItemCleanupIndex.buildIndexName(getConnectorIdentifier()));
	}

}
