/*
 * Sets up the architecture conformance analysis for a project. configureProject creates the
 * project indexes, then the dependency, architecture, external-upload and metric triggers, and
 * then files the two finding types under the "Architecture Conformance" schema group. The four
 * exposed boolean options reach the type-index and dependency synchronizers as trigger parameters.
 * Several of those parameters, and some triggers, are added only when the default code scope's
 * configured languages contain a matching language. registerQualityIndicators separately offers
 * the same options and findings in the configuration template, filtered by the language set passed
 * to it.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.index.architecture.ArchitectureFindingsCleaner;
import com.melnevo.index.architecture.ArchitectureMetricsMappingIndexSynchronizer;
import com.melnevo.index.architecture.ArchitectureReferenceContentSynchronizer;
import com.melnevo.index.architecture.ArchitectureReferenceDependenciesSynchronizer;
import com.melnevo.index.architecture.ArchitectureReferenceIndex;
import com.melnevo.index.architecture.IndexBasedArchitectureAnalysis;
import com.melnevo.index.architecture.external.ArchitectureUploadStateCleanupTrigger;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadChangeRetriever;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadPersister;
import com.melnevo.index.architecture.incremental.ArchitectureAnalysisSynchronizer;
import com.melnevo.index.architecture.incremental.ArchitectureComponentDependencyIndex;
import com.melnevo.index.architecture.incremental.ArchitectureComponentDependencySynchronizer;
import com.melnevo.index.architecture.incremental.ArchitectureFileDependenciesIndex;
import com.melnevo.index.architecture.incremental.ArchitectureMappingIndex;
import com.melnevo.index.architecture.incremental.ArchitectureScopeSynchronizer;
import com.melnevo.index.architecture.incremental.ArchitectureTypeDependenciesIndex;
import com.melnevo.index.dependencies.DependencyListIndex;
import com.melnevo.index.dependencies.DependencySynchronizer;
import com.melnevo.index.dependencies.ProjectModuleIndex;
import com.melnevo.index.dependencies.ProjectModuleIndexSynchronizer;
import com.melnevo.index.dependencies.TypeDependencyIndex;
import com.melnevo.index.dependencies.TypeIndexSynchronizer;
import com.melnevo.index.dependencies.UnresolvedDependenciesIndex;
import com.melnevo.index.dependencies.VariableWriteDependencyIndex;
import com.melnevo.index.dependencies.abap.AbapThirdPartyPathsIndex;
import com.melnevo.index.dependencies.abap.AbapThirdPartyPathsSynchronizer;
import com.melnevo.index.dependencies.cpp.CppDependencyExtractor;
import com.melnevo.index.dependencies.dart.DartPackagePathsIndex;
import com.melnevo.index.dependencies.dart.DartPubSpecPathsSynchronizer;
import com.melnevo.index.dependencies.javascript.TsConfigPathsIndex;
import com.melnevo.index.dependencies.javascript.TsConfigPathsSynchronizer;
import com.melnevo.index.dependencies.type.PatternMatchingCacheIndex;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsIndexSynchronizer;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.registry.CheckDescriptionLoader;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Configuration to change architecture analysis behaviour.
 */
public class ArchitectureAnalysisConfiguration extends AnalysisConfigurationBase {

	/**
	 * Name under which a second CommitTreeIndex instance is created in createIndexes, kept apart
	 * from any unnamed commit tree index.
	 */
	public static final String EXTERNAL_ARCHITECTURE_COMMIT_TREE_INDEX = "external-architecture-commit-tree";

	/** Languages this architecture analysis supports. */
	public static final UnmodifiableSet<ELanguage> SUPPORTED_LANGUAGES = CollectionUtils.asUnmodifiable(
			EnumSet.of(ELanguage.JAVA, ELanguage.CS, ELanguage.ABAP, ELanguage.ABAP_DDIC, ELanguage.ABAP_CDS,
					ELanguage.XML, ELanguage.CPP, ELanguage.C, ELanguage.JAVASCRIPT, ELanguage.MATLAB,
					ELanguage.PHP, ELanguage.HANA_VIEW, ELanguage.IEC61131, ELanguage.PYTHON, ELanguage.SIMULINK,
					ELanguage.GOSU, ELanguage.KOTLIN, ELanguage.DART));

	/**
	 * Off by default; it is always passed to the DependencySynchronizer trigger, whatever
	 * languages are configured.
	 */
	@ConfigExposed(name = "Include 3rd-party dependencies", description = "Whether to consider " +
			"dependencies to 3rd-party code for which the content is not available in Melnevo. " +
			"The extracted dependencies will always be type-based.")
	private boolean includeThirdPartyDependencies = false;

