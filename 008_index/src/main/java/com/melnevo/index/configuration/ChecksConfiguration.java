/*
 * Builds the per-code-scope configuration for every check in the check registry and wires the
 * enabled ones into a project. registerQualityIndicators fills the scope-aware finding and option
 * descriptor maps for the template's code scope and registers them as configuration items.
 * configureProjectInternal later reads those maps for each scope the proxy lists, adds schema
 * entries for enabled checks, creates the check indices and creates the triggers. So
 * registerQualityIndicators should have run for a scope before that scope is configured.
 * requiredPhasesByCheckIdentifier is shared by all scopes and is never cleared.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.index.model.CodeScope;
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
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Represents all checks that can be enabled/disabled dynamically.
 */
public class ChecksConfiguration extends AnalysisConfigurationBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** For all findings that this project can report. */
	private final CodeScopeAware<PairList<FindingDescriptor, CheckInfo>> findingDescriptors = CodeScopeAware.empty();

	/** For all findings that have options. */
	private final CodeScopeAware<ListMap<String, ConfigOptionDescriptorBase>> configOptionDescriptors = CodeScopeAware.empty();

	/** Which CheckOptions map to which CheckOptionDescriptors and ConfigOptionDescriptors. */
	private final CodeScopeAware<CheckOptionDescriptorRegistry> checkOptionDescriptors = CodeScopeAware.empty();

	/** Mapping of check identifiers to globally required phases by these checks. */
	private final SetMap<String, Class<? extends IGlobalExtractionPhase<?, ?>>> requiredPhasesByCheckIdentifier = new SetMap<>();

	/**
	 * Each call replaces this scope's option registry, option list and finding list with freshly
	 * built ones. requiredPhasesByCheckIdentifier is not reset, so phases added for earlier scopes
	 * or calls stay in it.
	 */
	private void createFindingDescriptors(CodeScopeName codeScopeName) {
		// Both structures must exist before the loop, because createOptionDescriptorsForCheck
		// reads them back through getValue for the same scope.
		checkOptionDescriptors.setValue(codeScopeName, new CheckOptionDescriptorRegistry());
		configOptionDescriptors.setValue(codeScopeName, new ListMap<>());
		PairList<FindingDescriptor, CheckInfo> findingDescriptors = new PairList<>();
		for (CheckInfo checkInfo : CheckRegistry.getInstance().getAvailableChecksInfos()) {
			FindingDescriptor descriptor = new FindingDescriptor(checkInfo.getId(), checkInfo.getReadableName(),
					EAnalysisTool.MELNEVO, checkInfo.getSupportedLanguages(),
					checkInfo.getEffectiveDefaultEnablement(), checkInfo.getDescription());
			registerFinding(findingDescriptors, descriptor, checkInfo, codeScopeName);
			// Built from category, group and descriptor name. configureProjectInternal and
			// registerQualityIndicators use the same formula, so their lookups in
			// requiredPhasesByCheckIdentifier and configOptionDescriptors hit these keys.
			String identifier = CheckUtils.buildCheckIdentifier(checkInfo.getCategoryName(), checkInfo.getGroupName(),
					descriptor.getName());
			this.requiredPhasesByCheckIdentifier.addAll(identifier, checkInfo.getRequiredPhases());

			createOptionDescriptorsForCheck(checkInfo, codeScopeName);
		}
		// The finished list is stored only after every check has been processed, replacing any
		// earlier list for this scope.
		this.findingDescriptors.setValue(codeScopeName, findingDescriptors);
	}

	/**
	 * Registers the descriptor with the base configuration and also keeps it paired with its
	 * CheckInfo, because later steps need the check's category, group and phases next to the
	 * descriptor.
	 */
	private void registerFinding(PairList<FindingDescriptor, CheckInfo> findingDescriptors,
			FindingDescriptor descriptor, CheckInfo checkInfo, CodeScopeName codeScopeName) {
		addFindingDescriptor(descriptor, codeScopeName);
		findingDescriptors.add(descriptor, checkInfo);
	}

	/**
	 * For each option of the check, adds an entry to the scope's option registry, wraps it as a
	 * config option descriptor, and stores it under the check identifier as well as registering it
	 * with addOption. A check with no options adds nothing. The key here is
	 * checkInfo.getIdentifier(), not the built identifier.
	 */
	private void createOptionDescriptorsForCheck(CheckInfo checkInfo, CodeScopeName codeScopeName) {
		for (ICheckOption<?> option : checkInfo.getOptions().values()) {
			String identifier = checkInfo.getIdentifier();
			CheckOptionDescriptor<?> checkOptionDescriptor = this.checkOptionDescriptors.getValue(codeScopeName)
					.addFromOption(identifier, option);
			ConfigOptionDescriptorBase configOptionDescriptor = checkOptionDescriptor.wrapIntoConfigOptionDescriptor();
			this.configOptionDescriptors.getValue(codeScopeName).add(identifier, configOptionDescriptor);

			addOption(configOptionDescriptor);
		}
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// LinkedHashMap keeps the proxy's scope order. Every scope gets a list, so a scope with no
		// enabled check still passes an empty list to the trigger.
		LinkedHashMap<CodeScopeName, Collection<String>> enabledChecks = new LinkedHashMap<>();
		Set<Class<? extends IGlobalExtractionPhase<?, ?>>> requiredPhases = new HashSet<>();
		for (CodeScopeName codeScopeName : proxy.getCodeScopes().stream().map(CodeScope::getName).toList()) {
			enabledChecks.put(codeScopeName, new ArrayList<>());
			for (Pair<FindingDescriptor, CheckInfo> findingDescriptorCheckInfoPair : this.findingDescriptors.getValue(
					codeScopeName)) {
				FindingDescriptor findingDescriptor = findingDescriptorCheckInfoPair.getFirst();
				CheckInfo checkInfo = findingDescriptorCheckInfoPair.getSecond();
				if (!findingDescriptor.getEnablement().isEnabled()) {
					continue;
				}
				String identifier = CheckUtils.buildCheckIdentifier(checkInfo.getCategoryName(),
						checkInfo.getGroupName(), findingDescriptor.getName());
				enabledChecks.get(codeScopeName).add(identifier);

				Optional<String> updatedFindingDescription = computeUpdatedFindingDescription(identifier,
						codeScopeName);
				if (updatedFindingDescription.isPresent()) {
					// Only the local variable is reassigned. The pair list keeps the original
					// descriptor, and the schema entry receives the clone with the computed
					// description.
					findingDescriptor = findingDescriptor.cloneWithUpdatedFindingDescription(
							updatedFindingDescription.get());
				}
				// getCollectionOrEmpty lets a check without global phases contribute nothing
				// instead of failing.
				requiredPhases.addAll(this.requiredPhasesByCheckIdentifier.getCollectionOrEmpty(identifier));
				proxy.addFindingsSchemaEntry(checkInfo.getGroupName(), findingDescriptor.getName(), findingDescriptor,
						codeScopeName);
			}
		}

		proxy.createProjectIndex(CheckPhaseResultIndex.class);
		proxy.createProjectIndex(InvertedCheckPhaseResultIndex.class);
		proxy.createProjectIndex(CheckPhaseResultDependencyIndex.class);
		proxy.createProjectIndex(CheckResultInvalidationIndex.class);
		// Indices are created before the triggers that are built from the collected checks and
		// phases.
		createTriggers(proxy, new CodeScopeAware<>(enabledChecks, Collections.emptyList()), requiredPhases);
	}

	/**
	 * Instantiates the check to compute the updated finding description if the check implements
	 * IFindingDescriptionModifyingCheck.
	 *
	 * @return Optional.of(finding description computed as described above) or Optional.empty() if the above could not
	 * be done.
	 */
	private Optional<String> computeUpdatedFindingDescription(String checkIdentifier, CodeScopeName codeScopeName) {
		// Instantiates a fresh check instance per call, which means once per enabled check per
		// scope. Checks that do not implement IFindingDescriptionModifyingCheck return empty. A
		// CheckException is logged and also gives empty, so the caller keeps the unmodified
		// description.
		try {
			CheckInstance checkInstance = CheckRegistry.getInstance().instantiateCheck(checkIdentifier);
			if (checkInstance.getCheckImplementation() instanceof IFindingDescriptionModifyingCheck) {
				( this.checkOptionDescriptors.getValue(codeScopeName)).createOptionStore()
						.applyCheckOptions(checkInstance);
				// Initialization follows applying this scope's option values, so the computed
				// description reflects the scope's configured options.
				checkInstance.initialize();
				String updatedDescription = (( IFindingDescriptionModifyingCheck) checkInstance.getCheckImplementation())
						.computeUpdatedFindingDescription();
				return Optional.of(updatedDescription);
			}
		} catch (CheckException e) {
			LOGGER.warn("Could not update finding description for check " + checkIdentifier, e);
		}
		return Optional.empty();
	}

	private void createTriggers(ProjectCreationProxy proxy,
			CodeScopeAware<Collection<String>> enabledChecks,
			Set<Class<? extends IGlobalExtractionPhase<?, ?>>> requiredPhases) throws ProjectConfigurationException {
		// Each scope's current option values are serialized into one Base64 string and passed to
		// the check trigger keyed by scope.
		CodeScopeAware<String> scopedSerializedOptionStores = CodeScopeAware.empty();
		for (CodeScope codeScope : proxy.getCodeScopes()) {
			scopedSerializedOptionStores.setValue(codeScope.getName(),
					this.checkOptionDescriptors.getValue(codeScope.getName()).createOptionStore()
							.serializeToBase64String());
		}

		// A single parallel CheckProcessor trigger serves all scopes. The per-scope options and
		// enabled identifiers travel as its parameters.
		TriggerBuilder checksTrigger = new TriggerBuilder(CheckProcessor.class,
				ETriggerConcurrency.PARALLEL);
		checksTrigger.setTriggerParameter("options.value", scopedSerializedOptionStores);
		checksTrigger.setTriggerParameter("enabled-checks.identifier", enabledChecks);
		proxy.createTrigger(checksTrigger);

		// Phase triggers are created only when at least one enabled check in some scope needs a
		// global extraction phase. Phases are passed by class name, and the inverter runs
		// output-isolated rather than in parallel.
		if (!requiredPhases.isEmpty()) {
			TriggerBuilder phaseProcessor = new TriggerBuilder(CheckPhaseProcessor.class,
					ETriggerConcurrency.PARALLEL);
			phaseProcessor.setTriggerParameter("phase.name",
					ITriggerParameter.of(CollectionUtils.map(requiredPhases, Class::getName)));
			proxy.createTrigger(phaseProcessor);
			proxy.createTrigger(
					new TriggerBuilder(CheckPhaseInverter.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		}
	}

	/**
	 * Attaches every stored option of the check to the finding descriptor. emptyIfNull makes an
	 * identifier with no stored options a no-op.
	 */
	private void linkOptionsToFinding(FindingDescriptor finding, String checkIdentifier, CodeScopeName codeScopeName) {
		List<ConfigOptionDescriptorBase> checkOptions = this.configOptionDescriptors.getValue(codeScopeName)
				.getCollection(checkIdentifier);
		for (ConfigOptionDescriptorBase option : CollectionUtils.emptyIfNull(checkOptions)) {
			finding.addReferencedOption(option);
		}
	}

	/**
	 * Same lookup as linkOptionsToFinding, but it appends the options to the item list instead of
	 * the descriptor.
	 */
	private void addOptions(List<ConfigurationItemBase> items, String checkIdentifier, CodeScopeName codeScopeName) {
		List<ConfigOptionDescriptorBase> checkOptionDescriptors = this.configOptionDescriptors.getValue(codeScopeName)
				.getCollection(checkIdentifier);
		items.addAll(CollectionUtils.emptyIfNull(checkOptionDescriptors));
	}

	/**
	 * Registers this configuration, rebuilds the descriptors for the template's scope, then
	 * registers each applicable check's descriptor and options under its group and category. For
	 * example, if a check supports only language X and the selected languages are {Y}, the
	 * intersection is empty and the check is not registered for this scope.
	 */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		template.registerConfiguration(this);
		CodeScopeName codeScopeName = template.getCodeScope();

		// Must precede the loop, which reads findingDescriptors for this scope.
		createFindingDescriptors(codeScopeName);
		for (Pair<FindingDescriptor, CheckInfo> findingsDescriptorAndCheckInfo : this.findingDescriptors.getValue(
				codeScopeName)) {
			FindingDescriptor findingDescriptor = findingsDescriptorAndCheckInfo.getFirst();
			CheckInfo checkInfo = findingsDescriptorAndCheckInfo.getSecond();
			if (CollectionUtils.intersectionSet(findingDescriptor.getLanguages(), languages).isEmpty()) {
				// skip indicator if it does not apply to any of the selected project languages
				continue;
			}

			String checkIdentifier = CheckUtils.buildCheckIdentifier(checkInfo.getCategoryName(),
					checkInfo.getGroupName(), findingDescriptor.getName());

			linkOptionsToFinding(findingDescriptor, checkIdentifier, codeScopeName);
			List<ConfigurationItemBase> items = new ArrayList<>();
			// The descriptor comes first, followed by its options, in the registered item list.
			items.add(findingDescriptor);
			addOptions(items, checkIdentifier, codeScopeName);

			template.registerConfigurationItemsCodeScopeAware(checkInfo.getGroupName(), checkInfo.getCategoryName(),
					items);
		}
	}

}
