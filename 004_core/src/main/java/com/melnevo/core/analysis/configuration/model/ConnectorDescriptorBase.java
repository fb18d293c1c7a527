package com.melnevo.core.analysis.configuration.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.index.model.CodeScope;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorModuleBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.core.runtime.impl.analysis.trigger.AnalysisTrigger;
import com.melnevo.core.runtime.impl.rollback.PostRevisionAnalysisTriggerBase;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Subclasses of this class can be used to define connectors to VCS and build servers.
 */
@SuppressWarnings("checkstyle:AbstractClassName")
public abstract class ConnectorDescriptorBase extends ConfigurationBase
		implements Comparable<ConnectorDescriptorBase> {

	/**
	 * Accepts only ASCII letters, digits, underscore and hyphen, with at least one character, and
	 * the whole identifier must match. For example "my-repo_2" passes, while "my repo" or
	 * "repo.git" fail.
	 */
	private static final Pattern CONNECTOR_IDENTIFIER_PATTERN = Pattern.compile("[a-zA-Z0-9_-]+");

	/** The type of the connector. */
	public final EConnectorType connectorType;
	/** {@link IConnectorEnum} implementation that assigns readable names, descriptions, and so on to the descriptor. */
	public final IConnectorEnum<?> connectorEnum;

	/** Cached map from option name to the corresponding option descriptor. */
	@JsonIgnore
	private final Map<String, ConfigOptionDescriptorBase> optionByName = new HashMap<>();
	/**
	 * Stays null until setProjectId is called. Nothing in this class sets it otherwise.
	 */
	private InternalProjectId projectId;

	/**
	 * Non-null once init has run. A second init call is rejected, so the context is set at most
	 * once.
	 */
	private ConfigurationInitializationContext context;
	/**
	 * Set only after both configureIndices and configureTriggers return without throwing.
	 * storeConfigurationData refuses to run while this is false.
	 */
	private boolean configured = false;
	/**
	 * Set only after initInternal returns. If the hook throws, context is already assigned but
	 * this stays false, and init cannot be retried.
	 */
	private boolean initialized = false;

	protected ConnectorDescriptorBase(IConnectorEnum<?> connectorEnum, EConnectorType connectorType) {
		this.connectorType = connectorType;
		this.connectorEnum = connectorEnum;
	}

	/**
	 * Human-readable name to show in the UI.
	 */
	public String getName() {
		return connectorEnum.getReadableName();
	}

	public EConnectorType getConnectorType() {
		return connectorType;
	}

	/**
	 * Returns the human-readable description to be shown in the UI.
	 */
	public String getDescription() {
		return connectorEnum.getDescription();
	}

	/**
	 * Returns the human-readable long description to be shown in the UI.
	 */
	public @Nullable String getLongDescription() {
		return connectorEnum.getLongDescription();
	}

	/**
	 * Returns the url to connector website
	 */
	public String getUrl() {
		return connectorEnum.getWebsiteUrl();
	}

	/**
	 * Returns the path to the connector logo
	 */
	public String getLogoUrl() {
		return connectorEnum.getLogoUrl();
	}

	/**
	 * Whether the connector is still in the beta stage
	 */
	public Boolean isBeta() {
		return connectorEnum.isBeta();
	}

	/**
	 * Keeps the by-name lookup in step with the option list of the superclass. If two options
	 * share a name, the later one replaces the earlier one in this map.
	 */
	@Override
	protected void addOption(ConfigOptionDescriptorBase option) {
		super.addOption(option);
		optionByName.put(option.getName(), option);
	}

	/**
	 * Returns the option descriptor for the option with the given name.
	 */
	public ConfigOptionDescriptorBase getOptionByName(String name) {
		// Returns null for an unknown name.
		return optionByName.get(name);
	}

	/**
	 * The ordering follows the readable name only. Two connectors with equal names compare as 0,
	 * so a sorted set would keep only one of them.
	 */
	@Override
	public int compareTo(ConnectorDescriptorBase other) {
		// sorted alphabetically
		return this.getName().compareTo(other.getName());
	}

	/**
	 * Checks that the given list (typically from a multi-line text box) is not empty and throws a {@link
	 * ProjectConfigurationException} if it is empty.
	 */
	protected void checkNotEmpty(List<String> list, String name) throws ProjectConfigurationException {
		if (list.isEmpty()) {
			throw new ProjectConfigurationException("Error: list " + name + getFormattedErrorLocation()
					+ " may not be empty!");
		}
	}

	/**
	 * Checks that the given string is not empty and throws a {@link ProjectConfigurationException} if it
	 * is empty.
	 */
	protected void checkNotEmpty(String value, String name) throws ProjectConfigurationException {
		// Both null and "" count as empty here.
		if (StringUtils.isEmpty(value)) {
			throw new ProjectConfigurationException("Error: value " + name + getFormattedErrorLocation()
					+ " may not be empty!");
		}
	}

	/**
	 * Checks that the given double is non-negative and throws a {@link ProjectConfigurationException} if it
	 * is not.
	 */
	protected void checkNonNegative(double value, String name) throws ProjectConfigurationException {
		if (value < 0) {
			throw new ProjectConfigurationException("Error: value " + name + getFormattedErrorLocation()
					+ " may not be negative!");
		}
	}

	/**
	 * Returns "" when no location is known, so the check messages read "Error: value x may not be
	 * empty!" without a dangling " in ".
	 */
	private String getFormattedErrorLocation() {
		String errorLocation = getErrorLocation();
		if (StringUtils.isEmpty(errorLocation)) {
			return "";
		}
		return " in " + errorLocation;
	}

	/**
	 * Can be overridden to return a string describing where this object was loaded/configured from to enhance error
	 * messages of the {@code check...()} methods of this class.
	 */
	protected String getErrorLocation() {
		// The default null is handled by getFormattedErrorLocation, which treats it like an empty
		// location.
		return null;
	}

	/**
	 * Validate the configuration of this connector: its identifier, then its connector modules.
	 *
	 * @throws ConnectorValidationException if the validation fails
	 */
	public void validate() throws ConnectorValidationException {
		validateConnectorIdentifier();
		for (ConnectorModuleBase connectorModule : getConnectorModules()) {
			connectorModule.validateModule(getContext());
		}
	}

	/**
	 * The emptiness check runs first so that a missing identifier gets the clearer "must be
	 * present" message, rather than the pattern message.
	 */
	private void validateConnectorIdentifier() throws ConnectorValidationException {
		String connectorIdentifier = getConnectorIdentifier();
		if (StringUtils.isEmpty(connectorIdentifier)) {
			throw new ConnectorValidationException(
					String.format("%s must be present", getConnectorIdentifierOptionName())
			);
		}

		// matches() requires the whole string to fit the pattern. A partial match such as "a b" is
		// rejected.
		if (!CONNECTOR_IDENTIFIER_PATTERN.matcher(connectorIdentifier).matches()) {
			throw new ConnectorValidationException(String.format(
					"%s may not be empty or contain invalid characters. Must match %s",
					getConnectorIdentifierOptionName(), CONNECTOR_IDENTIFIER_PATTERN.pattern()
			));
		}
	}

	/**
	 * Store the configuration data of this connector in the given storage system.
	 */
	public final void storeConfigurationData(ProjectStorageSystem projectStorageSystem)
			throws StorageException, ConnectorValidationException {
		// Storing is only allowed after configureProject has completed. Otherwise the connector's
		// indices and triggers may not exist yet.
		CCSMAssert.isTrue(configured, "Can not store connector configuration of a non-configured connector!");
		storeConfigurationDataInternal(projectStorageSystem);
	}

	/**
	 * Called in {@link #storeConfigurationData(ProjectStorageSystem)}.
	 */
	protected abstract void storeConfigurationDataInternal(ProjectStorageSystem projectStorageSystem)
			throws StorageException, ConnectorValidationException;

	/**
	 * Deletes the configuration data of this connector from the given storage system.
	 */
	public abstract void deleteConfigurationData(ProjectStorageSystem projectStorageSystem, String uri)
			throws StorageException, ConnectorValidationException;

	/**
	 * Returns the unique identifier of this connector.
	 */
	public abstract String getConnectorIdentifier();

	/**
	 * Returns the option name for the connector identifier field, e.g. "Repository".
	 */
	public abstract String getConnectorIdentifierOptionName();

	/**
	 * Returns this connector's {@link InternalProjectId}
	 */
	public InternalProjectId getProjectId() {
		return projectId;
	}

	/**
	 * Sets the {@link InternalProjectId}.
	 */
	public void setProjectId(InternalProjectId projectId) {
		this.projectId = projectId;
	}

	/**
	 * Make sure the given (post revision) class has the given scheduling hint set.
	 */
	protected static void ensureSchedulingHintIsPresent(Class<?> trigger, EAnalysisStepParameter hint) {
		// Looks only at an annotation declared on or inherited by the class. A class without
		// @AnalysisStep fails just like one that lacks the hint.
		AnalysisStep schedulingHints = trigger.getAnnotation(AnalysisStep.class);

		if (schedulingHints == null || Arrays.stream(schedulingHints.hints()).noneMatch(hint::equals)) {
			CCSMAssert.fail("Class \"%s\" should have the \"%s\" scheduling hint set!"
					.formatted(trigger.getName(), hint));
		}
	}

	/** Initializes the project configuration with the given context. */
	public final void init(ConfigurationInitializationContext context) {
		// The null check comes before the already-initialized test, so a null argument never
		// counts as initialization.
		Objects.requireNonNull(context, "context");
		if (this.context != null) {
			throw new IllegalStateException("Already initialized");
		}
		this.context = context;

		// The context is assigned before the hook runs, so initInternal may call getContext.
		initInternal();
		initialized = true;
	}

	@VisibleForTesting
	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Fails fast when a subclass uses the context before init has run.
	 */
	protected final ConfigurationInitializationContext getContext() {
		if (context == null) {
			throw new IllegalStateException("No context provided, init not called!");
		}
		return context;
	}

	/** Hook called during {@link #init(ConfigurationInitializationContext)}. */
	protected void initInternal() {
	}

	/**
	 * Indices are created before triggers, so triggers may rely on them. If either step throws,
	 * configured stays false.
	 */
	@Override
	public final void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Subclasses see only these narrow views of the proxy. They cannot reach the rest of
		// ProjectCreationProxy.
		configureIndices(IIndexCreator.of(proxy));
		configureTriggers(ITriggerCreator.of(proxy));
		for (ConnectorModuleBase connectorModule : getConnectorModules()) {
			connectorModule.configureProject(proxy);
		}
		configured = true;
	}

	/**
	 * Configures indices for this connector. This is called prior to {@link #configureTriggers(ITriggerCreator)}.
	 */
	protected void configureIndices(IIndexCreator indexCreator) {
	}

	/**
	 * Configures triggers for this connector. This is called after {@link #configureIndices(IIndexCreator)}.
	 */
	protected void configureTriggers(ITriggerCreator triggerCreator) throws ProjectConfigurationException {
	}

	public boolean isConfigured() {
		return configured;
	}

	/** Special <code>ProjectCreationProxy</code> giving access only to index creation parts. */
	public sealed interface IIndexCreator permits DelegatingIndexCreator {

		void createProjectIndex(Class<? extends IProjectIndex> indexClass);

		void createProjectIndex(Class<? extends IProjectIndexWithDynamicName> indexClass, String indexName);

		boolean isProjectIndexAlreadyCreated(Class<? extends IProjectIndex> indexClass);

		/**
		 * This is private to the interface, so only ConnectorDescriptorBase code can wrap a proxy
		 * this way.
		 */
		private static IIndexCreator of(ProjectCreationProxy proxy) {
			return new DelegatingIndexCreator(proxy);
		}
	}

	/** Implements delegation to <code>ProjectCreationProxy</code> for index creation. */
	private record DelegatingIndexCreator(ProjectCreationProxy proxy) implements IIndexCreator {

		@Override
		public void createProjectIndex(Class<? extends IProjectIndex> indexClass) {
			proxy.createProjectIndex(indexClass);
		}

		@Override
		public void createProjectIndex(Class<? extends IProjectIndexWithDynamicName> indexClass, String indexName) {
			proxy.createProjectIndex(indexClass, indexName);
		}

		@Override
		public boolean isProjectIndexAlreadyCreated(Class<? extends IProjectIndex> indexClass) {
			return proxy.isProjectIndexAlreadyCreated(indexClass);
		}
	}

	/** Special <code>ProjectCreationProxy</code> giving access only to trigger creation parts. */
	public sealed interface ITriggerCreator permits DelegatingTriggerCreator {

		Set<ELanguage> getConfiguredLanguages();

		String createTrigger(TriggerBuilder triggerBuilder) throws ProjectConfigurationException;

		String createTrigger(TriggerBuilder triggerBuilder, String namePrefix) throws ProjectConfigurationException;

		boolean isTriggerAlreadyCreated(String triggerName);

		void addMetaIndexEntry(Serializable metaIndexEntry) throws ProjectConfigurationException;

		boolean isMetaIndexEntryAlreadyAdded(Serializable metaIndexEntry);

		void addMetaIndexStringValue(String key, String value) throws ProjectConfigurationException;

		void addPostRevisionAnalysisTrigger(
				EAnalysisState analysisState,
				Class<? extends PostRevisionAnalysisTriggerBase> trigger
		);

		void addPostBuildCompletenessAnalysisTrigger(String triggerName);

		ProjectConfiguration getNewProjectConfiguration();

		@Nullable List<AnalysisTrigger> getPreviousTriggers();

		Optional<ConnectorConfiguration> getConnectorFromPreviousConfiguration(String connectorIdentifier);

		/**
		 * Configures external link templates for the given connector.
		 */
		void addMetaIndexExternalLinkTemplates(
				String connectorIdentifier, String mergeRequestLinkTemplate, String commitInMergeRequestLinkTemplate
		) throws ProjectConfigurationException;

		List<CodeScope> getCodeScopes();

		/**
		 * Exposed so tests can build a trigger creator directly from a proxy.
		 */
		@VisibleForTesting
		static ITriggerCreator of(ProjectCreationProxy proxy) {
			return new DelegatingTriggerCreator(proxy);
		}
	}

	/** Implements delegation to <code>ProjectCreationProxy</code> for trigger creation. */
	private record DelegatingTriggerCreator(ProjectCreationProxy proxy) implements ITriggerCreator {

		@Override
		public Set<ELanguage> getConfiguredLanguages() {
			return proxy.getAllConfiguredLanguages();
		}

		@Override
		public String createTrigger(TriggerBuilder triggerBuilder) throws ProjectConfigurationException {
			return proxy.createTrigger(triggerBuilder);
		}

		@Override
		public String createTrigger(TriggerBuilder triggerBuilder,
				String namePrefix) throws ProjectConfigurationException {
			return proxy.createTrigger(triggerBuilder, namePrefix);
		}

		@Override
		public boolean isTriggerAlreadyCreated(String triggerName) {
			return proxy.isTriggerAlreadyCreated(triggerName);
		}

		@Override
		public boolean isMetaIndexEntryAlreadyAdded(Serializable metaIndexEntry) {
			return proxy.isMetaIndexEntryAlreadyAdded(metaIndexEntry);
		}

		@Override
		public void addMetaIndexEntry(Serializable entry) throws ProjectConfigurationException {
			proxy.addMetaIndexEntry(entry);
		}

		@Override
		public void addMetaIndexStringValue(String key, String value) throws ProjectConfigurationException {
			proxy.addMetaIndexStringValue(key, value);
		}

		@Override
		public void addPostRevisionAnalysisTrigger(EAnalysisState analysisState,
				Class<? extends PostRevisionAnalysisTriggerBase> trigger) {
			proxy.addPostRevisionAnalysisTrigger(analysisState, trigger);
		}

		@Override
		public void addPostBuildCompletenessAnalysisTrigger(String triggerName) {
			proxy.addPostBuildCompletenessAnalysisTrigger(triggerName);
		}

		@Override
		public ProjectConfiguration getNewProjectConfiguration() {
			return proxy.getNewProjectConfiguration();
		}

		@Override
		public @Nullable List<AnalysisTrigger> getPreviousTriggers() {
			return proxy.getPreviousTriggers();
		}

		@Override
		public Optional<ConnectorConfiguration> getConnectorFromPreviousConfiguration(String connectorIdentifier) {
			return proxy.getConnectorFromPreviousConfiguration(connectorIdentifier);
		}

		/**
		 * The second parameter is named differently from the interface, but it is passed on in the
		 * same position, after the connector identifier.
		 */
		@Override
		public void addMetaIndexExternalLinkTemplates(String connectorIdentifier, String commitLinkTemplate,
				String commitInMergeRequestLinkTemplate) throws ProjectConfigurationException {
			proxy.addMetaIndexExternalLinkTemplates(connectorIdentifier, commitLinkTemplate, commitInMergeRequestLinkTemplate);
		}

		@Override
		public List<CodeScope> getCodeScopes() {
			return proxy.getCodeScopes();
		}
	}
}
