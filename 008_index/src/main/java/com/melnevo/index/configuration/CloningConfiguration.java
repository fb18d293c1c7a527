/*
 * Sets up clone detection for a project: it checks which combinations of normal, component-based
 * and spec-item clone findings and coverage metrics are allowed, then adds indexes, coverage
 * metrics, finding schema entries and triggers to the project. configureProjectInternal fixes the
 * order, and validation runs first so a bad combination throws before anything is added to the
 * proxy. registerQualityIndicators is the other entry point: it exposes the options and
 * descriptors for a code scope, depending on the template's languages. The normal clone finding
 * and the clone coverage metric are held per code scope in CodeScopeAware values. The spec-item
 * and component descriptors are single objects shared by all scopes. The option fields are shared
 * by all scopes and are copied into trigger parameters under string keys.
 */
package com.melnevo.index.configuration;

import com.google.common.base.Verify;
import com.melnevo.core.analysis.IndexBasedAnalysisConstants;
import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.MetricSchemaProxy;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.MetricDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.metrics.schema.EMetricProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry.EAggregation;
import com.melnevo.core.metrics.values.EMetricValueType;
import com.melnevo.core.runtime.impl.analysis.CoreConfiguration;
import com.melnevo.index.code_clones.CloneChunkByHashIndex;
import com.melnevo.index.code_clones.CloneChunkByPathIndex;
import com.melnevo.index.code_clones.CloneChunkIndexInverter;
import com.melnevo.index.code_clones.CloneChunkIndexSynchronizer;
import com.melnevo.index.code_clones.CloneClassIndex;
import com.melnevo.index.code_clones.CloneListIndex;
import com.melnevo.index.code_clones.CloneSynchronizer;
import com.melnevo.index.code_clones.CloneWiaUtils;
import com.melnevo.wia.WiaUtils;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.registry.CheckDescriptionLoader;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.Unmodifiable;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Configuration for clone detection. */
public class CloningConfiguration extends AnalysisConfigurationBase {

	/** Default minimal length of detected clones, in statements. */
	private static final int DEFAULT_CODE_CLONE_MIN_LENGTH = 10;

	/** Default minimal length of detected clones regarding spec items, in words. */
	private static final int DEFAULT_SPEC_ITEM_CLONE_MIN_LENGTH = 50;

	/** The default minimal clone length for the COBOL language. */
	private static final int DEFAULT_CLONE_MIN_LENGTH_COBOL = 20;

	/** The default limit for code clone classes. */
	private static final int DEFAULT_CLONE_CLASS_SIZE_LIMIT = 50;

	/** Chunk length used for the clone index if no gaps are allowed. */
	private static final int CLONE_INDEX_CHUNK_SIZE = 5;

	/** Chunk length used for the clone index if gaps are allowed. */
	private static final int CLONE_INDEX_CHUNK_SIZE_GAPPED = 3;

	/** Location of check description file. */
	public static final String CLONE_DESCRIPTION_PATH = "cqse-clone.md";

	/** Location of specification check description file. */
	private static final String SPECIFICATION_CLONE_DESCRIPTION_PATH = "cqse-specification-clone.md";

	/** The display name of the clone coverage of this configuration. */
	public static final String CLONE_COVERAGE_METRIC_NAME = "Clone Coverage";

	/** The display name of the cross component clone coverage of this configuration. */
	public static final String CROSS_COMPONENT_CLONE_COVERAGE_METRIC_NAME = "Cross Component Clone Coverage";

	/** The display name of the intra component clone coverage of this configuration. */
	public static final String INTRA_COMPONENT_CLONE_COVERAGE_METRIC_NAME = "Intra Component Clone Coverage";

	/** The minimal length of code clones, in statements. */
	@ConfigExposed(name = "Minimal code clone length", description = "The minimal length of detected clones in statements.")
	private int codeCloneMinLength = DEFAULT_CODE_CLONE_MIN_LENGTH;

	/** The minimal length of spec item clones, in words. */
	@ConfigExposed(name = "Minimal spec item clone length", description = "The minimal length of detected clones in spec items.")
	private int specItemCloneMinLength = DEFAULT_SPEC_ITEM_CLONE_MIN_LENGTH;

	/**
	 * The limit for elements in code-clones. Note that clone classes bigger than the given limit will NOT be reported.
	 */
	@ConfigExposed(name = "Code clone instance limit", visibility = ConfigExposed.EConfigVisibility.EXPERT, description = """
			Clone classes with more than the given number of clone instances will not be reported. Note that \
			very large clone classes will increase the memory consumption and run-time significantly. If \
			clones are potentially lost due to these settings, this will be shown in the worker log.
			""")
	private int codeCloneClassSizeLimit = DEFAULT_CLONE_CLASS_SIZE_LIMIT;

