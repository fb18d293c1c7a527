/*
 * Defines the clone-detection configuration: tunable options, descriptors for three clone coverage
 * metrics and four clone findings, and how these become project setup. registerQualityIndicators
 * shows the options in a code group and a specification group, depending on the project's
 * languages. It also sets the code clone minimum to 20 when COBOL is the only language.
 * configureProject first validates the enabled findings and metrics, then creates four indexes,
 * adds coverage metrics and finding schema entries. Only if some metric or finding is enabled does
 * it create the chunk index, inverter and synchronizer triggers. Field values are read when
 * configureProject runs, so they must be final by then.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.analysis.IndexBasedAnalysisConstants;
import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.MetricSchemaProxy;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.MetricDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.metrics.schema.EMetricProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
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
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Configuration proxy for Code Clones. */
public class CloningConfiguration extends AnalysisConfigurationBase {

	/**
	 * Default minimal number of statements a code clone must be within in order to be reported.
	 */
	private static final int DEFAULT_CODE_CLONE_MIN_LENGTH = 10;

	/**
	 * Default minimal number of term in a spec item clone.
	 */
	private static final int DEFAULT_SPEC_ITEM_CLONE_MIN_LENGTH = 50;

	/**
	 * Default minimal code clone length used if COBOL is the only language of the project.
	 */
	private static final int DEFAULT_CLONE_MIN_LENGTH_COBOL = 20;

	/**
	 * Default number of clone instances before a clones class will not be reported. Very large clone classes increase
	 * the memory consumption by a large factor.
	 */
	private static final int DEFAULT_CLONE_CLASS_SIZE_LIMIT = 50;

	/**
	 * The length of a chunk in the clone chunk index filter.
	 */
	private static final int CLONE_INDEX_CHUNK_SIZE = 5;

	/**
	 * The length of a stemmed chunk in the clone chunk index filter when including gaps.
	 */
	private static final int CLONE_INDEX_CHUNK_SIZE_GAPPED = 3;

	/** The path of the clone description markdown file */
	public static final String CLONE_DESCRIPTION_PATH = "cqse-clone.md";

	/** The path of the clone description markdown file for spec item clones */
	private static final String SPECIFICATION_CLONE_DESCRIPTION_PATH = "cqse-specification-clone.md";

	/** Name of the clone coverage metric. */
	public static final String CLONE_COVERAGE_METRIC_NAME = "Clone Coverage";

	/** Name of the cross component clone coverage metric. */
	public static final String CROSS_COMPONENT_CLONE_COVERAGE_METRIC_NAME = "Cross Component Clone Coverage";

	/** Name of the intra component clone coverage metric. */
	public static final String INTRA_COMPONENT_CLONE_COVERAGE_METRIC_NAME = "Intra Component Clone Coverage";

	/**
	 * Default 10, changed to 20 by registerQualityIndicators for COBOL-only projects; sent to the
	 * synchronizer trigger as "min-code-clone-length".
	 */
	@ConfigExposed(name = "Minimal code clone length", description = "The minimal length of detected clones in statements.")
	private int codeCloneMinLength = DEFAULT_CODE_CLONE_MIN_LENGTH;

	/**
	 * Default 50; sent to the synchronizer trigger as "min-spec-item-clone-length".
	 */
	@ConfigExposed(name = "Minimal spec item clone length", description = "The minimal length of detected clones in spec items.")
	private int specItemCloneMinLength = DEFAULT_SPEC_ITEM_CLONE_MIN_LENGTH;

	/**
	 * Sent to the synchronizer trigger as "code-clone-class-size-limit"; both size limits default
	 * to 50.
	 */
	@ConfigExposed(name = "Code clone instance limit", visibility = ConfigExposed.EConfigVisibility.EXPERT, description = "Clone classes with more than the given number of clone instances will not be reported. " + "Note that very large clone classes will increase the "
			+ "memory consumption and run-time significantly. If clones are potentially lost due to these settings, this will " + "be shown in the worker log.")
	private int codeCloneClassSizeLimit = DEFAULT_CLONE_CLASS_SIZE_LIMIT;

