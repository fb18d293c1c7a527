/*
 * Abstract base for connector descriptors: it serves display metadata from the connector enum,
 * keeps a by-name lookup of its config options, validates the connector identifier and modules,
 * and drives project setup. The lifecycle runs in a fixed order. init stores the context once and
 * runs initInternal. configureProjectInternal creates indices and then triggers through two narrow
 * creator interfaces that wrap the ProjectCreationProxy, and marks the connector configured.
 * storeConfigurationData refuses to run before that. Descriptors sort by readable name.
 */
package com.melnevo.core.analysis.configuration.model.connectors;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.configuration.index.model.CodeScope;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ConfigurationBase;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.EConnectorType;
import com.melnevo.core.analysis.configuration.model.IConnectorEnum;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.core.runtime.impl.analysis.trigger.AnalysisTrigger;
import com.melnevo.core.runtime.impl.rollback.PostRevisionAnalysisTriggerBase;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

public abstract class ConnectorDescriptorBase extends ConfigurationBase implements Comparable<ConnectorDescriptorBase> {
	/**
	 * The whole identifier must be one or more letters, digits, underscores or hyphens, because it
	 * is checked with matches(). For example, "my-repo_1" passes, while "my repo" and "repo.main"
	 * fail.
	 */
	private static final Pattern CONNECTOR_IDENTIFIER_PATTERN = Pattern.compile("[a-zA-Z0-9_-]+");

	public final EConnectorType connectorType;

	public final IConnectorEnum<?> connectorEnum;

	/**
	 * Kept out of JSON serialization. Keyed by option name, so a second option with the same name
	 * replaces the earlier entry in this map.
	 */
	@JsonIgnore
	private final Map<String, ConfigOptionDescriptorBase> optionByName = new HashMap<>();

	/**
	 * Stays null until setProjectId is called.
	 */
	private InternalProjectId projectId;

	/**
	 * Non-null once init has run, and this is what stops a second init call.
	 */
	private ConfigurationInitializationContext context;

	/**
	 * Becomes true only when both configureIndices and configureTriggers return without an
	 * exception.
	 */
	private boolean configured = false;

	/**
	 * Set only after initInternal returns. If initInternal throws, context is already stored but
	 * this stays false, and any later init call fails with "Already initialized".
	 */
	private boolean initialized = false;

	protected ConnectorDescriptorBase(IConnectorEnum<?> connectorEnum, EConnectorType connectorType) {
		this.connectorType = connectorType;
		this.connectorEnum = connectorEnum;
	}

	public String getName() {
		return connectorEnum.getReadableName();
	}

	public EConnectorType getConnectorType() {
		return connectorType;
	}

	public String getDescription() {
		return connectorEnum.getDescription();
	}

	public @Nullable String getLongDescription() {
		return connectorEnum.getLongDescription();
	}

	public String getUrl() {
		return connectorEnum.getWebsiteUrl();
	}

	public String getLogoUrl() {
		return connectorEnum.getLogoUrl();
	}

	public Boolean isBeta() {
		return connectorEnum.isBeta();
	}

	/**
	 * Add config option to this configuration.
	 */
	@Override
	protected void addOption(ConfigOptionDescriptorBase option) {
		super.addOption(option);
		// Added after the super call, so if super.addOption throws, getOptionByName never sees the
		// option.
		optionByName.put(option.getName(), option);
	}

	/**
	 * Returns the config option with the given name.
	 */
	public ConfigOptionDescriptorBase getOptionByName(String name) {
		// HashMap lookup, so a name that was never added returns null.
		return optionByName.get(name);
	}

	@Override
	public int compareTo(ConnectorDescriptorBase o) {
		// Case-sensitive ordering by the enum's readable name. Two descriptors with the same name
		// compare as equal, so a sorted set keeps only one of them.
		return getName().compareTo(o.getName());
	}

	/** Throws an exception if the given list is empty. */
	protected void checkNotEmpty(List<String> values, String optionName) throws ProjectConfigurationException {
		if (values.isEmpty()) {
			// The option name and the optional location from getFormattedErrorLocation are placed
			// into the message.
			throw new ProjectConfigurationException(
					"Error: list " + optionName + getFormattedErrorLocation() + " may not be empty!");
		}
	}