	/** The limit for spec items in specItem clones. */
	@ConfigExposed(name = "Spec item clone instance limit", visibility = ConfigExposed.EConfigVisibility.EXPERT, description = """
			Clone classes with more than the given number of clone instances will not be reported. Note that \
			very large clone classes will increase the memory consumption and run-time significantly. If \
			clones are potentially lost due to these settings, this will be shown in the worker log.
			""")
	private int specItemCloneClassSizeLimit = DEFAULT_CLONE_CLASS_SIZE_LIMIT;

	/** List of path globs which should be ignored in the analysis. */
	@ConfigExposed(name = "Exclude Path Patterns", visibility = ConfigExposed.EConfigVisibility.EXPERT, description = "List of glob patterns for which paths should be ignored in the code clone detection. (e.g. **/Foo.java)")
	private List<String> ignoreCodePatternList = CollectionUtils.emptyList();

	/** List of path globs which should be ignored in the analysis. */
	@ConfigExposed(name = "Exclude Spec Item Patterns", visibility = ConfigExposed.EConfigVisibility.EXPERT, description = "List of glob patterns for which paths should be ignored in the spec item clone detection. (e.g. My Area/**)")
	private List<String> ignoreSpecItemPatternList = CollectionUtils.emptyList();

	/** Whether to allow gaps in the detected clones */
	@ConfigExposed(name = "Allow code gaps", description = "Whether to allow gaps in the detected clones.", visibility = ConfigExposed.EConfigVisibility.EXPERIMENTAL)
	private boolean allowCodeGaps = false;

	/** Whether to allow gaps in the detected clones */
	@ConfigExposed(name = "Allow spec item gaps", description = "Whether to allow gaps in the detected clones.", visibility = ConfigExposed.EConfigVisibility.EXPERIMENTAL)
	private boolean allowSpecItemGaps = false;

	/**
	 * Sent to the synchronizer as "include-closed-spec-items" and linked only to the spec-item
	 * finding.
	 */
	@ConfigExposed(name = "Include closed spec items", description = "Whether to include clones in closed spec items.", visibility = ConfigExposed.EConfigVisibility.EXPERT)
	private boolean includeClosedSpecItems = false;

	/**
	 * Sent to the synchronizer only when a cross- or intra-component finding or metric is active
	 * (see isCrossComponentCloneDetectionEnabled). It is linked to both component findings.
	 */
	@ConfigExposed(name = "Component-based Clone Analysis: Architecture filename", description = "The path of the architecture file that defines the components to be used for cross and/or intra component clone detection", visibility = ConfigExposed.EConfigVisibility.EXPERT)
	private String crossComponentArchitectureFilename = "clone_analysis_components.architecture";

	/**
	 * When true, verifyComponentRelatedConfig rejects these settings: normal clone findings in any
	 * scope, cross-component findings, spec-item findings, the cross-component coverage metric and
	 * code gaps. The intra-component finding and metric stay allowed.
	 */
	@ConfigExposed(name = "Enable exclusive intra-component detection", description = """
			Enables an *alternative mode* for intra-component clone detection that \
			detects clones within the components specified by the cross-component architecture. Cross-component clones \
			cannot be detected in this mode, but potentially more intra-component clones, esp. if code is \
			shared between components. \s
			**Note:** This mode generates clone findings only if the cross-component architecture file is present and \
			contains components. All files that do not belong to a component are ignored.
			""", visibility = ConfigExposed.EConfigVisibility.EXPERT)
	private boolean exclusiveIntraComponentDetection = false;

	/** Metric: relative amount of statements covered by at least one clone. */
	private CodeScopeAware<MetricDescriptor> cloneCoverageMetric = CodeScopeAware.defaultCodeScopeWithValue(
			new MetricDescriptor(CLONE_COVERAGE_METRIC_NAME, "The relative amount of statements covered by at least " +
					"one clone."));

	/** Metric: relative amount of statements covered by at least one cross component clone. */
	private MetricDescriptor crossComponentCloneCoverageMetric = new MetricDescriptor(
			CROSS_COMPONENT_CLONE_COVERAGE_METRIC_NAME, "The relative amount of statements covered by at least " +
			"one cross component clone.", false, ConfigExposed.EConfigVisibility.EXPERT);

	/** Metric: relative amount of statements covered by at least one intra component clone. */
	private MetricDescriptor intraComponentCloneCoverageMetric = new MetricDescriptor(INTRA_COMPONENT_CLONE_COVERAGE_METRIC_NAME,
			"The relative amount of statements covered by at least " +
					"one intra component clone.", false, ConfigExposed.EConfigVisibility.EXPERT);

	// Property descriptions
	private static final Map<String, String> CLONE_FINDING_PROPERTIES = Map.of(
			"Instances", "The number of clone instances, i.e., in how many locations in the source code does the fragment exist.",
			"Length", "The length of the clone, i.e., how many statements are duplicated.",
			"Gaps", "The maximal number of different statements between any pair of the cloned fragments."
	);