	/**
	 * Passed to both the type-index and dependency synchronizer triggers, but only when a
	 * C/C++-accepted language is configured.
	 */
	@ConfigExposed(name = "Header resolution is case sensitive (only C/C++)",
			description = "Whether the resolution of header files to types is done case-sensitive." +
					" Builds on Windows systems require case-insensitive resolution, but this can lead " +
					"to false dependencies on unix builds.")
	private boolean performCaseSensitiveHeaderResolution = false;

	/**
	 * Gated on the same language check as the header option and passed to the same two triggers.
	 */
	@ConfigExposed(name = "Search for dependencies in excluded code (only C/C++)", description = "If enabled, the "
			+ "architecture analysis for C/C++ code also tries to extract dependencies from code that is "
			+ "excluded from the normal analysis. For example, generated code filtered by text filters in the "
			+ "project configuration or code excluded by the preprocessor (e.g., in \"#if 0\" directives). "
			+ "The architecture analysis for most other languages always extracts dependencies from excluded "
			+ "code (excluded by text filters). "
			+ "[documentation](./documentation/howto/improving-analysis-results-for-cpp/#analyzing-excluded-code-in-architecture-analysis)")
	private boolean findCppDependenciesInExcludedCode = false;

	/**
	 * Reaches the DependencySynchronizer trigger only when ABAP is in the default code scope, and
	 * is offered in the template only when ABAP is among the given languages.
	 */
	@ConfigExposed(name = "Include intermediary types in call chain (only ABAP)", description = "Whether to  interpret "
			+ "intermediary types in a call chain as dependencies. An intermediary type is, for example, the return type of m in this call: DATA(x) = l_y=>m()->f().")
	private boolean includeIntermediaryTypesInCallChain = false;

	/**
	 * Enabled as RED by default; the check description is loaded from a resource next to this
	 * class, and orElseThrow makes construction fail if that resource is absent.
	 */
	private final FindingDescriptor policyViolationFinding = new FindingDescriptor("Architecture violation",
			EAnalysisTool.MELNEVO, SUPPORTED_LANGUAGES, EFindingEnablement.RED,
			CheckDescriptionLoader.getCheckDescription(getClass(), "cqse-policy-violation.md").orElseThrow());

	/**
	 * Same loading rule as the policy-violation finding, but enabled as YELLOW.
	 */
	private final FindingDescriptor unmatchedTypesFinding = new FindingDescriptor("Unmatched Types",
			EAnalysisTool.MELNEVO, SUPPORTED_LANGUAGES, EFindingEnablement.YELLOW,
			CheckDescriptionLoader.getCheckDescription(getClass(), "cqse-unmatched-types.md").orElseThrow());

	{
		// Java runs this initializer after the field initializers above it, so both finding
		// descriptors already exist when the options are exposed.
		autoExpose();
	}