	@ConfigExposed(name = "Spec item clone instance limit", visibility = ConfigExposed.EConfigVisibility.EXPERT, description = "Clone classes with more than the given number of clone instances will not be reported. " + "Note that very large clone classes will increase the "
			+ "memory consumption and run-time significantly. If clones are potentially lost due to these settings, this will " + "be shown in the worker log.")
	private int specItemCloneClassSizeLimit = DEFAULT_CLONE_CLASS_SIZE_LIMIT;

	/**
	 * This list is never sent alone: getMergedExcludePatterns joins it with the spec item
	 * patterns, so a pattern listed here reaches the triggers together with the spec item
	 * exclusions.
	 */
	@ConfigExposed(name = "Exclude Path Patterns", visibility = ConfigExposed.EConfigVisibility.EXPERT, description = "List of ant patterns for which paths should be ignored in the code clone detection. (e.g. **/Foo.java)")
	private List<String> ignoreCodePatternList = CollectionUtils.emptyList();

	@ConfigExposed(name = "Exclude Spec Item Patterns", visibility = ConfigExposed.EConfigVisibility.EXPERT, description = "List of ant patterns for which paths should be ignored in the spec item clone detection. (e.g. My Area/**)")
	private List<String> ignoreSpecItemPatternList = CollectionUtils.emptyList();

	/**
	 * Turning this on shrinks the index chunk length from 5 to 3 (see determineChunkLength).
	 * verifyComponentRelatedConfig rejects it when exclusive intra-component detection is on.
	 */
	@ConfigExposed(name = "Allow code gaps", description = "Whether to allow gaps in the detected clones.", visibility = ConfigExposed.EConfigVisibility.EXPERIMENTAL)
	private boolean allowCodeGaps = false;

	/**
	 * Also shrinks the index chunk length from 5 to 3. Unlike code gaps, it is not checked against
	 * exclusive intra-component detection.
	 */
	@ConfigExposed(name = "Allow spec item gaps", description = "Whether to allow gaps in the detected clones.", visibility = ConfigExposed.EConfigVisibility.EXPERIMENTAL)
	private boolean allowSpecItemGaps = false;

	/**
	 * Passed unchanged to the synchronizer trigger as "include-closed-spec-items".
	 */
	@ConfigExposed(name = "Include closed spec items", description = "Whether to include clones in closed spec items.", visibility = ConfigExposed.EConfigVisibility.EXPERT)
	private boolean includeClosedSpecItems = false;

	/**
	 * The file name reaches the synchronizer only when isCrossComponentCloneDetectionEnabled
	 * holds; otherwise the parameter is not set at all.
	 */
	@ConfigExposed(name = "Component-based Clone Analysis: Architecture filename", description = "The path of the architecture file that defines the components to be used for cross"
			+ " and/or intra component clone detection", visibility = ConfigExposed.EConfigVisibility.EXPERT)
	private String crossComponentArchitectureFilename = "clone_analysis_components.architecture";

	/**
	 * verifyComponentRelatedConfig enforces this mode's limits. It rejects the Clones, Cross
	 * Component Clones or Specification Clones finding being active, the cross component coverage
	 * metric being enabled, and code gaps.
	 */
	@ConfigExposed(name = "Enable exclusive intra-component detection", description = "Enables an *alternative mode* for intra-component clone detection that detects clones within the " +
			"components specified by the cross-component architecture. Cross-component clones cannot be detected in this mode, but potentially more intra-"
			+ "component clones, esp. if code is shared between components.<br>"
			+ "**Note:** This mode generates clone findings only if the cross-component architecture file is present and contains components. All files that do not "
			+ "belong to a component are ignored.", visibility = ConfigExposed.EConfigVisibility.EXPERT)
	private boolean exclusiveIntraComponentDetection = false;

