/*
 * Creates a new project, or refreshes an existing one, from an uploaded ProjectConfiguration. Both
 * public entry points run createOrUpdateProject. It first resolves one analysis profile per code
 * scope, builds the template manager and a ProjectCreationProxy, validates, and notifies the
 * static creation listeners. It then loads connectors and selects analyses from global options and
 * quality indicator groups, letting each configure the proxy. Finally it pauses scheduling,
 * creates the project, writes the configuration and connector data, and reloads triggers. The
 * profiles, templateManager, proxy and adjustedConfigurationItems fields carry state between these
 * steps; profiles and adjustedConfigurationItems are never cleared, so a second call on one
 * instance starts with the first call's entries.
 */
package com.melnevo.core.analysis.configuration;

import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.CodeScope;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectBranchingConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.index.model.QualityIndicator;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.AnalysisGroupDescriptor;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext.EInitializationReason;
import com.melnevo.core.analysis.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.ConnectorChangeSet;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.MetricDescriptor;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import com.melnevo.core.analysis.configuration.model.option.BooleanOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.option.project.ProjectOptionRegistry;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.trigger.AnalysisTrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.scheduling.ProjectSchedulingFilter;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Takes care of creating the profile and project information from the uploaded ProjectConfiguration.
 */
public class ProjectCreator {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Shared by all instances and never emptied; registerCreationListener and
	 * notifyCreationListeners both synchronize on this list itself, so registering while another
	 * thread notifies cannot corrupt the iteration.
	 */
	private static final List<ConsumerWithException<ProjectConfiguration, ProjectConfigurationException>> CREATION_LISTENERS = new ArrayList<>();

	/**
	 * The {@link IndexLayer} in which the project will be created.
	 */
	private final IndexLayer indexLayer;

	/**
	 * Passed to project validation and to the ConfigurationInitializationContext; it is null when
	 * the two-argument constructor is used.
	 */
	private final @Nullable String username;

	/**
	 * The reason why the configuration is initialized, used to adjust creation behavior.
	 */
	private final EInitializationReason initializationReason;

	/**
	 * The loaded configuration template.
	 */
	private ConfigurationTemplateManager templateManager;

	/**
	 * Holds one AnalysisProfile per code scope name, filled by setProfiles inside
	 * getProjectCreationProxy. Every later per-scope loop iterates these names, and the profiles
	 * are written back into the configuration as embedded profiles before it is stored.
	 */
	private final CodeScopeAware<AnalysisProfile> profiles = CodeScopeAware.empty();

	/**
	 * The proxy used to configure the project.
	 */
	private ProjectCreationProxy proxy;

	/**
	 * Holds all {@link ConfigurationItemBase}s that were adjusted (e.g. by setting their value).
	 */
	private final Set<ConfigurationItemBase> adjustedConfigurationItems = new IdentityHashSet<>();

	/**
	 * Constructor to explicitly specify the username performing an edit in the Melnevo UI.
	 */
	public ProjectCreator(IndexLayer indexLayer, @Nullable String username, EInitializationReason initializationReason) {
		this.indexLayer = indexLayer;
		this.username = username;
		this.initializationReason = initializationReason;
	}

	/**
	 * Constructor without a username.
	 */
	public ProjectCreator(IndexLayer indexLayer, EInitializationReason initializationReason) {
		// Delegates with a null username, so validation and the initialization context see no
		// user.
		this(indexLayer, null, initializationReason);
	}

	/**
	 * See {@link #createProject(ProjectConfiguration, boolean)}, called with {@code validateTools=true}.
	 *
	 * @throws TriggerCompilationException if a trigger cannot be compiled.
	 */
	public void createProject(ProjectConfiguration projectConfiguration)
			throws TriggerCompilationException, StorageException, ProjectConfigurationException {
		createProject(projectConfiguration, true);
	}

	/**
	 * See {@link #createProject(ProjectConfiguration, boolean, boolean, boolean)}, called with
	 * {@code validateProject=true} and {@code reloadTriggers=true}.
	 *
	 * @throws TriggerCompilationException if a trigger cannot be compiled.
	 */
	public void createProject(ProjectConfiguration projectConfiguration, boolean validateTools)
			throws TriggerCompilationException, StorageException, ProjectConfigurationException {
		createProject(projectConfiguration, true, true, validateTools);
	}