	/**
	 * Uses the same keys as CLONE_FINDING_PROPERTIES, but lengths and gaps are counted in words.
	 * Only the spec-item finding gets these descriptions.
	 */
	private static final Map<String, String> SPECIFICATION_CLONE_FINDING_PROPERTIES = Map.of(
			"Instances", "The number of the clone instances, i.e., in how many locations does the fragment exist.",
			"Length", "The length of the clone, i.e., how many words are duplicated.",
			"Gaps", "The maximal number of different words between any pair of the cloned fragments."
	);

	/**
	 * Starts with a value for the default scope only: YELLOW enablement and the statement-based
	 * property descriptions. A null additionalInfo means the description placeholder is replaced
	 * with an empty string. Whether this finding is active in a scope decides that scope's
	 * enablement and its "report-normal-clones" flag.
	 */
	private final CodeScopeAware<FindingDescriptor> cloneFinding =
			CodeScopeAware.defaultCodeScopeWithValue(
					createCloneFinding("Clones", EFindingEnablement.YELLOW, ConfigExposed.EConfigVisibility.DEFAULT, null,
							CloningConfiguration.CLONE_FINDING_PROPERTIES));

	/**
	 * A single descriptor shared by every scope and OFF by default. Its properties argument is
	 * null, so it gets no property descriptions. Its extra sentence is inserted into the shared
	 * clone description template.
	 */
	private final FindingDescriptor crossComponentCloneFinding = createCloneFinding("Cross Component Clones", EFindingEnablement.OFF,
			ConfigExposed.EConfigVisibility.EXPERT, "Cross Component Clones are Clones that have at least one sibling " +
					"in another component as defined in the cross component cloning architecture.", null);

	/**
	 * Like the cross-component finding, this is shared, OFF by default and has no property
	 * descriptions. verifyComponentRelatedConfig forbids enabling it together with normal clone
	 * findings in any scope.
	 */
	private final FindingDescriptor intraComponentCloneFinding = createCloneFinding("Intra Component Clones", EFindingEnablement.OFF,
			ConfigExposed.EConfigVisibility.EXPERT, "Intra Component Clones are Clones where all siblings are located " +
					"within the same component as per the component definitions in the cross component " +
					"cloning architecture", null);

	/**
	 * Built when the object is created. The description lookup ends in orElseThrow, so if that
	 * resource cannot be loaded, creating the configuration throws NoSuchElementException.
	 */
	private final FindingDescriptor specificationCloneFinding = createSpecificationCloneFinding();

	/**
	 * The id and the readable name are the same string. The language set is what
	 * CollectionUtils.differenceSet returns for the full ELanguage set, the WiaUtils-enabled
	 * languages and KUBERNETES.
	 */
	private static FindingDescriptor createCloneFinding(
			String idAndReadableName,
			EFindingEnablement findingEnablement, ConfigExposed.EConfigVisibility visibility,
			String additionalDescriptionInfo, @Nullable Map<String, String> properties) {
		FindingDescriptor findingDescriptor = new FindingDescriptor(idAndReadableName, EAnalysisTool.MELNEVO,
				CollectionUtils.differenceSet(EnumSet.allOf(ELanguage.class),
						WiaUtils.getWiaEnabledLanguages(), Set.of(ELanguage.KUBERNETES)),
				findingEnablement, visibility, getCloneFindingDescription(additionalDescriptionInfo)
		);

		// Both component findings pass null here, so only the normal clone finding gets property
		// descriptions.
		if (properties != null) {
			// Each map entry becomes one property description: the key is the property name and
			// the value is its text.
			properties.forEach(findingDescriptor::setPropertyDescription);
		}

		return findingDescriptor;
	}

	private static FindingDescriptor createSpecificationCloneFinding() {
		// Unlike createCloneFinding, the id "spec-item-clones" differs from the readable name
		// "Clones". The languages come from CloneWiaUtils.getSupportedLanguages.
		var findingDescriptor = new FindingDescriptor("spec-item-clones", "Clones",
				EAnalysisTool.MELNEVO, CloneWiaUtils.getSupportedLanguages(), EFindingEnablement.YELLOW,
				ConfigExposed.EConfigVisibility.DEFAULT, CheckDescriptionLoader.getCheckDescription(
						CloningConfiguration.class, SPECIFICATION_CLONE_DESCRIPTION_PATH).orElseThrow());
		// Adds the word-based descriptions, so spec clone lengths and gaps read as words, not
		// statements.
		SPECIFICATION_CLONE_FINDING_PROPERTIES.forEach(findingDescriptor::setPropertyDescription);
		return findingDescriptor;
	}

	/**
	 * Fills the "<ADDITIONAL_INFO>" placeholder in the shared clone description. For example, null
	 * or "" leaves the placeholder as an empty string, and "Text" becomes "Text\n" so the next
	 * part starts on a new line.
	 */
	private static String getCloneFindingDescription(@Nullable String additionalInfo) {
		// orElseThrow throws if the description cannot be loaded. Every createCloneFinding call
		// goes through here.
		String baseDescription = CheckDescriptionLoader.getCheckDescription(
				CloningConfiguration.class, CLONE_DESCRIPTION_PATH).orElseThrow();
		String replacementString = "";
		if (!StringUtils.isEmpty(additionalInfo)) {
			replacementString = additionalInfo + "\n";
		}
		// String.replace swaps every occurrence of the placeholder, not just the first one.
		return baseDescription.replace("<ADDITIONAL_INFO>", replacementString);
	}