	/**
	 * Builds the project's indexes before any trigger that works on them, and registers the
	 * findings schema entries last.
	 */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Static; it does not depend on the option values, so every project gets the same index
		// set regardless of configured languages.
		createIndexes(proxy);
		createTriggers(proxy);
		createArchitectureMetricTriggers(proxy);
		// Both findings go into one schema group, each keyed by its own descriptor name.
		proxy.addFindingsSchemaEntry("Architecture Conformance", policyViolationFinding.getName(),
				policyViolationFinding);
		proxy.addFindingsSchemaEntry("Architecture Conformance", unmatchedTypesFinding.getName(),
				unmatchedTypesFinding);
	}

	private static void createIndexes(ProjectCreationProxy proxy) {
		// The same index class is created twice under different names, one for forward and one for
		// inverse dependencies.
		proxy.createProjectIndex(DependencyListIndex.class, "dependencies");
		proxy.createProjectIndex(DependencyListIndex.class, "inverse-dependencies");
		proxy.createProjectIndex(TypeDependencyIndex.class);
		proxy.createProjectIndex(UnresolvedDependenciesIndex.class);

		proxy.createProjectIndex(ArchitectureAssessmentIndex.class);
		proxy.createProjectIndex(ArchitectureReferenceIndex.class);
		proxy.createProjectIndex(ArchitectureMappingIndex.class);
		proxy.createProjectIndex(ArchitectureFileDependenciesIndex.class);
		proxy.createProjectIndex(ArchitectureTypeDependenciesIndex.class);
		proxy.createProjectIndex(ArchitectureComponentDependencyIndex.class);

		proxy.createProjectIndex(ProjectModuleIndex.class);
		proxy.createProjectIndex(PatternMatchingCacheIndex.class);

		// Uses the public constant so that other code can look up this commit tree by the same
		// name.
		proxy.createProjectIndex(CommitTreeIndex.class, EXTERNAL_ARCHITECTURE_COMMIT_TREE_INDEX);
		proxy.createProjectIndex(VariableWriteDependencyIndex.class);
		proxy.createProjectIndex(AbapThirdPartyPathsIndex.class);
		proxy.createProjectIndex(TsConfigPathsIndex.class);
		proxy.createProjectIndex(DartPackagePathsIndex.class);
	}

	/**
	 * Type-index, module-index and dependency synchronizers are created first, then the
	 * architecture analysis triggers, the cleanup triggers, external upload and ABAP support, in
	 * this order.
	 */
	private void createTriggers(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		createTriggerForTypeIndexSynchronizer(proxy);
		proxy.createTrigger(new TriggerBuilder(ProjectModuleIndexSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED));
		createTriggerForDependencySynchronizer(proxy);
		proxy.createTrigger(new TriggerBuilder(IndexBasedArchitectureAnalysis.class, ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(new TriggerBuilder(ArchitectureAnalysisSynchronizer.class, ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(new TriggerBuilder(ArchitectureScopeSynchronizer.class, ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(new TriggerBuilder(ArchitectureFindingsCleaner.class, ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(
				new TriggerBuilder(ArchitectureReferenceContentSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));

		proxy.createTrigger(new TriggerBuilder(ArchitectureComponentDependencySynchronizer.class,
				ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(new TriggerBuilder(ArchitectureReferenceDependenciesSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED));
		// The cleanup trigger is registered once for every EAnalysisState value, so it is attached
		// after revision analysis whatever state the analysis ends in.
		for (EAnalysisState state : EAnalysisState.values()) {
			proxy.addPostRevisionAnalysisTrigger(state, ArchitectureUploadStateCleanupTrigger.class);
		}
		createExternalArchitectureUploadTriggers(proxy);
		configureAbapSupport(proxy);
	}

	/**
	 * Only the C/C++ options are attached here; the third-party and ABAP options are not passed to
	 * this trigger.
	 */
	private void createTriggerForTypeIndexSynchronizer(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		TriggerBuilder triggerBuilder = new TriggerBuilder(TypeIndexSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);

		// True when any accepted C/C++ language is in the default code scope. For a scope holding
		// only JAVA the stream finds no match, and neither parameter is set at all.
		if (CppDependencyExtractor.ACCEPTED_LANGUAGES.stream()
				.anyMatch(proxy.getConfiguredLanguages().getValueForDefaultCodeScope()::contains)) {
			triggerBuilder.setTriggerParameter("perform-case-sensitive-header-resolution",
					performCaseSensitiveHeaderResolution);
			triggerBuilder.setTriggerParameter("find-dependencies-in-excluded-code",
					findCppDependenciesInExcludedCode);
		}
		proxy.createTrigger(triggerBuilder);
	}

	/**
	 * Adds the JavaScript and Dart path synchronizer triggers before the dependency trigger
	 * itself, depending on the languages in the default code scope.
	 */
	private void createTriggerForDependencySynchronizer(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		TriggerBuilder triggerBuilder = new TriggerBuilder(DependencySynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		// Always set, unlike the language-gated parameters below.
		triggerBuilder.setTriggerParameter("include-third-party-dependencies", includeThirdPartyDependencies);

		if (CppDependencyExtractor.ACCEPTED_LANGUAGES.stream()
				.anyMatch(proxy.getConfiguredLanguages().getValueForDefaultCodeScope()::contains)) {
			triggerBuilder.setTriggerParameter("perform-case-sensitive-header-resolution",
					performCaseSensitiveHeaderResolution);
			triggerBuilder.setTriggerParameter("find-dependencies-in-excluded-code",
					findCppDependenciesInExcludedCode);
		}
		// Checks ABAP alone; ABAP_DDIC or ABAP_CDS without ABAP does not add this parameter.
		if (proxy.getConfiguredLanguages().getValueForDefaultCodeScope().contains(ELanguage.ABAP)) {
			triggerBuilder.setTriggerParameter("include-intermediary-types-in-call-chain",
					includeIntermediaryTypesInCallChain);
		}

		// A JavaScript scope gets a TsConfigPathsSynchronizer trigger; this is the only place it
		// is created.
		if (proxy.getConfiguredLanguages().getValueForDefaultCodeScope().contains(ELanguage.JAVASCRIPT)) {
			proxy.createTrigger(new TriggerBuilder(TsConfigPathsSynchronizer.class, ETriggerConcurrency.PARALLEL));
		}

		// A Dart scope gets a DartPubSpecPathsSynchronizer trigger; this is likewise its only
		// creation point.
		if (proxy.getConfiguredLanguages().getValueForDefaultCodeScope().contains(ELanguage.DART)) {
			proxy.createTrigger(new TriggerBuilder(DartPubSpecPathsSynchronizer.class, ETriggerConcurrency.PARALLEL));
		}

		// Created only after every parameter above has been set on the builder.
		proxy.createTrigger(triggerBuilder);
	}

	/**
	 * Returns early unless ABAP is in the default code scope. The AbapThirdPartyPathsIndex is
	 * still created unconditionally in createIndexes.
	 */
	private static void configureAbapSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		if (!proxy.getConfiguredLanguages().getValueForDefaultCodeScope().contains(ELanguage.ABAP)) {
			return;
		}
		proxy.createTrigger(new TriggerBuilder(AbapThirdPartyPathsSynchronizer.class, ETriggerConcurrency.PARALLEL));
	}

	private static void createExternalArchitectureUploadTriggers(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {

		// The periodic trigger setup comes from the shared external-upload base class instead of a
		// plain TriggerBuilder.
		TriggerBuilder externalArchitectureUploadChangeRetrieverTriggerBuilder = ExternalUploadChangeRetrieverBase
				.configurePeriodicTrigger(ExternalArchitectureUploadChangeRetriever.class);
		proxy.createTrigger(externalArchitectureUploadChangeRetrieverTriggerBuilder);
		// The same builder is also registered to run after build-completeness analysis, in
		// addition to its periodic schedule.
		proxy.addPostBuildCompletenessAnalysisTrigger(externalArchitectureUploadChangeRetrieverTriggerBuilder);
		proxy.createTrigger(
				new TriggerBuilder(ExternalArchitectureUploadPersister.class, ETriggerConcurrency.PARALLEL));
	}

	/**
	 * Two architecture metric synchronizers: the mapping one runs in parallel, the metrics one
	 * output-isolated.
	 */
	private static void createArchitectureMetricTriggers(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		proxy.createTrigger(new TriggerBuilder(ArchitectureMetricsMappingIndexSynchronizer.class,
				ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(
				new TriggerBuilder(ArchitectureMetricsIndexSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	/**
	 * Always true for this configuration.
	 */
	@Override
	public boolean isCoreConfiguration() {
		return true;
	}

	/**
	 * Registers {@link ConfigurationItemBase}s that are specific to Architecture Analysis in {@link
	 * ArchitectureAnalysisConfiguration}.
	 */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools)
			throws ProjectConfigurationException {
		// Registration happens before the language check, so the configuration itself is
		// registered even when none of its languages apply.
		template.registerConfiguration(this);

		// With no overlap between the given languages and SUPPORTED_LANGUAGES, for example an
		// empty set, no options or findings are offered.
		if (CollectionUtils.intersectionSet(languages, SUPPORTED_LANGUAGES).isEmpty()) {
			return;
		}

		// The singleton list is copied into an ArrayList because further items are appended below.
		List<ConfigurationItemBase> items = new ArrayList<>(
				Collections.singletonList(getOptionForField("includeThirdPartyDependencies")));
		// The intermediary-types option is offered only when ABAP itself is among the given
		// languages.
		if (languages.contains(ELanguage.ABAP)) {
			items.add(getOptionForField("includeIntermediaryTypesInCallChain"));
		}

		// Either CPP or C is enough to offer both C/C++ options; the trigger setup instead checks
		// CppDependencyExtractor.ACCEPTED_LANGUAGES against the project's scope.
		if (Stream.of(ELanguage.CPP, ELanguage.C).anyMatch(languages::contains)) {
			items.add(getOptionForField("performCaseSensitiveHeaderResolution"));
			items.add(getOptionForField("findCppDependenciesInExcludedCode"));
		}

		// Findings come after the options, so the template lists the options first. Example:
		// languages {JAVA} give the third-party option, then the two findings.
		items.addAll(Arrays.asList(policyViolationFinding, unmatchedTypesFinding));
		template.registerConfigurationItems("Architecture Conformance", "Architecture", items);
	}

}