	/**
	 * New-project path: assumeExisting=false runs the name/id and parent checks and loads no
	 * previous state, forceEmbeddedProfile=false resolves each scope's profile through
	 * determineAnalysisProfile, and every connector counts as changed.
	 */
	public void createProject(ProjectConfiguration projectConfiguration, boolean validateProject, boolean reloadTriggers,
							   boolean validateTools)
			throws TriggerCompilationException, StorageException, ProjectConfigurationException {
		createOrUpdateProject(projectConfiguration, false, validateProject, reloadTriggers, false, validateTools,
				ConnectorChangeSet.ALL_CONNECTORS_CHANGED);
	}

	/**
	 * The order matters: profiles, templateManager and proxy must exist before connectors and
	 * analyses are created, because both look up the template manager and call configureProject on
	 * the proxy. Nothing is written to storage until proxy.checkConsistency has passed.
	 */
	private void createOrUpdateProject(ProjectConfiguration projectConfiguration, boolean assumeExisting, boolean validateProject,
									   boolean reloadTriggers, boolean forceEmbeddedProfile, boolean validateTools,
									   ConnectorChangeSet changeSet)
			throws TriggerCompilationException, StorageException, ProjectConfigurationException {
		// Stays true on refresh; for a new project it records whether the parent resolves, and it
		// later gates the last argument of proxy.createProject.
		boolean parentProjectCanBeResolved = true;
		if (!assumeExisting) {
			// Runs only for new projects; a refresh reuses the id of a project that already
			// exists.
			ProjectConfigurationUtils.checkProjectNameAndIds(indexLayer, projectConfiguration);
			parentProjectCanBeResolved = ProjectConfigurationUtils.parentProjectCanBeResolved(indexLayer,
					projectConfiguration, validateProject);
		}

		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		InternalProjectId internalId = projectConfiguration.getInternalId();
		// Besides returning the proxy, this call fills the profiles and templateManager fields and
		// adjusts the branching configuration, so it must precede every step below.
		proxy = getProjectCreationProxy(projectConfiguration, assumeExisting, forceEmbeddedProfile, internalId,
				globalStorageSystem);

		if (validateProject) {
			// The last argument is true exactly when an external storage backend string is set and
			// non-empty.
			projectConfiguration.validate(indexLayer, username,
					!StringUtils.isEmpty(projectConfiguration.getExternalStorageBackend()));
		}

		// Listeners run after validation and before any connector or analysis touches the proxy.
		// An exception from one aborts the call before this method writes anything.
		notifyCreationListeners(projectConfiguration);

		// One context is shared by all connectors; its change set decides in createConnector which
		// connectors are validated.
		ConfigurationInitializationContext configurationInitializationContext = new ConfigurationInitializationContext(
				username,
				indexLayer,
				indexLayer.openGlobalIndex(ExternalCredentialsIndex.class),
				initializationReason,
				changeSet
		);
		// Each connector configures the proxy in list order. With validateProject false, its
		// configuration errors are logged and the connector is still returned.
		List<ConnectorDescriptorBase> connectors = createConnectors(projectConfiguration.getConnectors(),
				configurationInitializationContext, projectConfiguration, validateProject);
		createAnalyses(validateTools);

		// Runs after createAnalyses and handles each quality indicator on its own, disabling
		// boolean options that the indicator did not set in the configurations it selects.
		applyQualityIndicatorOptions();

		// Checks the resolved per-scope profiles against the configuration template of each scope
		// and fails on a mismatch.
		new CodeScopedAnalysisConfigurationValidator(templateManager.getConfigurationTemplatePerCodeScope(),
				profiles).validate();

		// The hooks see the proxy after all connectors and analyses have configured it, and before
		// the consistency check.
		ProjectConfigurationHooks.getInstance().configure(proxy, configurationInitializationContext, validateProject);

		proxy.checkConsistency(globalStorageSystem);

		// The returned flag is true only if this call did the pausing; only then is the project
		// resumed at the end, so a project that was already paused stays paused.
		boolean wasNotYetPaused = ProjectSchedulingFilter.pauseProject(internalId, globalStorageSystem);
		boolean areAllConnectorsConfigured = areAllConnectorsConfigured(connectors);
		// The default branch is derived from the connectors, set on the proxy before creation and
		// stored again after the configuration is written.
		String projectDefaultBranch = ProjectDefaultBranchUtils.determineProjectDefaultBranch(connectors);
		proxy.setDefaultBranch(projectDefaultBranch);
		// The last argument is true only when the parent project resolves and every connector is
		// configured.
		proxy.createProject(indexLayer, assumeExisting, parentProjectCanBeResolved && areAllConnectorsConfigured);

		if (!assumeExisting) {
			// Default multi-option entries are created only for new projects; a refresh does not
			// create them again.
			initializeDefaultMultiOptionEntries(internalId);
		}

		// Stores the profile actually used for each scope inside the configuration, so a later
		// refresh with forceEmbeddedProfile=true reads the same profiles back.
		profiles.getCodeScopeNames().forEach(
				codeScopeName -> projectConfiguration.setEmbeddedProfile(profiles.getValue(codeScopeName),
						codeScopeName));
		writeProjectConfiguration(projectConfiguration.withInternalParentId(indexLayer));
		// Connector data is stored all or nothing: one unconfigured connector means no connector's
		// data is stored, and areAllConnectorsConfigured has already logged which ones.
		if (areAllConnectorsConfigured) {
			storeConnectorConfigs(validateProject, internalId, connectors);
		}
		ProjectDefaultBranchUtils.setProjectDefaultBranch(indexLayer, validateProject, projectDefaultBranch, internalId);

		if (reloadTriggers) {
			// Sends a reload command for the proxy's internal id to the scheduler through the
			// index layer's message broker.
			reloadTriggers();
		}

		if (wasNotYetPaused) {
			ProjectSchedulingFilter.resumeProjectIfPaused(internalId, globalStorageSystem);
		}
	}