	/**
	 * Descriptor for the 'Clone Coverage' code metric.
	 */
	private final MetricDescriptor cloneCoverageMetric = new MetricDescriptor("Clone Coverage", "The relative amount of statements covered by at least one clone.");

	/**
	 * Descriptor for the 'Cross Component Clone Coverage' code metric.
	 */
	private final MetricDescriptor crossComponentCloneCoverageMetric = new MetricDescriptor("Cross Component Clone Coverage", "The relative amount of statements covered by at least one cross component clone.", false,
			ConfigExposed.EConfigVisibility.EXPERT);

	/**
	 * Descriptor for the 'Intra Component Clone Coverage' code metric.
	 */
	private final MetricDescriptor intraComponentCloneCoverageMetric = new MetricDescriptor("Intra Component Clone Coverage",
			"The relative amount of statements covered by at least one intra component clone.", false, ConfigExposed.EConfigVisibility.EXPERT);

	/**
	 * Descriptor for the 'Clones' finding.
	 */
	private final FindingDescriptor cloneFinding = createCloneFinding("Clones", EFindingEnablement.YELLOW, ConfigExposed.EConfigVisibility.DEFAULT, null);

	/**
	 * Descriptor for the 'Specification Clones' finding.
	 */
	private final FindingDescriptor specificationCloneFinding = new FindingDescriptor("spec-item-clones", "Clones", EAnalysisTool.MELNEVO,
			CloneWiaUtils.getSupportedLanguages(), EFindingEnablement.YELLOW,
			CheckDescriptionLoader.getCheckDescription(getClass(), CloningConfiguration.SPECIFICATION_CLONE_DESCRIPTION_PATH).orElseThrow());

	/**
	 * Descriptor for the 'Cross Component Clones' finding.
	 */
	private final FindingDescriptor crossComponentCloneFinding = createCloneFinding("Cross Component Clones", EFindingEnablement.OFF, ConfigExposed.EConfigVisibility.EXPERT,
			"Cross Component Clones are Clones that have at least on sibling in another component as defined in the cross component cloning architecture.");

	/**
	 * Descriptor for the 'Intra Component Clones' finding.
	 */
	private final FindingDescriptor intraComponentCloneFinding = createCloneFinding("Intra Component Clones", EFindingEnablement.OFF, ConfigExposed.EConfigVisibility.EXPERT,
			"Intra Component Clones are Clones where all siblings are located within the same component as per the component definitions "
					+ "in the cross component cloning architecture");

	/**
	 * The one name serves as both finding id and readable name. The language set is every
	 * ELanguage except those WiaUtils reports as WIA-enabled. The specification finding instead
	 * uses CloneWiaUtils' supported languages.
	 */
	private static FindingDescriptor createCloneFinding(String idAndReadableName, EFindingEnablement findingEnablement, ConfigExposed.EConfigVisibility visibility, @Nullable String additionalDescriptionInfo) {
		return new FindingDescriptor(idAndReadableName, EAnalysisTool.MELNEVO,
				CollectionUtils.differenceSet(EnumSet.allOf(ELanguage.class), WiaUtils.getWiaEnabledLanguages()),
				findingEnablement, visibility, CloningConfiguration.getCloneFindingDescription(additionalDescriptionInfo));
	}

	/**
	 * Loads the shared markdown description from the classpath next to this class. orElseThrow
	 * makes a missing resource fail with NoSuchElementException, and since the field initializers
	 * call this, constructing the configuration fails too.
	 */
	private static String getCloneFindingDescription(@Nullable String additionalInfo) {
		String baseDescription = CheckDescriptionLoader.getCheckDescription(CloningConfiguration.class, CloningConfiguration.CLONE_DESCRIPTION_PATH).orElseThrow();
		String replacementString = "";
		// The placeholder "<ADDITIONAL_INFO>" becomes the extra text plus a newline. For null or
		// empty input it becomes the empty string, so the base Clones finding shows the plain
		// description.
		if (!StringUtils.isEmpty(additionalInfo)) {
			replacementString = additionalInfo + "\n";
		}
		return baseDescription.replace("<ADDITIONAL_INFO>", replacementString);
	}