	/** Throws an exception if the given string is empty. */
	protected void checkNotEmpty(String value, String optionName) throws ProjectConfigurationException {
		if (StringUtils.isEmpty(value)) {
			throw new ProjectConfigurationException(
					"Error: value " + optionName + getFormattedErrorLocation() + " may not be empty!");
		}
	}

	/** Throws an exception if the value is negative. */
	protected void checkNonNegative(double value, String optionName) throws ProjectConfigurationException {
		// Zero is accepted, and only values below it fail, for example -0.5.
		if (value < 0) {
			throw new ProjectConfigurationException(
					"Error: value " + optionName + getFormattedErrorLocation() + " may not be negative!");
		}
	}

	private String getFormattedErrorLocation() {
		// Subclasses supply the location. For example, "server settings" makes a message such as
		// "Error: value url in server settings may not be empty!".
		String errorLocation = getErrorLocation();
		if (StringUtils.isEmpty(errorLocation)) {
			// Without a location the suffix is dropped, and the message reads "Error: value url
			// may not be empty!".
			return "";
		}
		return " in " + errorLocation;
	}

	/**
	 * Returns the error location string. Override this method to add error location information
	 * to errors thrown by the {@code check} methods above.
	 */
	protected String getErrorLocation() {
		return null;
	}

	/**
	 * Validates the current configuration for errors. This method delegates to the connector modules and the
	 * {@link ConnectorDescriptorBase#validateConnectorIdentifier()} method that contain the actual validation logic.
	 */
	public void validate() throws ConnectorValidationException {
		// The identifier is checked first, so modules are never validated against a bad
		// identifier, and the first exception stops the whole check.
		validateConnectorIdentifier();
		validateComponents();
	}

	private void validateComponents() throws ConnectorValidationException {
		for (ConnectorModuleBase connectorModule : getConnectorModules()) {
			// getContext throws IllegalStateException when init has not run, so validate requires
			// a prior init. Modules are checked in the order getConnectorModules returns them, and
			// the first failure ends the loop.
			connectorModule.validate(getContext());
		}
	}

	/**
	 * Checks that the user provided connector identifier is valid.
	 */
	private void validateConnectorIdentifier() throws ConnectorValidationException {
		String identifier = getConnectorIdentifier();
		if (StringUtils.isEmpty(identifier)) {
			// A missing identifier gets its own message, naming the option the user must fill in.
			throw new ConnectorValidationException(String.format("%s must be present", getConnectorIdentifierOptionName()));
		}
		// Reached only for a non-empty identifier. Any character outside the pattern fails here,
		// for example the '.' in "repo.main".
		if (!CONNECTOR_IDENTIFIER_PATTERN.matcher(identifier).matches()) {
			throw new ConnectorValidationException(String.format(
					"%s may not be empty or contain invalid characters. Must match %s",
					getConnectorIdentifierOptionName(), CONNECTOR_IDENTIFIER_PATTERN.pattern()));
		}
	}

	/**
	 * Stores the configuration data of this connector. The connector must already be configured.
	 */
	public final void storeConfigurationData(ProjectStorageSystem projectStorageSystem)
			throws StorageException, ConnectorValidationException {
		// Storing is only allowed after configureProjectInternal has finished; otherwise
		// CCSMAssert fails before any storage call.
		CCSMAssert.isTrue(configured, "Can not store connector configuration of a non-configured connector!");
		storeConfigurationDataInternal(projectStorageSystem);
	}

	/**
	 * Template method for {@link #storeConfigurationData(ProjectStorageSystem)}.
	 */
	protected abstract void storeConfigurationDataInternal(ProjectStorageSystem projectStorageSystem)
			throws StorageException, ConnectorValidationException;

	/**
	 * Deletes the configuration data of the connector with the given identifier.
	 */
	public abstract void deleteConfigurationData(ProjectStorageSystem projectStorageSystem, String connectorIdentifier)
			throws StorageException, ConnectorValidationException;

	/**
	 * Returns the identifier of the connector.
	 */
	public abstract String getConnectorIdentifier();

	/**
	 * The option name shown to the user in the identifier validation messages.
	 */
	public abstract String getConnectorIdentifierOptionName();

	public InternalProjectId getProjectId() {
		return projectId;
	}

	public void setProjectId(InternalProjectId projectId) {
		this.projectId = projectId;
	}

