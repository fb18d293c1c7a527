/*
 * Configures a connector that imports requirement items from a Codebeamer server and turns its
 * settings into named trigger parameters for the Codebeamer change retriever. The settings cover
 * project and tracker filters, tracker type defaults and mappings, test item types, server time
 * zone, retry policy and deleted-item cleanup. Validation checks the time zone, and the
 * credentials module calls back into an account check that sends a real request to the server. The
 * cleanup index created in configureIndices and the placeholder resolved in the trigger setup both
 * use a name built from the connector identifier, so the retriever writes to the index this
 * descriptor creates.
 */
package com.melnevo.index.requirements_tracing.connectors.codebeamer;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.StepParameterObject;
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
import com.melnevo.core.rest.HttpRequestRetryStepParameters;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.issues.IExternalToolLinkRoleResolver;
import com.melnevo.index.issues.IExternalToolLinkRoleResolverProvider;
import com.melnevo.index.issues.WorkItemChangeRetrieverBase;
import com.melnevo.index.issues.cleanup.WorkItemCleanupIndex;
import com.melnevo.index.issues.codebeamer.client.ICodebeamerClient;
import com.melnevo.index.requirements_tracing.connectors.RequirementsManagementToolConnectorDescriptorBase;
import com.melnevo.index.requirements_tracing.tools.codebeamer.CodebeamerLinkResolver;
import com.melnevo.index.requirements_tracing.triggers.codebeamer.CodebeamerSpecItemChangeRetriever;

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

