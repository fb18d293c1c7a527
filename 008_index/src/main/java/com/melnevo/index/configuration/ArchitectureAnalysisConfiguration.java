/*
 * Registers the architecture and dependency analysis with a project by creating its project
 * indexes, its dependency, architecture, external-upload and metric triggers, and two finding
 * schema entries under "Architecture Conformance". The four exposed boolean options are
 * auto-exposed in the constructor and linked to both finding descriptors. They then reach the
 * TypeIndexSynchronizer and DependencySynchronizer triggers as trigger parameters, some only when
 * C/C++ or ABAP is among the default code scope's configured languages. The JavaScript, Dart and
 * ABAP synchronizer triggers are likewise created only when that language is configured.
 * registerQualityIndicators builds the settings section and shows each option only for the
 * languages it applies to.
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
import com.melnevo.index.architecture.external.ExternalArchitectureUploadChangePersister;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadChangeRetriever;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadContentUpdater;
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
import com.melnevo.index.dependencies.javascript.PackageJsonIndex;
import com.melnevo.index.dependencies.javascript.PackageJsonSynchronizer;
import com.melnevo.index.dependencies.javascript.TsConfigPathsIndex;
import com.melnevo.index.dependencies.javascript.TsConfigPathsSynchronizer;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsIndexSynchronizer;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.registry.CheckDescriptionLoader;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.LanguageGroups;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Configuration of the architecture analysis / dependency analysis.
 */
public class ArchitectureAnalysisConfiguration extends AnalysisConfigurationBase {

	/**
	 * All languages for which we currently support architecture analysis (i.e. extract dependencies).
	 */
	public static final UnmodifiableSet<ELanguage> SUPPORTED_LANGUAGES = CollectionUtils.asUnmodifiable(
			EnumSet.of(ELanguage.JAVA, ELanguage.CS, ELanguage.ABAP, ELanguage.ABAP_DDIC, ELanguage.ABAP_CDS,
					ELanguage.XML, ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C, ELanguage.JAVASCRIPT,
					ELanguage.MATLAB, ELanguage.PHP, ELanguage.HANA_VIEW, ELanguage.IEC61131, ELanguage.PYTHON,
					ELanguage.SIMULINK, ELanguage.GOSU, ELanguage.KOTLIN, ELanguage.DART));

	/**
	 * Sent to the DependencySynchronizer trigger as "include-third-party-dependencies" whatever
	 * languages are configured. It is also the one option always listed when the section is shown.
	 */
	@ConfigExposed(name = "Include 3rd-party dependencies", description = "Whether to consider dependencies to 3rd-party "
			+ "code for which the content is not available in Melnevo. The extracted dependencies will always"
			+ " be type-based.")
	private boolean includeThirdPartyDependencies = false;

	/**
	 * Sent as "perform-case-sensitive-header-resolution" to both the TypeIndexSynchronizer and
	 * DependencySynchronizer triggers, but only when a language accepted by CppDependencyExtractor
	 * is configured.
	 */
	@ConfigExposed(name = "Header resolution is case sensitive (only C/C++)", description = "Whether the resolution of header "
			+ "files to types is done case-sensitive. Builds on Windows systems require case-insensitive "
			+ "resolution, but this can lead to false dependencies on unix builds.")
	private boolean performCaseSensitiveHeaderResolution = false;

	/**
	 * Sent as "find-dependencies-in-excluded-code" to the same two triggers, under the same C/C++
	 * language condition as the header resolution option.
	 */
	@ConfigExposed(name = "Search for dependencies in excluded code (only C/C++)", description =
			"If enabled, the architecture analysis for C/C++ code also tries to extract dependencies from code that "
					+ "is excluded from the normal analysis. For example, generated code filtered by text filters in "
					+ "the project configuration or code excluded by the preprocessor "
					+ "(e.g., in \"#if 0\" directives). The architecture analysis for most other languages always "
					+ "extracts dependencies from "
					+ "excluded code (excluded by text filters). "
					+ "[documentation](./documentation/howto/improving-analysis-results-for-cpp/#analyzing" +
					"-excluded-code-in-architecture-analysis)")
	private boolean findCppDependenciesInExcludedCode = false;