	/**
	 * Validation comes first, so invalid combinations throw ProjectConfigurationException before
	 * any index, metric or trigger is added. Indexes and finding schema entries are added even
	 * when cloning is fully disabled. Only the triggers depend on whether cloning is enabled.
	 */
	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		verifyNormalCloneMetricAndFindings();
		verifyComponentRelatedConfig();
		createIndexes(proxy);
		createCloneCoverageMetrics(proxy);
		// Every code scope gets all four finding entries. Only the normal clone descriptor differs
		// between scopes.
		for (CodeScopeName scopeName : proxy.getCodeScopeNames()) {
			addFindingSchemaEntries(proxy, scopeName);
		}
		createTriggers(proxy);
	}

	private void createTriggers(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Returns early with no triggers when no finding or coverage metric is active in any form.
		// The indexes and schema entries added earlier stay in place.
		if (!isCloningEnabled()) {
			return;
		}
		// The enablement map is computed once and given to both trigger builders, so both triggers
		// receive the same per-scope values.
		CodeScopeAware<Boolean> perScopeEnablement = getCloneAnalysisEnablementPerScope(proxy.getCodeScopeNames());
		createCloneChunkIndexTrigger(proxy, perScopeEnablement);
		createCloneSynchronizerTrigger(proxy, perScopeEnablement);
	}

	/**
	 * cloneFinding.getValue(scopeName) picks the descriptor for that scope. The other three
	 * entries use the same descriptor object in every scope.
	 */
	private void addFindingSchemaEntries(ProjectCreationProxy proxy, CodeScopeName scopeName) {
		proxy.addFindingsSchemaEntry("Redundancy", "Clones", cloneFinding.getValue(scopeName), scopeName);
		proxy.addFindingsSchemaEntry("Redundancy", "Specification Clones", specificationCloneFinding, scopeName);
		proxy.addFindingsSchemaEntry("Redundancy", "Cross Component Clones",
				crossComponentCloneFinding, scopeName);
		proxy.addFindingsSchemaEntry("Redundancy", "Intra Component Clones",
				intraComponentCloneFinding, scopeName);
	}

	/**
	 * Any output that is not tied to a scope turns cloning on in every scope. Otherwise a scope is
	 * on if its clone finding or its coverage metric is active there. For example, with scopes A
	 * and B, the finding active only in A and both metrics off, A maps to true and B to false.
	 */
	private @NonNull CodeScopeAware<Boolean> getCloneAnalysisEnablementPerScope(List<CodeScopeName> codeScopeNames) {
		if (isCloningEnabledNonCodeScope()) {
			return CodeScopeAware.sameForAll(codeScopeNames, true);
		}

		// Starts empty and gets exactly one entry for each scope name passed in.
		var enablement = CodeScopeAware.<Boolean>empty();
		for (CodeScopeName codeScopeName : codeScopeNames) {
			boolean activeInScope =
					cloneFinding.getValue(codeScopeName).isActive()
							|| cloneCoverageMetric.getValue(codeScopeName).isActive();
			enablement.setValue(codeScopeName, activeInScope);
		}
		return enablement;
	}

	/**
	 * Checks the stored per-scope values, so a finding active in a single scope is enough.
	 */
	private boolean cloneFindingActiveInAnyScope() {
		return cloneFinding.getValues().stream().anyMatch(FindingDescriptor::isActive);
	}

	/**
	 * Returns a lazy stream of scope names whose finding is active. Each caller collects it, so
	 * one stream is never used twice.
	 */
	private @NonNull Stream<CodeScopeName> getScopesWithActiveCloneFinding() {
		return cloneFinding.parameter().entrySet().stream().filter(e -> e.getValue().isActive())
				.map(Map.Entry::getKey);
	}

	private boolean cloneCoverageMetricActiveInAnyScope() {
		return cloneCoverageMetric.getValues().stream().anyMatch(MetricDescriptor::isActive);
	}

	/**
	 * Returns a set of the scopes where the metric is off. This set is given to
	 * createDivisionMetricSource when clone-coverage is built.
	 */
	private @NonNull @Unmodifiable Set<CodeScopeName> getScopesWithDisabledCloneCoverageMetric() {
		return cloneCoverageMetric.parameter().entrySet().stream().filter(e -> !e.getValue().isActive())
				.map(Map.Entry::getKey).collect(Collectors.toSet());
	}

	private @NonNull Stream<CodeScopeName> getScopesWithEnabledCloneCoverageMetric() {
		return cloneCoverageMetric.parameter().entrySet().stream().filter(e -> e.getValue().isActive())
				.map(Map.Entry::getKey);
	}

	/**
	 * Rule: once normal clone findings are active in at least one scope, every scope with the
	 * clone coverage metric must also have the finding. If no scope has findings, nothing is
	 * checked. Example: findings in A, metric in A and B, so the exception names B.
	 */
	private void verifyNormalCloneMetricAndFindings() throws ProjectConfigurationException {
		var scopesWithFindings = getScopesWithActiveCloneFinding().collect(Collectors.toSet());
		if (scopesWithFindings.isEmpty()) {
			return;
		}

		// Sorting makes the scope list in the error message stable.
		List<String> scopesWithMetricButNoFinding =
				getScopesWithEnabledCloneCoverageMetric()
						.filter(Predicate.not(scopesWithFindings::contains))
						.map(CodeScopeName::toString).sorted().toList();

		if (!scopesWithMetricButNoFinding.isEmpty()) {
			throw new ProjectConfigurationException("Since code clone findings are enabled in at least one code scope" +
					", the code clone coverage metric can be enabled only if code clone findings are also enabled in the " +
					"respective code scope. The following code scopes violate this constraint: " + String.join(", ",
					scopesWithMetricButNoFinding));
		}

	}

	/**
	 * Checks two rules. In exclusive intra-component mode, the exception names the first forbidden
	 * setting it finds. In any mode, normal clone findings cannot be combined with cross- or
	 * intra-component findings.
	 */
	private void verifyComponentRelatedConfig() throws ProjectConfigurationException {
		// Computed once because both rule checks below use it.
		boolean cloneFindingActiveInAnyScope = cloneFindingActiveInAnyScope();
		if (exclusiveIntraComponentDetection) {
			if (cloneFindingActiveInAnyScope || crossComponentCloneFinding.isActive()) {
				String scopeMessage = getComponentAndScopeRelatedErrorMessage();
				throw new ProjectConfigurationException("Only Intra-component Clones can be enabled if " +
						"exclusive intra-component cloning is enabled." + scopeMessage);
			}

			if (specificationCloneFinding.isActive()) {
				throw new ProjectConfigurationException("Spec Item clone detection cannot be enabled if " +
						"exclusive intra-component cloning is enabled.");
			}

			if (crossComponentCloneCoverageMetric.isActive()) {
				throw new ProjectConfigurationException("Cross-component clone coverage cannot be enabled if " +
						"exclusive intra-component cloning is enabled.");
			}

			if (allowCodeGaps) {
				throw new ProjectConfigurationException("Gapped clone detection cannot be used if " +
						"exclusive intra-component cloning is enabled.");
			}
		}

		// Returns when no component finding is active or when no scope has normal findings. It
		// throws only when both kinds are on.
		if ((!crossComponentCloneFinding.isActive() && !intraComponentCloneFinding.isActive()) ||
				!cloneFindingActiveInAnyScope) {
			return;
		}

		String scopeMessage = getComponentAndScopeRelatedErrorMessage();

		throw new ProjectConfigurationException("Clones cannot be enabled if either " +
				"Cross or Intra Component Clone options are enabled." + scopeMessage);
	}

	/**
	 * Builds a suffix for the error message that lists the scopes with normal findings. Example:
	 * active only in the default scope gives an empty suffix, while active in scope A alone, or in
	 * two scopes, gives " Normal clones are enabled in scopes: " followed by the names joined with
	 * ", ".
	 */
	private @NonNull String getComponentAndScopeRelatedErrorMessage() {
		var activeScopes = getScopesWithActiveCloneFinding().map(CodeScopeName::toString).toList();
		var scopeMessage = "";

		// The emptiness check comes first, so getFirst is never called on an empty list.
		if (!activeScopes.isEmpty() &&
				(activeScopes.size() > 1 || !activeScopes.getFirst().equals(CodeScopeAware.DEFAULT_CODE_SCOPE.name()))) {
			scopeMessage = " Normal clones are enabled in scopes: " + String.join(", ", activeScopes);
		}
		return scopeMessage;
	}

	/**
	 * The overall switch for trigger creation: any scope-independent output, or the finding or
	 * metric in any scope, turns it on.
	 */
	private boolean isCloningEnabled() {
		return isCloningEnabledNonCodeScope()
				|| cloneFindingActiveInAnyScope() || cloneCoverageMetricActiveInAnyScope();
	}

	/**
	 * These descriptors are shared by all scopes, so if any of them is active,
	 * getCloneAnalysisEnablementPerScope enables every scope.
	 */
	private boolean isCloningEnabledNonCodeScope() {
		return specificationCloneFinding.isActive()
				|| crossComponentCloneCoverageMetric.isActive()
				|| intraComponentCloneCoverageMetric.isActive()
				|| crossComponentCloneFinding.isActive()
				|| intraComponentCloneFinding.isActive();
	}

	/**
	 * Adds two OUTPUT_ISOLATED triggers: the chunk-index synchronizer with its parameters, and the
	 * index inverter with no parameters.
	 */
	private void createCloneChunkIndexTrigger(
			ProjectCreationProxy proxy,
			CodeScopeAware<Boolean> perScopeEnablement
	) throws ProjectConfigurationException {

		// The chunk-length and exclusion parameters are shared by code and spec items. A pattern
		// from either list excludes matching paths from chunk indexing.
		TriggerBuilder triggerBuilder = new TriggerBuilder(CloneChunkIndexSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED)
				.setTriggerParameter("chunk-length", determineChunkLength())
				.setTriggerParameter("ignored-pattern", ITriggerParameter.of(getMergedExcludePatterns()))
				.setTriggerParameter("clone-detection-enablement", perScopeEnablement);

		proxy.createTrigger(triggerBuilder);

		proxy.createTrigger(
				new TriggerBuilder(CloneChunkIndexInverter.class, ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	/**
	 * Joins both user pattern lists with CollectionUtils.unionList. The result goes to both
	 * triggers.
	 */
	private List<String> getMergedExcludePatterns() {
		return CollectionUtils.unionList(ignoreCodePatternList, ignoreSpecItemPatternList);
	}

	/**
	 * Returns 5, or 3 if either gap option is on. There is only one chunk length for the single
	 * chunk-index trigger, so enabling gaps for spec items alone also shortens it for code.
	 */
	private int determineChunkLength() {
		int chunkLength = CLONE_INDEX_CHUNK_SIZE;

		if (allowCodeGaps || allowSpecItemGaps) {
			chunkLength = CLONE_INDEX_CHUNK_SIZE_GAPPED;
		}

		return chunkLength;
	}

	/**
	 * Copies every tunable threshold into the synchronizer under fixed string keys. Changing a key
	 * changes the parameter name the trigger receives.
	 */
	private void addCloneSynchronizerConstraintParameters(TriggerBuilder cloneSynchronizer) {
		cloneSynchronizer.setTriggerParameter("min-code-clone-length", codeCloneMinLength);
		cloneSynchronizer.setTriggerParameter("min-spec-item-clone-length", specItemCloneMinLength);
		cloneSynchronizer.setTriggerParameter("code-clone-class-size-limit", codeCloneClassSizeLimit);
		cloneSynchronizer
				.setTriggerParameter("spec-item-clone-class-size-limit", specItemCloneClassSizeLimit);
		cloneSynchronizer.setTriggerParameter("allow-code-gaps", allowCodeGaps);
		cloneSynchronizer.setTriggerParameter("allow-spec-item-gaps", allowSpecItemGaps);
		cloneSynchronizer.setTriggerParameter("include-closed-spec-items", includeClosedSpecItems);
		// Uses the same merged exclusion list as the chunk-index trigger, so both triggers see the
		// same excluded paths.
		cloneSynchronizer.setTriggerParameter("ignored-pattern", ITriggerParameter.of(getMergedExcludePatterns()));
	}

	/**
	 * Creates a {@link CloneSynchronizer} trigger. See the trigger documentation for more details on what the trigger
	 * does.
	 */
	private void createCloneSynchronizerTrigger(
			ProjectCreationProxy proxy, CodeScopeAware<Boolean> perScopeEnablement
	) throws ProjectConfigurationException {

		// Uses PARALLEL concurrency, unlike the OUTPUT_ISOLATED chunk-index triggers.
		TriggerBuilder cloneSynchronizer = new TriggerBuilder(CloneSynchronizer.class, ETriggerConcurrency.PARALLEL);

		addCloneSynchronizerConstraintParameters(cloneSynchronizer);

		cloneSynchronizer.setTriggerParameter("clone-detection-enablement", perScopeEnablement);

		// map turns each scope's descriptor into a per-scope Boolean, so normal-clone reporting
		// and the coverage metric can differ by scope. The component flags below are single
		// booleans.
		cloneSynchronizer.setTriggerParameter("report-normal-clones", cloneFinding.map(FindingDescriptor::isActive));
		cloneSynchronizer.setTriggerParameter("enable-clone-coverage-metric",
				cloneCoverageMetric.map(MetricDescriptor::isActive));

		cloneSynchronizer.setTriggerParameter("report-cross-component-clones",
				crossComponentCloneFinding.isActive());
		cloneSynchronizer.setTriggerParameter("report-intra-component-clones",
				intraComponentCloneFinding.isActive());
		cloneSynchronizer.setTriggerParameter("exclusive-intra-component-detection",
				exclusiveIntraComponentDetection);

		// The architecture filename is only passed if component-based clone detection is enabled
		if (isCrossComponentCloneDetectionEnabled()) {
			// When no component-based output is active, the parameter is not set at all, rather
			// than carrying the default filename.
			cloneSynchronizer.setTriggerParameter("cross-component-clones-architecture",
					crossComponentArchitectureFilename);
		}

		proxy.createTrigger(cloneSynchronizer);
	}

	/**
	 * Despite the name, this is also true when only the intra-component finding or metric is
	 * active. All four cases need the architecture file.
	 */
	private boolean isCrossComponentCloneDetectionEnabled() {
		return crossComponentCloneCoverageMetric.isActive() || crossComponentCloneFinding.isActive()
				|| intraComponentCloneFinding.isActive() || intraComponentCloneCoverageMetric.isActive();
	}

	/** Creates the metrics related to code clone analysis. */
	private void createCloneCoverageMetrics(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// "units" is added when any coverage metric is active, because every coverage ratio
		// divides by it. "cloned-units" and clone-coverage are added only if the scoped metric is
		// active somewhere.
		MetricSchemaProxy schema = proxy.getCodeMetricSchema();
		boolean cloneCoverageMetricActiveInAnyScope = cloneCoverageMetricActiveInAnyScope();

		if (cloneCoverageMetricActiveInAnyScope || crossComponentCloneCoverageMetric.isActive() ||
				intraComponentCloneCoverageMetric.isActive()) {
			// Number of units
			schema.addNumericMetric("units", "Units", "Number of Units", EAggregation.SUM,
					EMetricProperty.SIZE_METRIC, EMetricProperty.HIDDEN);
		}

		if (cloneCoverageMetricActiveInAnyScope) {
			schema.addNumericMetric("cloned-units", "Cloned Units",
					"Number of units that are part of at least one clone", EAggregation.SUM, EMetricProperty.HIDDEN);

			// Clone coverage
			schema.addMetric("clone-coverage",
					schema.createDivisionMetricSource("cloned-units", "units",
							getScopesWithDisabledCloneCoverageMetric()), CLONE_COVERAGE_METRIC_NAME,
					"The relative amount of statements covered by at least one clone.", EMetricValueType.NUMERIC,
					EAggregation.NONE, EMetricProperty.RATIO_METRIC);
		}

		// The component ratios below divide by "units", which the first block has already added
		// because the same metric is active.
		if (crossComponentCloneCoverageMetric.isActive()) {
			addCrossComponentCloneCoverageMetric(schema);
		}

		if (intraComponentCloneCoverageMetric.isActive()) {
			addIntraComponentCloneCoverageMetric(schema);
		}
	}

	/**
	 * Unlike clone-coverage, this division gets no per-scope set, because the intra-component
	 * metric is a single descriptor for all scopes.
	 */
	private static void addIntraComponentCloneCoverageMetric(MetricSchemaProxy schema) throws ProjectConfigurationException {
		schema.addNumericMetric("intra-component-cloned-units", "Intra Component Cloned Units",
				"Number of units that are part of at least one intra component clone", EAggregation.SUM,
				EMetricProperty.HIDDEN);

		// Intra component clone coverage
		schema.addMetric("intra-component-clone-clone-coverage",
				schema.createDivisionMetricSource("intra-component-cloned-units", "units"),
				INTRA_COMPONENT_CLONE_COVERAGE_METRIC_NAME, "The relative amount of statements covered by at least " +
						"one intra component clone.", EMetricValueType.NUMERIC, EAggregation.NONE,
				EMetricProperty.RATIO_METRIC);
	}

	/**
	 * Same structure as the intra-component variant, with the "cross-component-" prefix on the
	 * numerator and metric id.
	 */
	private static void addCrossComponentCloneCoverageMetric(MetricSchemaProxy schema) throws ProjectConfigurationException {
		schema.addNumericMetric("cross-component-cloned-units", "Cross Component Cloned Units",
				"Number of units that are part of at least one cross component clone", EAggregation.SUM,
				EMetricProperty.HIDDEN);

		// Cross component clone coverage
		schema.addMetric("cross-component-clone-clone-coverage",
				schema.createDivisionMetricSource("cross-component-cloned-units", "units"),
				CROSS_COMPONENT_CLONE_COVERAGE_METRIC_NAME,
				"The relative amount of statements covered by at least " +
						"one cross component clone.", EMetricValueType.NUMERIC, EAggregation.NONE,
				EMetricProperty.RATIO_METRIC);
	}

	/** Adds project indexes to be built. */
	private static void createIndexes(ProjectCreationProxy proxy) {
		// All four indexes are added unconditionally, regardless of whether any clone output is
		// enabled.
		proxy.createProjectIndex(CloneChunkByPathIndex.class);
		proxy.createProjectIndex(CloneChunkByHashIndex.class);
		proxy.createProjectIndex(CloneListIndex.class);
		proxy.createProjectIndex(CloneClassIndex.class);
	}

	/**
	 * autoExpose and registerConfiguration run before the language checks, so the configuration is
	 * registered even when no options are exposed for the languages.
	 */
	@Override
	public void registerQualityIndicators(
			ConfigurationTemplate template, Set<ELanguage> languages, Set<EAnalysisTool> tools
	) throws ProjectConfigurationException {
		// Verify.verifyNotNull throws VerifyException with this message if the template has no
		// code scope.
		CodeScopeName scopeName = Verify.verifyNotNull(template.getCodeScope(), "Code scope name must not be null");
		autoExpose(scopeName);
		template.registerConfiguration(this);

		// Returns without exposing options when the set has neither code languages nor
		// CloneWiaUtils-supported languages, or when every language has structuring and cloning
		// disabled.
		if ((!IndexBasedAnalysisConstants.containsCodeLanguage(languages)
				&& !CloneWiaUtils.containsSupportedLanguage(languages))
				|| IndexBasedAnalysisConstants.allLanguagesHaveStructuringAndCloningDisabled(languages)) {
			return;
		}

		// Only a set containing COBOL alone raises the minimum from 10 to 20 statements; {COBOL,
		// JAVA} keeps 10. The field is shared by all scopes and later goes to the synchronizer as
		// "min-code-clone-length".
		if (languages.size() == 1 && languages.contains(ELanguage.COBOL)) {
			codeCloneMinLength = DEFAULT_CLONE_MIN_LENGTH_COBOL;
		}

		if (IndexBasedAnalysisConstants.containsCodeLanguage(languages)) {
			registerConfigurationItemsForCodeLanguages(template, scopeName);
		}

		if (CloneWiaUtils.containsSupportedLanguage(languages)) {
			registerConfigurationItemsForSpecItems(template, scopeName);
		}
	}

	private void registerConfigurationItemsForCodeLanguages(ConfigurationTemplate template, CodeScopeName scopeName) {
		// Only these two descriptors are declared scope-aware. The component descriptors in the
		// list below are the same objects in every scope.
		var scopedCloneFinding = cloneFinding.getValue(scopeName);
		scopedCloneFinding.declareCodeScopeAware();
		var scopedCloneCoverageMetric = cloneCoverageMetric.getValue(scopeName);
		scopedCloneCoverageMetric.declareCodeScopeAware();

		List<ConfigurationItemBase> items = Arrays.asList(
				getOptionForField("codeCloneMinLength", scopeName),
				getOptionForField("codeCloneClassSizeLimit", scopeName),
				getOptionForField("allowCodeGaps", scopeName),
				getOptionForField("ignoreCodePatternList", scopeName),
				getOptionForField("crossComponentArchitectureFilename", scopeName),
				getOptionForField("exclusiveIntraComponentDetection", scopeName),
				scopedCloneCoverageMetric,
				crossComponentCloneCoverageMetric,
				intraComponentCloneCoverageMetric,
				scopedCloneFinding,
				crossComponentCloneFinding,
				intraComponentCloneFinding
		);

		// Links the options to the finding descriptors before the items are registered with the
		// template.
		linkCodeCloneOptionsToFindings(scopeName, scopedCloneFinding);

		template.registerConfigurationItems("Code Clones", "Redundancy", items, true);
	}

	/**
	 * Each finding is tied to the options that affect it. The intra-component finding does not get
	 * allowCodeGaps but does get the exclusive-mode flag, which fits the rule that gaps are
	 * rejected in exclusive mode.
	 */
	private void linkCodeCloneOptionsToFindings(CodeScopeName scopeName, FindingDescriptor scopedCloneFinding) {
		linkFindingDescriptorOptions(scopedCloneFinding, scopeName,
				"codeCloneMinLength", "codeCloneClassSizeLimit", "allowCodeGaps", "ignoreCodePatternList");
		linkFindingDescriptorOptions(crossComponentCloneFinding, scopeName, "codeCloneMinLength",
				"codeCloneClassSizeLimit", "allowCodeGaps", "ignoreCodePatternList",
				"crossComponentArchitectureFilename");
		linkFindingDescriptorOptions(intraComponentCloneFinding, scopeName, "codeCloneMinLength",
				"codeCloneClassSizeLimit", "ignoreCodePatternList",
				"crossComponentArchitectureFilename", "exclusiveIntraComponentDetection");
	}

	/**
	 * Exposes the spec-item options together with the shared spec finding under the "Specification
	 * Clones" group, and links all five options to that finding.
	 */
	private void registerConfigurationItemsForSpecItems(ConfigurationTemplate template, CodeScopeName scopeName) {
		List<ConfigurationItemBase> items = Arrays.asList(
				getOptionForField("specItemCloneMinLength", scopeName),
				getOptionForField("specItemCloneClassSizeLimit", scopeName),
				getOptionForField("allowSpecItemGaps", scopeName),
				getOptionForField("includeClosedSpecItems", scopeName),
				getOptionForField("ignoreSpecItemPatternList", scopeName),
				specificationCloneFinding
		);
		linkFindingDescriptorOptions(specificationCloneFinding, scopeName,
				"specItemCloneMinLength", "specItemCloneClassSizeLimit", "allowSpecItemGaps",
				"includeClosedSpecItems", "ignoreSpecItemPatternList");
		template.registerConfigurationItems("Specification Clones", "Redundancy", items, true);
	}

	/**
	 * Always returns true.
	 */
	@Override
	public boolean isCoreConfiguration() {
		return true;
	}

	/**
	 * CoreConfiguration is the only configuration declared as required.
	 */
	@Override
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		return Collections.singletonList(CoreConfiguration.class);
	}
}