	protected static void ensureSchedulingHintIsPresent(Class<?> trigger, EAnalysisStepParameter hint) {
		// Reads the AnalysisStep annotation at runtime; a class without it yields null.
		AnalysisStep schedulingHints = trigger.getAnnotation(AnalysisStep.class);
		// Fails both when the annotation is absent and when its hints array does not contain the
		// given hint.
		if (schedulingHints == null || Arrays.stream(schedulingHints.hints()).noneMatch(hint::equals)) {
			CCSMAssert.fail("Class \"%s\" should have the \"%s\" scheduling hint set!".formatted(trigger.getName(), hint));
		}
	}

	/**
	 * Stores the given context, calls {@link #initInternal()} and marks this connector as initialized. May only be
	 * called once.
	 */
	public final void init(ConfigurationInitializationContext context) {
		// A null context is rejected before any state changes.
		Objects.requireNonNull(context, "context");
		if (this.context != null) {
			throw new IllegalStateException("Already initialized");
		}
		// The context is stored before initInternal, so an override can call getContext.
		this.context = context;
		initInternal();
		this.initialized = true;
	}

	/**
	 * Returns {@code true} if connector was already initialized.
	 */
	@VisibleForTesting
	public boolean isInitialized() {
		return initialized;
	}

	protected final ConfigurationInitializationContext getContext() {
		// Guards every use of the context, such as module validation, against a connector that was
		// never initialized.
		if (this.context == null) {
			throw new IllegalStateException("No context provided, init not called!");
		}
		return this.context;
	}

	/**
	 * Allows the connector to initialize itself. Overwrite if necessary.
	 */
	protected void initInternal() {
		// no behavior, needs to be overwritten if necessary
	}

	@Override
	public final void configureProjectInternal(ProjectCreationProxy projectCreationProxy)
			throws ProjectConfigurationException {
		// Indices are created before triggers. If either step throws, configured stays false and
		// storeConfigurationData will refuse to run.
		configureIndices(IIndexCreator.of(projectCreationProxy));
		configureTriggers(ITriggerCreator.of(projectCreationProxy));
		this.configured = true;
	}

	/**
	 * Template method for {@link #configureProjectInternal(ProjectCreationProxy)}. Override this method in order
	 * to create the indices required by this connector.
	 * <p>
	 * In order to ignore if an index is already created use {@link IIndexCreator#createProjectIndexIfNotAlreadyCreated}
	 */
	protected void configureIndices(IIndexCreator indexCreator) {

	}

	/**
	 * Easy interface to create trigger.
	 * <p>
	 * Template method for {@link #configureProjectInternal(ProjectCreationProxy)}. Override this method in order
	 * to create the triggers required by this connector.
	 */
	protected void configureTriggers(ITriggerCreator triggerCreator) throws ProjectConfigurationException {

	}

	/**
	 * Returns {@code true} if connector was already configured.
	 */
	public boolean isConfigured() {
		return configured;
	}

	/**
	 * Sealed with no permits list, so only implementations in this file are allowed, here
	 * DelegatingIndexCreator. Subclasses get only these index operations, not the full proxy.
	 */
	public sealed interface IIndexCreator {

		void createProjectIndex(Class<? extends IProjectIndex> indexClass);

		void createProjectIndex(Class<? extends IProjectIndexWithDynamicName> indexClass, String customName);

		void createProjectIndexIfNotAlreadyCreated(Class<? extends IProjectIndex> indexClass);

		private static IIndexCreator of(ProjectCreationProxy proxy) {
			// The returned creator forwards every call to the given proxy.
			return new DelegatingIndexCreator(proxy);
		}
	}

	private record DelegatingIndexCreator(ProjectCreationProxy proxy) implements IIndexCreator {

		@Override
		public void createProjectIndex(Class<? extends IProjectIndex> indexClass) {
			proxy.createProjectIndex(indexClass);
		}

		@Override
		public void createProjectIndex(Class<? extends IProjectIndexWithDynamicName> indexClass, String customName) {
			proxy.createProjectIndex(indexClass, customName);
		}

		@Override
		public void createProjectIndexIfNotAlreadyCreated(Class<? extends IProjectIndex> indexClass) {
			// Checks before creating, so calling this twice for the same index class creates it
			// only once. For example, two connectors that both need the same index can each call
			// this.
			if (!proxy.isProjectIndexAlreadyCreated(indexClass)) {
				proxy.createProjectIndex(indexClass);
			}
		}
	}