	/**
	 * Gives the code and specification findings the same three property names. Lengths and gaps
	 * count statements for code but words for spec items. autoExpose runs last, after every field
	 * initializer and property description is in place.
	 */
	public CloningConfiguration() {
		this.cloneFinding.setPropertyDescription("Instances", "The number of instances of the clone, i.e., in how many locations in the source code does the fragment exist.");
		this.cloneFinding.setPropertyDescription("Length", "The length of the clone, i.e., how many statements are duplicated.");
		this.cloneFinding.setPropertyDescription("Gaps", "The maximal number of different statements between any pair of the cloned fragments.");

		this.specificationCloneFinding.setPropertyDescription("Instances", "The number of instances of the clone, i.e., in how many locations does the fragment exist.");
		this.specificationCloneFinding.setPropertyDescription("Length", "The length of the clone, i.e., how many words are duplicated.");
		this.specificationCloneFinding.setPropertyDescription("Gaps", "The maximal number of different words between any pair of the cloned fragments.");

		this.autoExpose();
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {

		// Runs before anything is added to the proxy, so an invalid combination throws without
		// creating indexes, metrics, triggers or schema entries.
		verifyComponentRelatedConfig();

		// The four clone indexes are created unconditionally, even when no clone metric or finding
		// is enabled.
		createIndexes(proxy);

		createCloneCoverageMetrics(proxy);

		// All four finding types are registered in the "Redundancy" group whether or not they are
		// enabled.
		proxy.addFindingsSchemaEntry("Redundancy", "Clones", cloneFinding);
		proxy.addFindingsSchemaEntry("Redundancy", "Specification Clones", specificationCloneFinding);
		proxy.addFindingsSchemaEntry("Redundancy", "Cross Component Clones", crossComponentCloneFinding);
		proxy.addFindingsSchemaEntry("Redundancy", "Intra Component Clones", intraComponentCloneFinding);

		// Triggers are only created if at least one coverage metric or finding is enabled.
		// Otherwise the indexes exist but nothing fills them.
		if (isCloningEnabled()) {
			createCloneChunkIndexTrigger(proxy);
			createCloneSynchronizerTrigger(proxy);
		}
	}

	private void verifyComponentRelatedConfig() throws ProjectConfigurationException {
		if (exclusiveIntraComponentDetection) {
			// These checks use isActive on findings and isMetricEnabled on metrics, whereas
			// isCloningEnabled uses getEnablement().isEnabled(); the two need not agree.
			if (cloneFinding.isActive() || crossComponentCloneFinding.isActive()){
				throw new ProjectConfigurationException("Only Intra-component Clones can be enabled if exclusive intra-component cloning is enabled.");
			}
			if (specificationCloneFinding.isActive()){
				throw new ProjectConfigurationException("Spec Item clone detection cannot be enabled if exclusive intra-component cloning is enabled.");
			}
			if (crossComponentCloneCoverageMetric.isMetricEnabled()){
				throw new ProjectConfigurationException("Cross-component clone coverage cannot be enabled if exclusive intra-component cloning is enabled.");
			}
			if (allowCodeGaps) {
				throw new ProjectConfigurationException("Gapped clone detection cannot be used if exclusive intra-component cloning is enabled.");
			}
		}
		// Applies in every mode. For example, Clones active plus Intra Component Clones active
		// throws. Intra Component Clones alone passes here, and with the exclusive mode on it is
		// the only finding allowed.
		if ((crossComponentCloneFinding.isActive() || intraComponentCloneFinding.isActive()) && cloneFinding.isActive()){
			throw new ProjectConfigurationException("Clones cannot be enabled if either Cross or Intra Component Clone options are enabled.");
		}
	}

	/**
	 * True if any of the three coverage metrics or any of the four findings is enabled. Only then
	 * does configureProject create triggers.
	 */
	private boolean isCloningEnabled() {
		return cloneCoverageMetric.isMetricEnabled() || cloneFinding.getEnablement().isEnabled() || specificationCloneFinding.getEnablement().isEnabled()
				|| crossComponentCloneCoverageMetric.isMetricEnabled() || intraComponentCloneCoverageMetric.isMetricEnabled()
				|| crossComponentCloneFinding.getEnablement().isEnabled() || intraComponentCloneFinding.getEnablement().isEnabled();
	}

	private void createCloneChunkIndexTrigger(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The chunk length is fixed into the trigger here, so the gap options must be final before
		// configureProject.
		TriggerBuilder triggerBuilder = new TriggerBuilder(CloneChunkIndexSynchronizer.class).setTriggerParameter("chunk-length", determineChunkLength());
		// The same builder gets the merged ignore patterns, matching the "ignored-pattern" value
		// the synchronizer receives in addDetectionConstraintParameters.
		proxy.createTrigger(triggerBuilder.setTriggerParameter("ignored-pattern", ITriggerParameter.of(getMergedExcludePatterns())));
		// The inverter trigger is created after the chunk index synchronizer and runs with
		// OUTPUT_ISOLATED concurrency.
		proxy.createTrigger(new TriggerBuilder(CloneChunkIndexInverter.class, ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	@SuppressWarnings("unchecked")
	private List<String> getMergedExcludePatterns() {
		// Joins the code and spec item exclude lists into one list. Both triggers therefore apply
		// every pattern to code and spec items alike.
		return CollectionUtils.unionList(ignoreCodePatternList, ignoreSpecItemPatternList);
	}

	/**
	 * Either gap flag selects the shorter chunk. For example, allowCodeGaps true and
	 * allowSpecItemGaps false gives 3; both false gives 5.
	 */
	private int determineChunkLength() {
		int chunkLength = CloningConfiguration.CLONE_INDEX_CHUNK_SIZE;
		if (allowCodeGaps || allowSpecItemGaps) {
			chunkLength = CloningConfiguration.CLONE_INDEX_CHUNK_SIZE_GAPPED;
		}
		return chunkLength;
	}

	/**
	 * Copies seven detection options and the merged ignore patterns onto the given builder as
	 * trigger parameters.
	 */
	private void addDetectionConstraintParameters(TriggerBuilder cloneAnalysisStep) {
		cloneAnalysisStep.setTriggerParameter("min-code-clone-length", codeCloneMinLength);
		cloneAnalysisStep.setTriggerParameter("min-spec-item-clone-length", specItemCloneMinLength);
		cloneAnalysisStep.setTriggerParameter("code-clone-class-size-limit", codeCloneClassSizeLimit);
		cloneAnalysisStep.setTriggerParameter("spec-item-clone-class-size-limit", specItemCloneClassSizeLimit);
		cloneAnalysisStep.setTriggerParameter("allow-code-gaps", allowCodeGaps);
		cloneAnalysisStep.setTriggerParameter("allow-spec-item-gaps", allowSpecItemGaps);
		cloneAnalysisStep.setTriggerParameter("include-closed-spec-items", includeClosedSpecItems);
		cloneAnalysisStep.setTriggerParameter("ignored-pattern", ITriggerParameter.of(getMergedExcludePatterns()));
	}

	private void createCloneSynchronizerTrigger(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The synchronizer trigger runs with PARALLEL concurrency and receives all detection
		// options through addDetectionConstraintParameters.
		TriggerBuilder cloneSynchronizer = new TriggerBuilder(CloneSynchronizer.class, ETriggerConcurrency.PARALLEL);

		addDetectionConstraintParameters(cloneSynchronizer);

		// The report flags use isActive, not the enablement check that isCloningEnabled and
		// isCrossComponentCloneDetectionEnabled use.
		cloneSynchronizer.setTriggerParameter("report-cross-component-clones", this.crossComponentCloneFinding.isActive());
		cloneSynchronizer.setTriggerParameter("report-intra-component-clones", this.intraComponentCloneFinding.isActive());
		cloneSynchronizer.setTriggerParameter("exclusive-intra-component-detection", exclusiveIntraComponentDetection);

		// Without any cross or intra component metric or finding enabled, the architecture file
		// name is left out of the trigger parameters.
		if (isCrossComponentCloneDetectionEnabled()) {
			cloneSynchronizer.setTriggerParameter("cross-component-clones-architecture", crossComponentArchitectureFilename);
		}

		proxy.createTrigger(cloneSynchronizer);
	}

	/**
	 * Despite its name, this is also true for the intra component finding or metric alone, because
	 * both rely on the component architecture file.
	 */
	private boolean isCrossComponentCloneDetectionEnabled() {
		return crossComponentCloneCoverageMetric.isMetricEnabled() || crossComponentCloneFinding.getEnablement().isEnabled()
				|| intraComponentCloneFinding.getEnablement().isEnabled() || intraComponentCloneCoverageMetric.isMetricEnabled();
	}

	private void createCloneCoverageMetrics(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		MetricSchemaProxy schema = proxy.getCodeMetricSchema();
		// The hidden "units" metric is the shared denominator of all three coverage ratios, so it
		// is added once when any of them is enabled.
		if (cloneCoverageMetric.isMetricEnabled() || crossComponentCloneCoverageMetric.isMetricEnabled() || intraComponentCloneCoverageMetric.isMetricEnabled()) {
			schema.addNumericMetric("units", "Units", "Number of Units", MetricDirectorySchemaEntry.EAggregation.SUM, EMetricProperty.SIZE_METRIC, EMetricProperty.HIDDEN);
		}

		if (cloneCoverageMetric.isMetricEnabled()) {
			// Numerator and denominator are summed across directories, while the ratio itself has
			// no aggregation. For example, 30 cloned units over 200 units gives a clone coverage
			// of 0.15.
			schema.addNumericMetric("cloned-units", "Cloned Units", "Number of units that are part of at least one clone", MetricDirectorySchemaEntry.EAggregation.SUM, EMetricProperty.HIDDEN);
			schema.addMetric("clone-coverage", schema.createDivisionMetricSource("cloned-units", "units"), "Clone Coverage",
					"The relative amount of statements covered by at least one clone.", EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.NONE, EMetricProperty.RATIO_METRIC);
		}

		if (crossComponentCloneCoverageMetric.isMetricEnabled()) {
			addCrossComponentCloneCoverageMetric(schema);
		}

		if (intraComponentCloneCoverageMetric.isMetricEnabled()) {
			addIntraComponentCloneCoverageMetric(schema);
		}
	}

	/**
	 * Adds the intra-component numerator and its ratio. The ratio divides by "units", which
	 * createCloneCoverageMetrics adds first whenever this metric is enabled.
	 */
	private static void addIntraComponentCloneCoverageMetric(MetricSchemaProxy schema) throws ProjectConfigurationException {
		schema.addNumericMetric("intra-component-cloned-units", "Intra Component Cloned Units", "Number of units that are part of at least one intra component clone", MetricDirectorySchemaEntry.EAggregation.SUM, EMetricProperty.HIDDEN);
		schema.addMetric("intra-component-clone-clone-coverage",
				schema.createDivisionMetricSource("intra-component-cloned-units", "units"),
				"Intra Component Clone Coverage",
				"The relative amount of statements covered by at least one intra component clone.",
				EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.NONE, EMetricProperty.RATIO_METRIC);
	}

	/**
	 * Same pattern as the intra-component metric: a summed, hidden numerator divided by the shared
	 * "units" denominator.
	 */
	private static void addCrossComponentCloneCoverageMetric(MetricSchemaProxy schema) throws ProjectConfigurationException {
		schema.addNumericMetric("cross-component-cloned-units", "Cross Component Cloned Units", "Number of units that are part of at least one cross component clone", MetricDirectorySchemaEntry.EAggregation.SUM, EMetricProperty.HIDDEN);
		schema.addMetric("cross-component-clone-clone-coverage", schema.createDivisionMetricSource("cross-component-cloned-units", "units"),
				"Cross Component Clone Coverage",
				"The relative amount of statements covered by at least one cross component clone.", EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.NONE, EMetricProperty.RATIO_METRIC);
	}

	/**
	 * Registers the by-path and by-hash chunk indexes and the clone list and clone class indexes
	 * on the project.
	 */
	private static void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(CloneChunkByPathIndex.class);
		proxy.createProjectIndex(CloneChunkByHashIndex.class);
		proxy.createProjectIndex(CloneListIndex.class);
		proxy.createProjectIndex(CloneClassIndex.class);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages, Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// Registration with the template happens before the language check, so it takes place even
		// when the project has no clone-supported language.
		template.registerConfiguration(this);

		// Returning here adds no option groups, and the COBOL default below is not applied.
		if (!IndexBasedAnalysisConstants.containsCodeLanguage(languages) && !CloneWiaUtils.containsSupportedLanguage(languages)) {
			// no clone-supported languages at all -> skip this config entirely
			return;
		}

		// Only an exactly COBOL-only language set raises the default. For example, {COBOL} sets
		// the minimum to 20, while {COBOL, JAVA} keeps 10. The value is overwritten whatever it
		// was before this call.
		if (languages.size() == 1 && languages.contains(ELanguage.COBOL)) {
			this.codeCloneMinLength = DEFAULT_CLONE_MIN_LENGTH_COBOL;
		}

		if (IndexBasedAnalysisConstants.containsCodeLanguage(languages)) {
			// The code group shows six options, all three coverage metrics and the three code
			// clone findings, under "Redundancy".
			List<ConfigurationItemBase> items = Arrays.asList(getOptionForField("codeCloneMinLength"), getOptionForField("codeCloneClassSizeLimit"), getOptionForField("allowCodeGaps"),
					getOptionForField("ignoreCodePatternList"), getOptionForField("crossComponentArchitectureFilename"), getOptionForField("exclusiveIntraComponentDetection"), cloneCoverageMetric,
					crossComponentCloneCoverageMetric, intraComponentCloneCoverageMetric, cloneFinding, crossComponentCloneFinding, intraComponentCloneFinding);
			template.registerConfigurationItems("Code Clones", "Redundancy", items, true);
		}

		if (CloneWiaUtils.containsSupportedLanguage(languages)) {
			// The clone coverage metric descriptor also appears in this group. When a project has
			// both kinds of language, the same metric object is shown in both groups.
			List<ConfigurationItemBase> items = Arrays.asList(getOptionForField("specItemCloneMinLength"), getOptionForField("specItemCloneClassSizeLimit"),
					getOptionForField("allowSpecItemGaps"), getOptionForField("includeClosedSpecItems"), getOptionForField("ignoreSpecItemPatternList"), cloneCoverageMetric,
					specificationCloneFinding);
			template.registerConfigurationItems("Specification Clones", "Redundancy", items, true);
		}
	}

	@Override
	public boolean isCoreConfiguration() {
		// Always true for this configuration.
		return true;
	}

	@Override
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		// Declares CoreConfiguration as the only required configuration.
		return Collections.singletonList(CoreConfiguration.class);
	}
}