	/**
	 * Sent only to the DependencySynchronizer trigger, as
	 * "include-intermediary-types-in-call-chain", and only when ABAP is in the default code scope.
	 */
	@ConfigExposed(name = "Include intermediary types in call chain (only ABAP)", description =
			"Whether to  interpret intermediary types in a call chain as dependencies. An intermediary type is, for " +
					"example, the return type of m in this call: DATA(x) = l_y=>m()->f().")
	private boolean includeIntermediaryTypesInCallChain = false;

	/**
	 * Finding raised when a policy is violated.
	 */
	private final FindingDescriptor policyViolationFinding;

	/**
	 * Finding raised when types can't be matched for analysis.
	 */
	private final FindingDescriptor unmatchedTypesFinding;

	/**
	 * Both descriptors cover all supported languages. If either check description resource cannot
	 * be loaded, orElseThrow makes construction fail rather than leaving a finding without a
	 * description.
	 */
	public ArchitectureAnalysisConfiguration() {
		// Policy violations are enabled as RED, while unmatched types use the lower YELLOW
		// enablement.
		this.policyViolationFinding = new FindingDescriptor("Architecture violation", EAnalysisTool.MELNEVO,
				SUPPORTED_LANGUAGES, EFindingEnablement.RED,
				CheckDescriptionLoader.getCheckDescription(this.getClass(), "cqse-policy-violation.md").orElseThrow());
		this.unmatchedTypesFinding = new FindingDescriptor("Unmatched Types", EAnalysisTool.MELNEVO,
				SUPPORTED_LANGUAGES, EFindingEnablement.YELLOW,
				CheckDescriptionLoader.getCheckDescription(this.getClass(), "cqse-unmatched-types.md").orElseThrow());
		autoExpose();

		// link all options to both findings
		String[] fields = new String[]{"includeThirdPartyDependencies", "performCaseSensitiveHeaderResolution",
				"findCppDependenciesInExcludedCode", "includeIntermediaryTypesInCallChain"};
		// The option names are plain strings that must match the field names exactly, so renaming
		// one of the four fields also requires updating this array.
		linkFindingDescriptorOptionsWithoutCodeScopeSupport(policyViolationFinding, fields);
		linkFindingDescriptorOptionsWithoutCodeScopeSupport(unmatchedTypesFinding, fields);
	}