@ConnectorDescriptor
public class CodebeamerRequirementsManagementToolConnectorDescriptor
		extends RequirementsManagementToolConnectorDescriptorBase implements IExternalToolLinkRoleResolverProvider {
	/**
	 * Passed as the interaction logger to every Codebeamer REST client built in this class.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	public static final String CODEBEAMER_PROJECT_NAMES_PARAMETER_NAME = "Project Names";
	/**
	 * The name constant is also the trigger parameter key, so the exposed option and the
	 * retriever's parameter share one string.
	 */
	@ConfigExposed(name = CODEBEAMER_PROJECT_NAMES_PARAMETER_NAME, description = "Comma separated list of the names of projects to import items from.")
	protected Set<String> projectNames = new HashSet<>();

	public static final String CODEBEAMER_TRACKER_NAMES_PARAMETER_NAME = "Tracker Names";
	@ConfigExposed(name = CODEBEAMER_TRACKER_NAMES_PARAMETER_NAME, description = "Comma separated list of the names of trackers to import items from.")
	protected Set<String> trackerNames = new HashSet<>();

	public static final String CODEBEAMER_TRACKER_TO_TYPE_MAPPING = "Tracker to Types Mapping";
	/**
	 * Each pair maps a tracker name (left) to the type that replaces the item type (right), as in
	 * the example "MyBugTracker -> Bug".
	 */
	@ConfigExposed(name = CODEBEAMER_TRACKER_TO_TYPE_MAPPING, visibility = EConfigVisibility.ADVANCED, description = "Defines a mapping from the tracker name to a certain type, e" +
			".g. 'MyBugTracker -> Bug, MyTaskTracker -> Task'. This overrides the type of items retrieved from the tracker.")
	private PairList<String, String> trackerNameToTypeMapping = new PairList<>();

	public static final String CODEBEAMER_INCLUDED_TRACKER_TYPES_PARAMETER_NAME = "Tracker Types";
	/**
	 * Initialised from a static factory that builds a new list on each call, so instances never
	 * share one mutable default.
	 */
	@ConfigExposed(name = CODEBEAMER_INCLUDED_TRACKER_TYPES_PARAMETER_NAME, visibility = EConfigVisibility.ADVANCED, description = "The types of trackers to retrieve items from. Leave empty for all tracker types. Specify type abbreviations after the arrow symbol.")
	private PairList<String, String> includedTrackerTypes = getDefaultIncludedTrackerItemTypes();

	public static final String CODEBEAMER_INCLUDED_TRACKER_ITEM_CATEGORIES_PARAMETER_NAME = "Tracker Item Categories";
	@ConfigExposed(name = CODEBEAMER_INCLUDED_TRACKER_ITEM_CATEGORIES_PARAMETER_NAME, visibility =
			EConfigVisibility.ADVANCED, description = "The categories of tracker items to retrieve. Leave empty for all tracker item categories.")
	private Set<String> includedTrackerItemCategories = new HashSet<>();

	private static final String CODE_BEAMER_SERVER_TIME_ZONE_PARAMETER_NAME = "CodeBeamer Server Time Zone";
	/**
	 * An empty string means "not set"; validate accepts it and
	 * configureAdditionalIssueTrackerParameters then leaves out the time zone parameter entirely.
	 */
	@ConfigExposed(name = CODE_BEAMER_SERVER_TIME_ZONE_PARAMETER_NAME, description = """
			The time zone of the Codebeamer server, e.g. "Europe/Berlin" or "America/New_York".
			Unfortunately, Codebeamer only uses local date-time values when transmitting work items, which could result in incorrect timestamps within Melnevo.
			If not set, Melnevo assumes the Codebeamer server uses the same time zone as Melnevo.
			""", visibility = EConfigVisibility.ADVANCED)
	private String codebeamerTimeZone = "";

	/** Returns the default included tracker item types to retrieve from tracker. */
	private static PairList<String, String> getDefaultIncludedTrackerItemTypes() {
		// Left values are tracker types and right values their abbreviations, matching the
		// "abbreviations after the arrow" rule of the option; for example "User Story" is paired
		// with "US".
		PairList<String, String> result = new PairList<>();
		result.add("Bug", "Bug");
		result.add("Task", "Task");
		result.add("User Story", "US");
		result.add("Testcase", "Test Case");
		return result;
	}

	/**
	 * Forwarded under the key "item-types-representing-test-cases"; the single default entry is
	 * "Testcase".
	 */
	@ConfigExposed(name = "Item types representing test items", visibility = EConfigVisibility.EXPERT, description = "Item types (or the abbreviation) " +
			"that represent test items, which Melnevo should parse and treat as tests.")
	private List<String> itemTypesRepresentingTestCases = List.of("Testcase");

	/**
	 * Each client built in this class gets its own policy from createRetryPolicy, both for link
	 * resolution and for the account check.
	 */
	@StepParameterObject
	private final HttpRequestRetryStepParameters retryPolicy = new HttpRequestRetryStepParameters();

	/**
	 * Forwarded as the raw boolean "cleanup-enabled"; changeRequiresReAnalysis is false, so
	 * toggling it does not force a re-analysis.
	 */
	@ConfigExposed(name = "Remove deleted items", visibility = EConfigVisibility.EXPERT, description = "Whether tracker items deleted in Codebeamer should also be deleted in Melnevo. " +
			"If enabled, the first poll per day will also check for tracker items deleted in Codebeamer and remove them from Melnevo. " +
			"In order to detect deleted tracker items, every tracker item has to be fetched from the Codebeamer server. " +
			"This can be a rather expensive operation, even when no tracker items are deleted. ",
			changeRequiresReAnalysis = false)
	private boolean cleanupEnabled = true;

	/**
	 * The module receives validateAccountDetails as its check, so entered credentials are tested
	 * against the server they name.
	 */
	@ExposeConnectorModule
	protected final CredentialsConnectorModule credentialsModule = new CredentialsConnectorModule(this::validateAccountDetails,
			false);


	/**
	 * Field initialisers run after super returns and before autoExpose, so every exposed field
	 * already holds its default when it is registered.
	 */
	protected CodebeamerRequirementsManagementToolConnectorDescriptor() {
		super(ERequirementsManagementTool.CODEBEAMER);
		autoExpose();
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// Base-class checks run first, so their failures are reported before any time zone error.
		super.validate();

		// An empty value is accepted and means the server is assumed to share Melnevo's time
		// zone; any other value must be a zone ID that ZoneId.of accepts, such as "Europe/Berlin",
		// or validation fails with the parameter name and the rejected value.
		if (!StringUtils.isEmpty(codebeamerTimeZone)) {
			try {
				ZoneId.of(codebeamerTimeZone);
			} catch (DateTimeException e) {
				throw new ConnectorValidationException(
						"Unknown %s: %s".formatted(CODE_BEAMER_SERVER_TIME_ZONE_PARAMETER_NAME,
								codebeamerTimeZone), e);
			}
		}
	}

	@Override
	public IExternalToolLinkRoleResolver getLinkRoleResolver() throws ConnectorValidationException {
		// Only the base-class checks run here; the time zone check in this class's validate is not
		// part of building the resolver.
		super.validate();
		// The account is looked up through the context's provider; its uri, username and password
		// configure the client below.
		ExternalAccount externalAccount = credentialsModule.resolveExternalAccount(getContext().getExternalAccountProvider());
		// The client is built the same way as in validateAccountDetails: NTLM basic
		// authentication, request logging and a fresh retry policy.
		return new CodebeamerLinkResolver(Retrofit.builder(externalAccount.uri)
				.withBasicNTLMAuthentication(externalAccount.username, externalAccount.password)
				.withInteractionLogger(LOGGER)
				.withRetryPolicy(retryPolicy.createRetryPolicy())
				.create(ICodebeamerClient.class));
	}

	@Override
	protected Class<? extends WorkItemChangeRetrieverBase<?>> getWorkItemChangeRetrieverClass() {
		// Tells the base class which retriever the issue tracker trigger runs for this connector.
		return CodebeamerSpecItemChangeRetriever.class;
	}

	/**
	 * Called by the credentials module with the URL, username and password the user entered,
	 * before they are stored.
	 */
	private void validateAccountDetails(String url, String username, String password) throws ConnectorValidationException {
		ICodebeamerClient codebeamerClient = Retrofit.builder(url)
				.withBasicNTLMAuthentication(username, password)
				.withInteractionLogger(LOGGER)
				.withRetryPolicy(retryPolicy.createRetryPolicy())
				.create(ICodebeamerClient.class);
		try {
			// A round trip to the projects endpoint serves as the connectivity check; an
			// IOException from execute is wrapped as a ConnectorValidationException with the cause
			// kept.
			codebeamerClient.getProjects().execute();
		} catch (IOException e) {
			throw new ConnectorValidationException(e);
		}
	}

	@Override
	protected void configureIndices(ConnectorDescriptorBase.IIndexCreator indexCreator) {
		super.configureIndices(indexCreator);
		// The name built here must match the one resolved for
		// "work-item-cleanup-index-placeholder" in the trigger setup, which uses the same builder
		// call.
		indexCreator.createProjectIndex(WorkItemCleanupIndex.class,
				WorkItemCleanupIndex.buildIndexName(getConnectorIdentifier()));
	}

	@Override
	public String getAccountIdentifier() {
		// The credentials name identifies the account, so two connectors with the same credentials
		// report the same identifier.
		return credentialsModule.getCredentialsName();
	}

	@Override
	protected void configureAdditionalIssueTrackerParameters(TriggerBuilder issueTrackerTriggerBuilder) throws ProjectConfigurationException {
		// The base parameters are written first, and the Codebeamer-specific ones are added on top
		// of them.
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);
		issueTrackerTriggerBuilder.setTriggerParameter(CODEBEAMER_PROJECT_NAMES_PARAMETER_NAME, ITriggerParameter.of(projectNames));
		issueTrackerTriggerBuilder.setTriggerParameter(CODEBEAMER_TRACKER_NAMES_PARAMETER_NAME, ITriggerParameter.of(trackerNames));
		issueTrackerTriggerBuilder.setTriggerParameter(CODEBEAMER_INCLUDED_TRACKER_ITEM_CATEGORIES_PARAMETER_NAME, ITriggerParameter.of(includedTrackerItemCategories));
		issueTrackerTriggerBuilder.setTriggerParameter("Spec Item types to analyse", ITriggerParameter.of(itemTypesToAnalyze));
		issueTrackerTriggerBuilder.setTriggerParameter(CODEBEAMER_INCLUDED_TRACKER_TYPES_PARAMETER_NAME, ITriggerParameter.of(includedTrackerTypes));
		issueTrackerTriggerBuilder.setTriggerParameter(CODEBEAMER_TRACKER_TO_TYPE_MAPPING, ITriggerParameter.of(trackerNameToTypeMapping));
		issueTrackerTriggerBuilder.setTriggerParameter("item-types-representing-test-cases", ITriggerParameter.of(itemTypesRepresentingTestCases));
		// Unlike the collection options above, this value is passed directly rather than wrapped
		// with ITriggerParameter.of.
		issueTrackerTriggerBuilder.setTriggerParameter("cleanup-enabled", cleanupEnabled);
		// With the guard, an unset time zone is absent from the trigger rather than present as an
		// empty string.
		if (!StringUtils.isEmpty(codebeamerTimeZone)) {
			issueTrackerTriggerBuilder.setTriggerParameter("server-time-zone", codebeamerTimeZone);
		}
		issueTrackerTriggerBuilder.resolveIndexNamePlaceholder("work-item-cleanup-index-placeholder",
				WorkItemCleanupIndex.buildIndexName(getConnectorIdentifier()));
	}
}
