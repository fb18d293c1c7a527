package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.index.model.CodeScope;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.index.check.CheckOptionDescriptor;
import com.melnevo.index.check.CheckOptionDescriptorRegistry;
import com.melnevo.index.check.CheckPhaseInverter;
import com.melnevo.index.check.CheckPhaseProcessor;
import com.melnevo.index.check.CheckPhaseResultDependencyIndex;
import com.melnevo.index.check.CheckPhaseResultIndex;
import com.melnevo.index.check.CheckProcessor;
import com.melnevo.index.check.CheckResultInvalidationIndex;
import com.melnevo.index.check.InvertedCheckPhaseResultIndex;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.CheckInstance;
import eu.galriro.check.framework.core.IFindingDescriptionModifyingCheck;
import eu.galriro.check.framework.core.option.ICheckOption;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.registry.CheckRegistry;
import eu.galriro.check.framework.core.util.CheckUtils;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * {@link AnalysisConfigurationBase} that represents the tool-specific configuration options of Melnevo checks.
 */
public class ChecksConfiguration extends AnalysisConfigurationBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Maps a code scope to a pair list of finding descriptors and the
	 * corresponding {@link CheckInfo} object.
	 */
	private final CodeScopeAware<PairList<FindingDescriptor, CheckInfo>> findingDescriptors = CodeScopeAware.empty();

	/**
	 * Maps a check's identifier for a certain code scope to a list of option
	 * descriptors.
	 */
	private final CodeScopeAware<ListMap<String, ConfigOptionDescriptorBase>> configOptionDescriptors = CodeScopeAware.empty();

	/**
	 * Maps a code scope to the registry of its check option descriptors.
	 */
	private final CodeScopeAware<CheckOptionDescriptorRegistry> checkOptionDescriptors = CodeScopeAware.empty();

	/**
	 * Maps a check's identifier to a set of global extraction phases that the
	 * check requires in order to run.
	 */
	private final SetMap<String, Class<? extends IGlobalExtractionPhase<?, ?>>> requiredPhasesByCheckIdentifier = new SetMap<>();

	/**
	 * Replaces the option registry, option descriptor map and finding descriptor list of the given
	 * code scope with fresh ones, so calling this again for the same scope discards the previous
	 * descriptors of that scope. The required phases map is not scope-specific and is only ever
	 * added to, so it accumulates across scopes.
	 */
	private void createFindingDescriptors(CodeScopeName codeScopeName) {
		checkOptionDescriptors.setValue(codeScopeName,  new CheckOptionDescriptorRegistry());
		configOptionDescriptors.setValue(codeScopeName,  new ListMap<>());
		PairList<FindingDescriptor, CheckInfo> findingDescriptors = new PairList<>();
		for(CheckInfo checkInfo : CheckRegistry.getInstance().getChecksInfos()) {
			FindingDescriptor descriptor = new FindingDescriptor(checkInfo.getId(),
					checkInfo.getReadableName(), EAnalysisTool.MELNEVO, checkInfo.getSupportedLanguages(),
					checkInfo.getDefaultEnablement(), checkInfo.getDescription());
			registerFinding(findingDescriptors, descriptor, checkInfo, codeScopeName);

			String identifier = CheckUtils.buildIdentifier(checkInfo.getCategoryName(),
					checkInfo.getGroupName(), descriptor.getName());
			requiredPhasesByCheckIdentifier.addAll(identifier, checkInfo.getRequiredPhases());

			createOptionDescriptorsForCheck(checkInfo, codeScopeName);
		}
		this.findingDescriptors.setValue(codeScopeName, findingDescriptors);
	}

	private void registerFinding(PairList<FindingDescriptor, CheckInfo> findingDescriptors,
								 FindingDescriptor descriptor, CheckInfo checkInfo, CodeScopeName codeScopeName) {
		addFindingDescriptor(descriptor, codeScopeName);
		findingDescriptors.add(descriptor, checkInfo);
	}

	/**
	 * Creates and registers option descriptors for the given check.
	 */
	private void createOptionDescriptorsForCheck(CheckInfo checkInfo, CodeScopeName codeScopeName) {
		// The identifier comes from checkInfo.getIdentifier(), while the other lookups build it
		// with CheckUtils.buildIdentifier; both must yield the same string for the option
		// descriptors to be found by addOptions.
		for (ICheckOption<?> option : checkInfo.getOptions().values()) {
			String identifier = checkInfo.getIdentifier();

			// The CheckOptionDescriptor is used to store the option in a serialized form,
			// whereas the ConfigOptionDescriptor is used by Melnevo to configure
			// the option.
			CheckOptionDescriptor<?> checkOptionDescriptor = checkOptionDescriptors.getValue(codeScopeName).addFromOption(identifier,
					option);
			ConfigOptionDescriptorBase configOptionDescriptor = checkOptionDescriptor
					.wrapIntoConfigOptionDescriptor();
			configOptionDescriptors.getValue(codeScopeName).add(identifier, configOptionDescriptor);
			// The wrapped descriptor is also registered with the base configuration, in addition
			// to being stored per code scope and check identifier.
			addOption(configOptionDescriptor);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// A LinkedHashMap keeps the code scopes in the order the proxy returns them; a scope with
		// no enabled check still gets an empty list.
		LinkedHashMap<CodeScopeName, Collection<String>> enabledChecks = new LinkedHashMap<>();
		Set<Class<? extends IGlobalExtractionPhase<?, ?>>> requiredPhases = new HashSet<>();
		// configureProject reads findingDescriptors for every code scope of the proxy, so
		// registerQualityIndicators must already have run for each of those scopes.
		for(CodeScopeName codeScopeName : proxy.getCodeScopes().stream().map(CodeScope::getName).toList()) {
			enabledChecks.put(codeScopeName, new ArrayList<>());
			for (Pair<FindingDescriptor, CheckInfo> findingDescriptorCheckInfoPair : this.findingDescriptors.getValue(codeScopeName)) {
				FindingDescriptor findingDescriptor = findingDescriptorCheckInfoPair.getFirst();
				CheckInfo checkInfo = findingDescriptorCheckInfoPair.getSecond();
				if (!findingDescriptor.getEnablement().isEnabled()) {
					continue;
				}

				// Must be built the same way as in createFindingDescriptors and
				// registerQualityIndicators, otherwise the lookups of required phases and option
				// descriptors by identifier find nothing.
				String identifier = CheckUtils.buildIdentifier(checkInfo.getCategoryName(), checkInfo.getGroupName(), findingDescriptor.getName());
				enabledChecks.get(codeScopeName).add(identifier);

				// A check that cannot be instantiated or initialized keeps its original
				// description rather than being skipped.
				Optional<String> updatedFindingDescription = computeUpdatedFindingDescription(identifier, codeScopeName);
				if (updatedFindingDescription.isPresent()) {
					findingDescriptor = findingDescriptor.cloneWithUpdatedFindingDescription(updatedFindingDescription.get());
				}

				// Phases are collected across all code scopes into one set, so a phase needed by
				// several checks or scopes is requested only once.
				requiredPhases.addAll(requiredPhasesByCheckIdentifier.getCollectionOrEmpty(identifier));

				// Adds the finding to the findings schema.
				proxy.addFindingsSchemaEntry(checkInfo.getGroupName(), findingDescriptor.getName(), findingDescriptor, codeScopeName);
			}
		}

		// Ensures the required indexes are present.
		proxy.createProjectIndex(CheckPhaseResultIndex.class);
		proxy.createProjectIndex(InvertedCheckPhaseResultIndex.class);
		proxy.createProjectIndex(CheckPhaseResultDependencyIndex.class);
		proxy.createProjectIndex(CheckResultInvalidationIndex.class);

		createTriggers(proxy, new CodeScopeAware<>(enabledChecks), requiredPhases);
	}

	/**
	 * Returns the updated description of the given check ID if the check implements {@link IFindingDescriptionModifyingCheck}.
	 *
	 * @param checkIdentifier the ID of the check for which the finding description should be computed.
	 * @return An {@link Optional} that contains the updated description or is
	 *         empty if the check does not implement the interface or could not
	 *         be instantiated and initialized.
	 */
	private Optional<String> computeUpdatedFindingDescription(String checkIdentifier, CodeScopeName codeScopeName) {
		// Only a CheckException is caught; in that case the default description is kept and a
		// warning is logged instead of failing project configuration.
		try {
			CheckInstance checkInstance = CheckRegistry.getInstance().instantiateCheck(checkIdentifier);

			if (checkInstance.getCheckImplementation() instanceof IFindingDescriptionModifyingCheck) {
				// To obtain the updated finding description, the check's option values
				// are applied before the check is initialized.
				checkOptionDescriptors.getValue(codeScopeName).createOptionStore().applyCheckOptions(checkInstance);
				checkInstance.initialize();
				String updatedDescription = ((IFindingDescriptionModifyingCheck) checkInstance
						.getCheckImplementation()).computeUpdatedFindingDescription();

				return Optional.of(updatedDescription);
			}
		} catch (CheckException e) {
			LOGGER.warn("Could not update finding description for check " + checkIdentifier, e);
		}

		return Optional.empty();
	}

	/**
	 * Registers triggers for running the enabled checks and, if required, their
	 * global extraction phases.
	 *
	 * @throws ProjectConfigurationException If the triggers could not be
	 *                                       registered.
	 */
	private void createTriggers(ProjectCreationProxy proxy, CodeScopeAware<Collection<String>> enabledChecks,
								Set<Class<? extends IGlobalExtractionPhase<?, ?>>> requiredPhases)
			throws ProjectConfigurationException {

		// Check Option Store for each code scope
		CodeScopeAware<String> scopedSerializedOptionStores = CodeScopeAware.empty();
		// Each code scope gets its own serialized option store, so checks in different scopes can
		// run with different option values.
		for(CodeScope codeScope : proxy.getCodeScopes()) {
			scopedSerializedOptionStores.setValue(codeScope.getName(), checkOptionDescriptors.getValue(codeScope.getName()).createOptionStore()
					.serializeToBase64String());
		}
		TriggerBuilder checksTrigger = new TriggerBuilder(CheckProcessor.class, ETriggerConcurrency.PARALLEL);
		checksTrigger.setTriggerParameter("options.value", scopedSerializedOptionStores);
		checksTrigger.setTriggerParameter("enabled-checks.identifier", enabledChecks);
		proxy.createTrigger(checksTrigger);

		// With no required phases, neither the phase processor nor the phase inverter trigger is
		// created.
		if (!requiredPhases.isEmpty()) {
			// Only add CheckPhaseProcessor if there are checks with global extraction
			// phases.

			TriggerBuilder phaseProcessor = new TriggerBuilder(CheckPhaseProcessor.class,
					ETriggerConcurrency.PARALLEL);
			phaseProcessor.setTriggerParameter("phase.name",
					// The phases are not parameterizable by the user, so we do not need to provide
					// dynamic options.
					ITriggerParameter.of(CollectionUtils.map(requiredPhases, Class::getName)));
			proxy.createTrigger(phaseProcessor);

			// The inverter uses OUTPUT_ISOLATED concurrency rather than PARALLEL like the other
			// two triggers.
			TriggerBuilder phaseInverter = new TriggerBuilder(CheckPhaseInverter.class,
					ETriggerConcurrency.OUTPUT_ISOLATED);
			proxy.createTrigger(phaseInverter);
		}
	}


	/**
	 * Adds the option descriptors of the given check to the given configuration
	 * items.
	 */
	private void addOptions(List<ConfigurationItemBase> items, String checkIdentifier, CodeScopeName codeScopeName) {
		// A check without options yields no collection; emptyIfNull turns that into an empty list
		// so only the finding descriptor is registered.
		List<ConfigOptionDescriptorBase> checkOptionDescriptors = configOptionDescriptors.getValue(codeScopeName).getCollection(checkIdentifier);
		items.addAll(CollectionUtils.emptyIfNull(checkOptionDescriptors));
	}

	/**
	 * Builds the finding descriptors and option descriptors for the template's code scope, then
	 * registers each check whose languages overlap the given languages, together with its options,
	 * under its group and category. The tools argument is not consulted here.
	 */
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) throws ProjectConfigurationException {

		template.registerConfiguration(this);
		CodeScopeName codeScopeName = template.getCodeScope();
		createFindingDescriptors(codeScopeName);

		for (Pair<FindingDescriptor, CheckInfo> findingsDescriptorAndCheckInfo : this.findingDescriptors.getValue(codeScopeName)) {
			FindingDescriptor findingDescriptor = findingsDescriptorAndCheckInfo.getFirst();
			CheckInfo checkInfo = findingsDescriptorAndCheckInfo.getSecond();
			// A check whose supported languages do not intersect the project languages is left out
			// entirely, both its finding descriptor and its options.
			if (CollectionUtils.intersectionSet(findingDescriptor.getLanguages(), languages).isEmpty()) {
				// if this check does not apply to the current languages, we omit its option
				continue;
			}
			List<ConfigurationItemBase> items = new ArrayList<>();
			items.add(findingDescriptor);
			addOptions(items, CheckUtils.buildIdentifier(checkInfo.getCategoryName(),
							checkInfo.getGroupName(), findingDescriptor.getName()), codeScopeName);

			template.registerConfigurationItemsCodeScopeAware(checkInfo.getGroupName(), checkInfo.getCategoryName(), items);
		}
	}

}