	/**
	 * Sealed like IIndexCreator and implemented here only by DelegatingTriggerCreator. It gives
	 * configureTriggers access to triggers, meta index entries, previous configuration data and
	 * code scopes without exposing the proxy.
	 */
	public sealed interface ITriggerCreator {

		Set<ELanguage> getConfiguredLanguages();

		<T extends AnalysisStepBase> TriggerId<T> createTrigger(TriggerBuilder<T> builder)
				throws ProjectConfigurationException;

		boolean isTriggerAlreadyCreated(TriggerId<? extends AnalysisStepBase> triggerId);

		void addMetaIndexEntry(MetaIndex.IMetaIndexEntry entry) throws ProjectConfigurationException;

		boolean isMetaIndexEntryAlreadyAdded(MetaIndex.IMetaIndexEntry entry);

		void addMetaIndexStringValue(String entryName, String value) throws ProjectConfigurationException;

		void addPostRevisionAnalysisTrigger(EAnalysisState analysisState,
				Class<? extends PostRevisionAnalysisTriggerBase> trigger);

		ProjectConfiguration getNewProjectConfiguration();

		/**
		 * May return null, so callers must handle that case as well as an empty list.
		 */
		@Nullable
		List<AnalysisTrigger> getPreviousTriggers();

		/**
		 * Returns the connector with the given identifier from the previous configuration, if present.
		 */
		Optional<ConnectorConfiguration> getConnectorFromPreviousConfiguration(String connectorIdentifier);

		/**
		 * Stores connector-specific link templates for commits and for commits in merge requests.
		 */
		void addMetaIndexExternalLinkTemplates(String connectorId, String commitLinkTemplate, String commitMergeRequestLinkTemplate) throws ProjectConfigurationException;

		/**
		 * Passed through unchanged from the proxy.
		 */
		List<CodeScope> getCodeScopes();

		@VisibleForTesting
		static ITriggerCreator of(ProjectCreationProxy proxy) {
			return new DelegatingTriggerCreator(proxy);
		}
	}

	/**
	 * Each method forwards to the same-named proxy method, except getConfiguredLanguages, which
	 * maps to getAllConfiguredLanguages. Arguments, results and exceptions pass through unchanged.
	 */
	private record DelegatingTriggerCreator(ProjectCreationProxy proxy) implements ITriggerCreator {

		@Override
		public Set<ELanguage> getConfiguredLanguages() {
			return proxy.getAllConfiguredLanguages();
		}

		@Override
		public <T extends AnalysisStepBase> TriggerId<T> createTrigger(
				TriggerBuilder<T> analysisTriggerBuilder) throws ProjectConfigurationException {
			return proxy.createTrigger(analysisTriggerBuilder);
		}

		@Override
		public boolean isTriggerAlreadyCreated(TriggerId<? extends AnalysisStepBase> triggerId) {
			// Combined with createTrigger, this lets a connector skip a trigger that an earlier
			// step has already created.
			return proxy.isTriggerAlreadyCreated(triggerId);
		}

		@Override
		public boolean isMetaIndexEntryAlreadyAdded(MetaIndex.IMetaIndexEntry metaIndexEntry) {
			return proxy.isMetaIndexEntryAlreadyAdded(metaIndexEntry);
		}

		@Override
		public void addMetaIndexEntry(MetaIndex.IMetaIndexEntry entry) throws ProjectConfigurationException {
			proxy.addMetaIndexEntry(entry);
		}

		@Override
		public void addMetaIndexStringValue(String entryName, String value)
				throws ProjectConfigurationException {
			proxy.addMetaIndexStringValue(entryName, value);
		}

		@Override
		public void addPostRevisionAnalysisTrigger(EAnalysisState analysisState,
				Class<? extends PostRevisionAnalysisTriggerBase> postRevisionAnalysisTrigger) {
			proxy.addPostRevisionAnalysisTrigger(analysisState, postRevisionAnalysisTrigger);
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

		@Override
		public void addMetaIndexExternalLinkTemplates(String connectorId, String commitLinkTemplate, String commitMergeRequestLinkTemplate) throws ProjectConfigurationException {
			proxy.addMetaIndexExternalLinkTemplates(connectorId, commitLinkTemplate, commitMergeRequestLinkTemplate);
		}

		@Override
		public List<CodeScope> getCodeScopes() {
			return proxy.getCodeScopes();
		}
	}

}