	/**
	 * An empty list yields true. Otherwise, the names of all unconfigured connectors are logged in
	 * one warning and false is returned.
	 */
	private static boolean areAllConnectorsConfigured(List<ConnectorDescriptorBase> connectors) {
		List<ConnectorDescriptorBase> nonConfiguredConnectors = connectors.stream()
				.filter(config -> !config.isConfigured())
				.toList();
		if (!nonConfiguredConnectors.isEmpty()) {
			LOGGER.warn(
					"Can not store configuration data of unconfigured connectors {}. This is likely the case because the connector did not validate and thus could not be initialized.", nonConfiguredConnectors.stream()
							.map(ConnectorDescriptorBase::getName)
							.toList());
			return false;
		}
		return true;
	}

	/**
	 * For a refresh it loads the stored configuration, branching configuration and triggers from
	 * project storage so the proxy can compare against them; for a new project these stay null. A
	 * parent id given in the configuration is resolved to an internal id.
	 */
	private @NonNull ProjectCreationProxy getProjectCreationProxy(ProjectConfiguration projectConfiguration, boolean assumeExisting, boolean forceEmbeddedProfile, InternalProjectId internalId, GlobalStorageSystem globalStorageSystem) throws StorageException, ProjectConfigurationException {
		List<AnalysisTrigger> previousTriggers = null;
		ProjectConfiguration previousConfiguration = null;
		ProjectBranchingConfiguration previousBranchingConfiguration = null;
		if (assumeExisting) {
			ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(internalId);
			previousConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectStorageSystem, false);
			previousBranchingConfiguration = ProjectConfigurationUtils.loadPreviousBranchingConfiguration(
					projectStorageSystem);
			previousTriggers = ProjectConfigurationUtils.loadPreviousTriggers(
					globalStorageSystem,
					projectStorageSystem);
		}
		// Must run before the proxy is built, because it may replace the configuration's branching
		// object that the proxy receives.
		setBranchingConfigurationStartTimestamps(projectConfiguration, previousBranchingConfiguration);
		// Must come before the template manager is built, because getLanguagesPerCodeScope and
		// getToolsPerCodeScope read the profiles field.
		setProfiles(projectConfiguration, forceEmbeddedProfile);