	/**
	 * Creates all indexes first, then the analysis triggers, then the metric triggers. Both
	 * findings are then registered in the same "Architecture Conformance" group, each keyed by its
	 * descriptor's name.
	 */
	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		createIndexes(proxy);
		createTriggers(proxy);
		createArchitectureMetricTriggers(proxy);
		proxy.addFindingsSchemaEntry("Architecture Conformance", policyViolationFinding.getName(),
				policyViolationFinding);
		proxy.addFindingsSchemaEntry("Architecture Conformance", unmatchedTypesFinding.getName(), unmatchedTypesFinding);
	}

	private static void createIndexes(ProjectCreationProxy proxy) {
		// The same index class is created twice, told apart only by the names "dependencies" and
		// "inverse-dependencies".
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
		// A named CommitTreeIndex instance, so it stays distinct from any other CommitTreeIndex in
		// the project.
		proxy.createProjectIndex(CommitTreeIndex.class, "external-architecture-commit-tree");
		proxy.createProjectIndex(VariableWriteDependencyIndex.class);
		proxy.createProjectIndex(AbapThirdPartyPathsIndex.class);
		proxy.createProjectIndex(TsConfigPathsIndex.class);
		proxy.createProjectIndex(PackageJsonIndex.class);
		proxy.createProjectIndex(DartPackagePathsIndex.class);
	}

	/**
	 * Creates the TypeIndexSynchronizer trigger first, then the module and dependency
	 * synchronizers, then the architecture analysis triggers. After these come the cleanup,
	 * external upload and ABAP-only triggers.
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
				new TriggerBuilder(ArchitectureReferenceContentSynchronizer.class,
						ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(ArchitectureComponentDependencySynchronizer.class,
				ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(new TriggerBuilder(ArchitectureReferenceDependenciesSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED));
		// The cleanup trigger is added as a post-revision trigger once for each EAnalysisState
		// value, so no analysis state is left without it.
		for (EAnalysisState state : EAnalysisState.values()) {
			proxy.addPostRevisionAnalysisTrigger(state, ArchitectureUploadStateCleanupTrigger.class);
		}

		createExternalArchitectureUploadTriggers(proxy);

		configureAbapSupport(proxy);
	}

	/**
	 * The two C/C++ parameters are set only if any language in
	 * CppDependencyExtractor.ACCEPTED_LANGUAGES appears in the default code scope. For example, a
	 * Java-only project gets this trigger with no parameters at all.
	 */
	private void createTriggerForTypeIndexSynchronizer(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		TriggerBuilder triggerBuilder = new TriggerBuilder(TypeIndexSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		if (CppDependencyExtractor.ACCEPTED_LANGUAGES
				.stream()
				.anyMatch(proxy.getConfiguredLanguages().getValueForDefaultCodeScope()::contains)) {
			triggerBuilder.setTriggerParameter("perform-case-sensitive-header-resolution",
					performCaseSensitiveHeaderResolution);
			triggerBuilder.setTriggerParameter("find-dependencies-in-excluded-code", findCppDependenciesInExcludedCode);
		}
		proxy.createTrigger(triggerBuilder);
	}

	/**
	 * For a project configured with ABAP and JavaScript, the trigger gets
	 * "include-third-party-dependencies" and "include-intermediary-types-in-call-chain". The
	 * TsConfigPaths and PackageJson synchronizer triggers are created before this builder's own
	 * trigger.
	 */
	private void createTriggerForDependencySynchronizer(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		TriggerBuilder triggerBuilder = new TriggerBuilder(DependencySynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);

		triggerBuilder.setTriggerParameter("include-third-party-dependencies", includeThirdPartyDependencies);
		if (CppDependencyExtractor.ACCEPTED_LANGUAGES
				.stream()
				.anyMatch(proxy.getConfiguredLanguages().getValueForDefaultCodeScope()::contains)) {
			triggerBuilder.setTriggerParameter("perform-case-sensitive-header-resolution",
					performCaseSensitiveHeaderResolution);
			triggerBuilder.setTriggerParameter("find-dependencies-in-excluded-code", findCppDependenciesInExcludedCode);
		}

		// Only ABAP receives the intermediary-types parameter; other languages never see it.
		if (proxy.getConfiguredLanguages().getValueForDefaultCodeScope().contains(ELanguage.ABAP)) {
			triggerBuilder.setTriggerParameter("include-intermediary-types-in-call-chain",
					includeIntermediaryTypesInCallChain);
		}
		// The JavaScript and Dart path synchronizers are created here, ahead of the
		// DependencySynchronizer trigger, although their indexes are created for every project.
		if (proxy.getConfiguredLanguages().getValueForDefaultCodeScope().contains(ELanguage.JAVASCRIPT)) {
			proxy.createTrigger(new TriggerBuilder(TsConfigPathsSynchronizer.class, ETriggerConcurrency.PARALLEL));
			proxy.createTrigger(new TriggerBuilder(PackageJsonSynchronizer.class, ETriggerConcurrency.PARALLEL));
		}
		if (proxy.getConfiguredLanguages().getValueForDefaultCodeScope().contains(ELanguage.DART)) {
			proxy.createTrigger(new TriggerBuilder(DartPubSpecPathsSynchronizer.class, ETriggerConcurrency.PARALLEL));
		}
		// The DependencySynchronizer trigger is created last, after all parameters have been set
		// and the language-specific triggers exist.
		proxy.createTrigger(triggerBuilder);
	}

	/**
	 * Does nothing unless ABAP is configured. The AbapThirdPartyPathsIndex is still created
	 * unconditionally in createIndexes.
	 */
	private static void configureAbapSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		if (!proxy.getConfiguredLanguages().getValueForDefaultCodeScope().contains(ELanguage.ABAP)) {
			return;
		}

		proxy.createTrigger(new TriggerBuilder(AbapThirdPartyPathsSynchronizer.class, ETriggerConcurrency.PARALLEL));
	}

	/**
	 * All three external-upload triggers are created under the architecture upload connector id.
	 * The change retriever alone is built as a periodic trigger through the shared base class.
	 */
	private static void createExternalArchitectureUploadTriggers(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		TriggerBuilder externalArchitectureUploadChangeRetrieverTriggerBuilder =
				ExternalUploadChangeRetrieverBase.configurePeriodicTrigger(ExternalArchitectureUploadChangeRetriever.class);
		String changeRetrieverTriggerName =
				proxy.createTrigger(externalArchitectureUploadChangeRetrieverTriggerBuilder,
						EExternalUploadType.ARCHITECTURE.getConnectorId());
		proxy.createTrigger(new TriggerBuilder(ExternalArchitectureUploadChangePersister.class),
				EExternalUploadType.ARCHITECTURE.getConnectorId());
		// Uses the trigger name returned by createTrigger, so the post-build-completeness
		// registration always refers to the retriever trigger just created.
		proxy.addPostBuildCompletenessAnalysisTrigger(changeRetrieverTriggerName);
		proxy.createTrigger(new TriggerBuilder(ExternalArchitectureUploadContentUpdater.class,
						ETriggerConcurrency.PARALLEL),
				EExternalUploadType.ARCHITECTURE.getConnectorId());
	}

	/**
	 * The mapping synchronizer runs in parallel, while the metrics index synchronizer is created
	 * as output-isolated.
	 */
	private static void createArchitectureMetricTriggers(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		proxy.createTrigger(new TriggerBuilder(ArchitectureMetricsMappingIndexSynchronizer.class,
				ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(new TriggerBuilder(ArchitectureMetricsIndexSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	/**
	 * The configuration is registered even when no supported language is present. The
	 * "Architecture Conformance" section is added only if the languages intersect
	 * SUPPORTED_LANGUAGES.
	 */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		template.registerConfiguration(this);

		if (CollectionUtils.intersectionSet(languages, SUPPORTED_LANGUAGES).isEmpty()) {
			// no architecture conformance section without a supported language
			return;
		}

		// Items keep this order: third-party option, the ABAP option, the two C/C++ options, then
		// both findings. For {JAVA} the list has three items; for {C, ABAP} it has all six.
		List<ConfigurationItemBase> items =
				new ArrayList<>(Collections.singletonList(getOptionForField("includeThirdPartyDependencies")));
		if (languages.contains(ELanguage.ABAP)) {
			items.add(getOptionForField("includeIntermediaryTypesInCallChain"));
		}
		// Here the C/C++ options are shown based on LanguageGroups.C_CPP_AND_MS_CLI, not on the
		// extractor's accepted languages used by the trigger methods.
		if (LanguageGroups.C_CPP_AND_MS_CLI.stream().anyMatch(languages::contains)) {
			items.add(getOptionForField("performCaseSensitiveHeaderResolution"));
			items.add(getOptionForField("findCppDependenciesInExcludedCode"));
		}
		items.addAll(Arrays.asList(policyViolationFinding, unmatchedTypesFinding));

		template.registerConfigurationItems("Architecture Conformance", "Architecture", items);
	}

	@Override
	public boolean isCoreConfiguration() {
		return true;
	}
}