		// The template manager is built from the languages and tools of each scope's profile,
		// limited to the resolved scope names.
		templateManager = ConfigRegistry.getInstance().initializeConfigurationTemplateManager(
				getLanguagesPerCodeScope(),
				getToolsPerCodeScope(), profiles.getCodeScopeNames(), globalStorageSystem);
		InternalProjectId parentProjectId = null;
		if (projectConfiguration.getParentProjectId() != null) {
			parentProjectId = indexLayer.resolveToInternalProjectId(projectConfiguration.getParentProjectId());
		}
		return new ProjectCreationProxy(
				internalId,
				projectConfiguration.getExternalStorageProjectMappingId(),
				parentProjectId,
				getLanguagesPerCodeScope(),
				projectConfiguration,
				previousConfiguration,
				previousTriggers,
				projectConfiguration.getCodeScopes()
		);
	}

	private static void notifyCreationListeners(ProjectConfiguration projectConfiguration)
			throws ProjectConfigurationException {
		// Listeners run in registration order while the lock is held; the first exception stops
		// the loop and propagates.
		synchronized (CREATION_LISTENERS) {
			for (ConsumerWithException<ProjectConfiguration, ProjectConfigurationException> creationListener : CREATION_LISTENERS) {
				creationListener.accept(projectConfiguration);
			}
		}
	}

	/**
	 * Opens project storage once for all connectors. A failing connector is rethrown when
	 * validation is on; otherwise it is logged and the remaining connectors are still stored.
	 */
	private void storeConnectorConfigs(boolean validateProject, InternalProjectId internalId,
									   List<ConnectorDescriptorBase> connectors)
			throws StorageException, ProjectConfigurationException {
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(internalId);
		for (ConnectorDescriptorBase connector : connectors) {
			try {
				connector.storeConfigurationData(projectStorageSystem);
			} catch (ProjectConfigurationException e) {
				rethrowIfValidationIsEnabled(validateProject, e);
			}
		}
	}

	/**
	 * Register an action that will be executed before any project is created or updated. An exception will make the
	 * whole project creation fail.
	 */
	public static void registerCreationListener(
			ConsumerWithException<ProjectConfiguration, ProjectConfigurationException> creationListener) {
		synchronized (CREATION_LISTENERS) {
			CREATION_LISTENERS.add(creationListener);
		}
	}

	/**
	 * On refresh with an unchanged branching configuration, the previous object is reused so its
	 * stored start timestamps survive. A new project has no previous configuration, so its start
	 * dates are always converted to timestamps.
	 */
	private static void setBranchingConfigurationStartTimestamps(ProjectConfiguration projectConfiguration,
																 ProjectBranchingConfiguration previousBranchingConfiguration)
			throws ProjectConfigurationException {
		if (projectConfiguration.getBranchingConfiguration() == null) {
			// no branching configured, nothing to do
			return;
		}

		if (previousBranchingConfiguration != null &&
				previousBranchingConfiguration.equals(projectConfiguration.getBranchingConfiguration())) {
			// no changes in the branching configuration, so keep the previous start dates and other attributes
			projectConfiguration.setBranchingConfiguration(previousBranchingConfiguration);
		} else {
			// new or modified branching configuration, store the start dates as timestamps
			projectConfiguration.getBranchingConfiguration().storeStartDatesAsTimestamp();
		}
	}

	/**
	 * Updates the connectors, analyses, metrics, etc. of an existing project from this configuration.
	 */
	public void refreshProject(ProjectConfiguration projectConfiguration, boolean validateProject, boolean reloadTriggers,
							   boolean forceEmbeddedProfile, boolean validateTools)
			throws StorageException, ProjectConfigurationException, TriggerCompilationException {
		// Refresh path: assumeExisting=true skips the name/id and parent checks and loads the
		// previous configuration, and every connector counts as changed.
		createOrUpdateProject(projectConfiguration, true, validateProject, reloadTriggers, forceEmbeddedProfile,
				validateTools, ConnectorChangeSet.ALL_CONNECTORS_CHANGED);
	}

	/**
	 * Updates the connectors, analyses, metrics, etc. of an existing project from this configuration.
	 *
	 * @param changeSet The {@link ConnectorChangeSet} to initialize the ConfigurationInitializationContext.
	 */
	public void refreshProject(ProjectConfiguration projectConfiguration, boolean validateProject, boolean reloadTriggers,
							   boolean forceEmbeddedProfile, boolean validateTools, ConnectorChangeSet changeSet)
			throws StorageException, ProjectConfigurationException, TriggerCompilationException {
		// Same as the other refresh, but the given change set narrows which connectors are
		// validated.
		createOrUpdateProject(projectConfiguration, true, validateProject, reloadTriggers, forceEmbeddedProfile,
				validateTools, changeSet);
	}

	private void reloadTriggers() {
		ISchedulerCommunicator.getInstance().sendReloadCommand(indexLayer.getMessageBroker(), proxy.getInternalId());
	}

	/**
	 * This method creates and validates all connectors of a ProjectConfiguration.
	 */
	private List<ConnectorDescriptorBase> createConnectors(List<ConnectorConfiguration> connectors, ConfigurationInitializationContext context, ProjectConfiguration projectConfiguration, boolean validateProject) throws ProjectConfigurationException {
		// Connectors are created in list order. Example: identifiers "a", "b", "a" throw at the
		// third, after the first two have already configured the proxy.
		List<ConnectorDescriptorBase> result = new ArrayList<>();
		Set<String> identifiers = new HashSet<>();
		for (int i = 0; i < connectors.size(); i++) {
			ConnectorConfiguration connector = connectors.get(i);

			String identifier = connector.getIdentifier();
			// Null identifiers skip the duplicate check, so any number of connectors without an
			// identifier is accepted.
			if (identifier != null && !identifiers.add(identifier)) {
				throw new ProjectConfigurationException("Duplicate identifier in connectors: " + identifier);
			}

			ConnectorDescriptorBase connectorDescriptor =
					createConnector(connector, context, projectConfiguration.getInternalId(), validateProject, i);
			result.add(connectorDescriptor);
		}
		return result;
	}

	private ConnectorDescriptorBase createConnector(ConnectorConfiguration connector,
													ConfigurationInitializationContext context,
													InternalProjectId internalId, boolean validateProject, int connectorIndex)
			throws ProjectConfigurationException {
		ConnectorDescriptorBase connectorDescriptor =
				ConnectorUtils.loadConnector(connector, context, internalId);
		try {
			// Validation is skipped when the change set excludes this connector.
			// configureProject still runs in that case.
			if (validateProject && context.shouldValidateConnector(connector.getIdentifier())) {
				ConnectorUtils.validateConnector(connectorDescriptor);
			}
			// configureProject sits inside the try, so its errors follow the same rethrow-or-log
			// rule as validation errors.
			connectorDescriptor.configureProject(proxy);
		} catch (ProjectConfigurationException e) {
			rethrowIfValidationIsEnabled(validateProject, e);
		}
		return connectorDescriptor;
	}

	/**
	 * Turns a configuration error into a hard failure when validating; otherwise it only logs a
	 * warning and the caller carries on.
	 */
	private static void rethrowIfValidationIsEnabled(boolean validateProject, ProjectConfigurationException e)
			throws ProjectConfigurationException {
		if (validateProject) {
			throw e;
		} else {
			LOGGER.warn("Ignored validation error during project import. This may result in follow-up errors.", e);
		}
	}

	/**
	 * Works in two phases. First, global options and quality indicator groups of all scopes are
	 * applied, collecting the configurations they belong to. Then the template manager turns that
	 * selection into the configurations to execute. Each of these has its unadjusted items
	 * disabled and then configures the proxy; tools are validated only when validateTools is set
	 * and dev mode is off.
	 */
	private void createAnalyses(boolean validateTools) throws ProjectConfigurationException {
		// An identity set, so configurations are compared by reference rather than by equals.
		Set<AnalysisConfigurationBase> selectedConfigurations = new IdentityHashSet<>();

		for (CodeScopeName codeScopeName : profiles.getCodeScopeNames()) {
			applyGlobalOptions(selectedConfigurations, codeScopeName);
			applyQualityIndicators(selectedConfigurations, codeScopeName);
		}

		List<AnalysisConfigurationBase> executedConfigurations = templateManager.getExecutedConfigurations(
				selectedConfigurations);
		for (AnalysisConfigurationBase configuration : executedConfigurations) {
			// Relies on adjustedConfigurationItems being complete for all scopes, which is why
			// both apply steps finish before this loop.
			disableUnchangedConfigItems(configuration);

			configuration.configureProject(proxy);

			if (validateTools && !EFeatureToggle.ENABLE_DEV_MODE.isEnabled() && configuration instanceof ToolConfigurationBase) {
				((ToolConfigurationBase) configuration).validateTools();
			}
		}
	}

	/**
	 * Disables all metrics, findings, and boolean options in the configuration, if they have not been explicitly
	 * changed. This needs to happen before calling
	 * {@link AnalysisConfigurationBase#configureProject(IProjectConfigurationDescriptor)}.
	 */
	private void disableUnchangedConfigItems(AnalysisConfigurationBase configuration)
			throws ProjectConfigurationException {
		// adjustedConfigurationItems is not split by scope, so an item adjusted for one code scope
		// is left untouched in every scope.
		for (CodeScopeName codeScopeName : profiles.getCodeScopeNames()) {
			for (ConfigOptionDescriptorBase option : configuration.getVisibleOptions()) {
				// Only boolean options are forced to false; visible options of other types keep
				// their values.
				if (option instanceof BooleanOptionDescriptor && !adjustedConfigurationItems.contains(option)) {
					option.setValue(Boolean.toString(false), codeScopeName);
				}
			}
			for (MetricDescriptor metric : configuration.getProvidedMetrics(codeScopeName)) {
				if (!adjustedConfigurationItems.contains(metric)) {
					metric.setValue(Boolean.toString(false), codeScopeName);
				}
			}
			for (FindingDescriptor finding : configuration.getProvidedFindings(codeScopeName)) {
				if (!adjustedConfigurationItems.contains(finding)) {
					finding.setValue(EFindingEnablement.OFF.name(), codeScopeName);
				}
			}
		}
	}

	/**
	 * Every option name in the scope's profile must name a global option of that scope's template;
	 * an unknown name throws with a multi-line dump of the template. A known option is marked
	 * adjusted, set, and its owning configuration is selected.
	 */
	private void applyGlobalOptions(Set<AnalysisConfigurationBase> selectedConfigurations, CodeScopeName codeScopeName)
			throws ProjectConfigurationException {
		AnalysisProfile profile = profiles.getValue(codeScopeName);
		for (String optionName : profile.getOptionNames()) {
			ConfigOptionDescriptorBase globalOption = templateManager.getGlobalOption(optionName, codeScopeName);
			if (globalOption == null) {
				throw new ProjectConfigurationException("Unknown global option " + optionName + ". Current state of the configuration template: " + ToStringBuilder
						.reflectionToString(templateManager.getConfigurationTemplate(codeScopeName),
								ToStringStyle.MULTI_LINE_STYLE));
			}

			adjustedConfigurationItems.add(globalOption);
			globalOption.setValue(profile.getOptionValue(optionName), codeScopeName);
			// Asserts the owning configuration's type before the cast on the next line.
			CCSMAssert.isInstanceOf(globalOption.getConfiguration(), AnalysisConfigurationBase.class);
			selectedConfigurations.add((AnalysisConfigurationBase) globalOption.getConfiguration());
		}
	}

	private void applyQualityIndicators(Set<AnalysisConfigurationBase> selectedConfigurations, CodeScopeName codeScopeName)
			throws ProjectConfigurationException {
		for (QualityIndicator indicator : profiles.getValue(codeScopeName).getQualityIndicators()) {
			// Indicators without groups are skipped here, and addQualityIndicator also skips
			// groups that list no option names.
			if (indicator.getGroups().isEmpty()) {
				continue;
			}

			addQualityIndicator(indicator, selectedConfigurations, codeScopeName);
		}
	}

	private void addQualityIndicator(QualityIndicator indicator, Set<AnalysisConfigurationBase> selectedConfigurations, CodeScopeName codeScopeName)
			throws ProjectConfigurationException {
		for (AnalysisGroup group : indicator.getGroups()) {

			if (group.getOptionNames().isEmpty()) {
				continue;
			}

			// The descriptor may be null; addGroup rejects that. Any ProjectConfigurationException
			// from addGroup is rethrown with the group name put in front of its message.
			AnalysisGroupDescriptor groupDescriptor = templateManager.getAnalysisGroup(group.getName(), codeScopeName);
			try {
				addGroup(group, groupDescriptor, indicator, selectedConfigurations, codeScopeName);
			} catch (ProjectConfigurationException e) {
				throw new ProjectConfigurationException(
						"Configuration error in analysis group '" + group.getName() + "': " + e.getMessage(), e);
			}
		}
	}

	private void addGroup(AnalysisGroup group, AnalysisGroupDescriptor groupDescriptor, QualityIndicator indicator, Set<AnalysisConfigurationBase> selectedConfigurations, CodeScopeName codeScopeName)
			throws ProjectConfigurationException {

		if (groupDescriptor == null) {
			throw new ProjectConfigurationException("Unknown fragment " + group.getName() + " for indicator " + indicator
					.getName());
		}

		for (String optionName : group.getOptionNames()) {
			ConfigurationItemBase configItem = groupDescriptor.getConfigurationItem(optionName);
			if (configItem == null) {
				throw new ProjectConfigurationException("Unknown configuration item '" + optionName + "' for group '"
						+ group.getName() + "' in indicator " + indicator.getName());
			}

			// A finding gets the indicator and group names as its mapped category, and its
			// referenced options are marked adjusted too, so disableUnchangedConfigItems leaves
			// them enabled.
			if (configItem instanceof FindingDescriptor findingDescriptor) {
				findingDescriptor.setMappedCategoryAndGroup(indicator.getName(), group.getName());
				// also mark referenced options as adjusted
				// so they are not disabled
				adjustedConfigurationItems.addAll(findingDescriptor.getReferencedOptions());
			}
			adjustedConfigurationItems.add(configItem);
			configItem.setValue(group.getOptionValue(optionName), codeScopeName);
		}

		// Only configurations that the group references for the tools of this scope's profile are
		// selected.
		selectedConfigurations.addAll(
				groupDescriptor.getReferencedConfigurations(profiles.getValue(codeScopeName).getTools()));
	}

	private void applyQualityIndicatorOptions() throws ProjectConfigurationException {
		for (CodeScopeName codeScopeName : profiles.getCodeScopeNames()) {
			for (QualityIndicator indicator : profiles.getValue(codeScopeName).getQualityIndicators()) {
				applyQualityIndicatorOptions(indicator, codeScopeName);
			}
		}
	}

	/**
	 * Each indicator gets fresh sets, so the disabling below only spares options set by this
	 * indicator. If the indicator names no options, nothing is selected and the method returns
	 * before anything is disabled or applied.
	 */
	private void applyQualityIndicatorOptions(QualityIndicator indicator, CodeScopeName codeScopeName)
			throws ProjectConfigurationException {
		Set<ConfigOptionDescriptorBase> changedIndicatorOptions = new IdentityHashSet<>();
		Set<AnalysisConfigurationBase> selectedConfigurations = new IdentityHashSet<>();
		setQualityIndicatorOptions(indicator, changedIndicatorOptions, selectedConfigurations, codeScopeName);

		if (selectedConfigurations.isEmpty()) {
			// we did not adjust any options, so nothing left to do
			return;
		}

		List<AnalysisConfigurationBase> executedConfigurations = templateManager.getExecutedConfigurations(
				selectedConfigurations);
		disableUnchangedQualityIndicatorOptions(changedIndicatorOptions, executedConfigurations, codeScopeName);

		for (AnalysisConfigurationBase configuration : executedConfigurations) {
			configuration.applyQualityIndicatorOptions(indicator.getName(), proxy);
		}
	}

	private void setQualityIndicatorOptions(QualityIndicator indicator,
											Set<ConfigOptionDescriptorBase> changedIndicatorOptions,
											Set<AnalysisConfigurationBase> selectedConfigurations,
											CodeScopeName codeScopeName)
			throws ProjectConfigurationException {
		for (String optionName : indicator.getOptionNames()) {
			ConfigOptionDescriptorBase option = templateManager.getQualityIndicatorOption(optionName, codeScopeName);
			if (option == null) {
				throw new ProjectConfigurationException(
						"Unknown quality indicator option '" + optionName + "' in indicator " + indicator.getName());
			}

			changedIndicatorOptions.add(option);
			option.setValue(indicator.getOptionValue(optionName), codeScopeName);
			// Unlike applyGlobalOptions, the owning configuration is cast here without a type
			// assertion.
			selectedConfigurations.add((AnalysisConfigurationBase) option.getConfiguration());
		}
	}

	/**
	 * Sets to false every visible boolean option of the executed configurations that this
	 * indicator did not set; options of other types are untouched.
	 */
	private static void disableUnchangedQualityIndicatorOptions(Set<ConfigOptionDescriptorBase> changedIndicatorOptions,
																List<AnalysisConfigurationBase> executedConfigurations,
																CodeScopeName codeScopeName)
			throws ProjectConfigurationException {
		for (AnalysisConfigurationBase configuration : executedConfigurations) {
			for (ConfigOptionDescriptorBase option : configuration.getVisibleOptions()) {
				if (option instanceof BooleanOptionDescriptor && !changedIndicatorOptions.contains(option)) {
					option.setValue(Boolean.toString(false), codeScopeName);
				}
			}
		}
	}

	/**
	 * Opens the project's option index and lets the option registry create its default
	 * multi-option entries there.
	 */
	private void initializeDefaultMultiOptionEntries(InternalProjectId internalId)
			throws StorageException {
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(internalId);
		ProjectOptionIndex optionIndex = projectStorageSystem.openProjectIndex(ProjectOptionIndex.class, null);
		ProjectOptionRegistry.getInstance().createDefaultMultiOptionEntries("<p>", optionIndex);
	}

	/**
	 * Stores the configuration and its branching configuration in the project's meta index, each
	 * under its own class as key.
	 */
	private void writeProjectConfiguration(ProjectConfiguration projectConfiguration) throws StorageException {
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(
				projectConfiguration.getInternalId());
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		projectMetaIndex.setValue(projectConfiguration, ProjectConfiguration.class);
		projectMetaIndex.setValue(projectConfiguration.getBranchingConfiguration(), ProjectBranchingConfiguration.class);
	}

	/**
	 * Returns a new map on each call; getProjectCreationProxy calls it twice, once for the
	 * template manager and once for the proxy.
	 */
	private CodeScopeAware<Set<ELanguage>> getLanguagesPerCodeScope() {
		CodeScopeAware<Set<ELanguage>> languages = CodeScopeAware.empty();
		for (CodeScopeName codeScopeName : profiles.getCodeScopeNames()) {
			languages.setValue(codeScopeName, profiles.getValue(codeScopeName).getLanguages());
		}
		return languages;
	}

	private CodeScopeAware<Set<EAnalysisTool>> getToolsPerCodeScope() {
		CodeScopeAware<Set<EAnalysisTool>> toolsPerCodeScope = CodeScopeAware.empty();
		profiles.forEach(profileForScope -> toolsPerCodeScope.setValue(profileForScope.getKey(),
				profileForScope.getValue().getTools()));
		return toolsPerCodeScope;
	}

	/**
	 * Uses each scope's embedded profile when forceEmbeddedProfile is set; otherwise the profile
	 * comes from determineAnalysisProfile for that scope name.
	 */
	private void setProfiles(ProjectConfiguration projectConfiguration, boolean forceEmbeddedProfile)
			throws StorageException, ProjectConfigurationException {
		for (CodeScope codeScope : projectConfiguration.getCodeScopes()) {
			if (forceEmbeddedProfile) {
				profiles.setValue(codeScope.getName(), codeScope.getEmbeddedProfile());
			} else {
				profiles.setValue(codeScope.getName(),
						ProjectConfigurationUtils
								.determineAnalysisProfile(indexLayer, projectConfiguration, codeScope.getName()));
			}
		}
	}
}
