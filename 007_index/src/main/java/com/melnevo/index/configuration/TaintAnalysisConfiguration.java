package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.index.dataflow.taintpropagation.MethodTaintGraphBarrierIndex;
import com.melnevo.index.dataflow.taintpropagation.MethodTaintGraphGenerationAnalysisRunner;
import com.melnevo.index.dataflow.taintpropagation.TaintAnalysisRunner;
import com.melnevo.index.dataflow.taintpropagation.methodindex.EnrichedMethodTaintGraphIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodCallIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodCallIndexSynchronizer;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodIndexSynchronizer;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodTaintGraphIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.ETaintSinkType;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Configuration for method taint analyses.
 */
public class TaintAnalysisConfiguration extends AnalysisConfigurationBase {

	/**
	 * Only ABAP is supported; every finding descriptor is limited to this set, and quality
	 * indicators are registered only when a project language intersects it.
	 */
	private static final EnumSet<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(ELanguage.ABAP);

	/** Items of the "Taint Propagation" group. */
	private final List<ConfigurationItemBase> taintAnalysisGroupItems = new ArrayList<>();

	/** Items of the "Taint Graph Generation" group. */
	private final List<ConfigurationItemBase> taintGraphGenerationGroupItems = new ArrayList<>();

	/**
	 * Holds every finding descriptor this configuration creates, one per sink type plus the graph
	 * generation one, so that configureProject can filter them by enablement.
	 */
	private final List<FindingDescriptor> taintFindingDescriptors = new ArrayList<>();

	/**
	 * If <code>true</code>, the method taint graph generation will account for potential side effects of method calls
	 * on fields even if the respective field is not mentioned in the current method.
	 */
	@ConfigExposed(name = "Support sideeffects on unused fields", visibility = ConfigExposed.EConfigVisibility.EXPERIMENTAL, description = "If this option is disabled, the analysis will track field changes done by called methods only if"
			+ "\tthe respective field is"
			+ "\treferenced in the current method.")
	private boolean supportSideeffectsOnUnusedFields = false;

	/**
	 * If this option is enabled, we will store a (partial) method taint graph even if the generation
	 * was aborted (e.g., due to a timeout).
	 */
	@ConfigExposed(name = "Store partial graph on abort", visibility = ConfigExposed.EConfigVisibility.EXPERIMENTAL, description = "If this option is enabled, we will store a (partial) method taint graph even if the generation is aborted (e.g., due to timeout).")
	private boolean storePartialGraphOnAbort = false;

	/**
	 * Assume that method instances we don't have, do not propagate taints.
	 */
	@ConfigExposed(name = "Assume that unknown methods clear taints", visibility = ConfigExposed.EConfigVisibility.EXPERIMENTAL, description = "Assume that methods for which we don't have implementations do not propagate taints.")
	private boolean assumeUnknownMethodsClearTaints = false;

	/**
	 * Assume that calls to SAP library methods don't propagate any taints and that we never have any SAP
	 * library methods.
	 */
	@ConfigExposed(name = "Ignore calls to SAP library methods", visibility = ConfigExposed.EConfigVisibility.EXPERIMENTAL, description = "Assume that calls to SAP library methods don't propagate taints and that we never have their implementation.")
	private boolean ignoreCallsToSapLibrary = true;

	/**
	 * Whether we should treat parameters of function modules that can be called via RFC as potential taint sources. This applies to all parameters except EXPORTING parameters. There is another configuration option for EXPORTING. This can have a big impact on the analysis performance.
	 */
	@ConfigExposed(name = "Treat parameters (except EXPORTING) of function modules that can be called via RFC as potential taint sources", visibility = ConfigExposed.EConfigVisibility.EXPERIMENTAL, description = "Whether we should treat parameters of function modules that can be called via RFC as potential taint sources. This applies to all parameters except EXPORTING parameters. There is another configuration option for EXPORTING. This can have a big impact on the analysis performance.")
	private boolean treatParametersOfRfcEnabledFunctionModulesAsTaintSource = true;

	/**
	 * Whether we should treat parameters (with EXPORTING modifier) of function modules that can be called via RFC as potential taint sources. This can have a big impact on the analysis performance.
	 */
	@ConfigExposed(name = "Treat EXPORTING parameters of function modules that can be called via RFC as potential taint sources", visibility = ConfigExposed.EConfigVisibility.EXPERIMENTAL, description = "Whether we should treat parameters (with EXPORTING modifier) of function modules that can be called via RFC as potential taint sources. This can have a big impact on the analysis performance.")
	private boolean treatExportingParametersOfRfcEnabledFunctionModulesAsTaintSource = true;

	/**
	 * Patterns describing sanitizer function names. Sanitizer functions clear the value of all input arguments.
	 */
	@ConfigExposed(name = "Sanitizer functions", visibility = ConfigExposed.EConfigVisibility.EXPERT, description = "List of ant patterns describing sanitizer function names (functions that clear tainted input variables). "
			+ " Each line contains a pattern. If a line starts with a sink-type name and a colon, the sanitizer only applies"
			+ " to this sink type (e.g, \"SQL_INJECTION: escapeSQL\").")
	public List<String> sanitizerPatterns = Arrays.asList("FILENAME: FILE_GET_NAME", "FILENAME: file_get_name_and_validate",
			"FILENAME: FILE_GET_NAME_AND_LOGICAL_PATH", "FILENAME: FILE_VALIDATE_NAME");

	/**
	 * The value is passed unchanged to the taint analysis runner as the "path-limit" trigger
	 * parameter.
	 */
	@ConfigExposed(name = "Max. number of paths between statements", visibility = ConfigExposed.EConfigVisibility.EXPERIMENTAL, description = "Config parameter for the maximum number of paths considered between two statements.")
	private int maxPathsBetweenStatements = 5;

	/** Collection of options derived from the configuration option fields. Set via {@link #processConfigurationOptions()}. */
	public final EnumSet<ETaintAnalysisOptions> configurationOptions = EnumSet.noneOf(ETaintAnalysisOptions.class);

	/**
	 * Order matters here: autoExpose must run before registerGlobalOptions looks up options by
	 * field name, and registerGlobalOptions must run before the sink-type descriptors are added to
	 * the same list, because it throws if that list is already non-empty.
	 */
	public TaintAnalysisConfiguration() {
		autoExpose();
		registerGlobalOptions();
		// One finding group per sink type, enabled as RED. Its name comes from
		// getFindingGroupName, so adding an enum constant adds a group without further changes.
		for (ETaintSinkType sinkType : ETaintSinkType.values()) {
			FindingDescriptor descriptor = new FindingDescriptor(
					getFindingGroupName(sinkType),
					EAnalysisTool.MELNEVO,
					SUPPORTED_LANGUAGES,
					EFindingEnablement.RED,
					sinkType.getFindingDescription());
			taintFindingDescriptors.add(descriptor);
			taintAnalysisGroupItems.add(descriptor);
			addFindingDescriptor(descriptor);
		}

		// The generation failure descriptor is YELLOW and sits in its own group rather than among
		// the sink-type groups.
		FindingDescriptor descriptor = new FindingDescriptor(
				"Taint Graph Generation",
				EAnalysisTool.MELNEVO,
				SUPPORTED_LANGUAGES,
				EFindingEnablement.YELLOW,
				"Taint Graph could not be generated.");
		taintFindingDescriptors.add(descriptor);
		taintGraphGenerationGroupItems.add(descriptor);
		addFindingDescriptor(descriptor);

		// The field defaults are read here, so configurationOptions reflects the defaults until
		// configureProject processes the fields again.
		processConfigurationOptions();
	}

	/** Adds the exposed option fields to the items of the "Taint Propagation" group. */
	private void registerGlobalOptions() {
		// This guard enforces that the global options come first in the "Taint Propagation" group,
		// ahead of the per-sink finding descriptors.
		if (!taintAnalysisGroupItems.isEmpty()) {
			throw new IllegalStateException("Global options must be registered first");
		}
		// The option strings must match the field names exactly. The two RFC options are not in
		// this list, so they are absent from the group even though they are still processed.
		taintAnalysisGroupItems.add(getOptionForField("supportSideeffectsOnUnusedFields"));
		taintAnalysisGroupItems.add(getOptionForField("storePartialGraphOnAbort"));
		taintAnalysisGroupItems.add(getOptionForField("assumeUnknownMethodsClearTaints"));
		taintAnalysisGroupItems.add(getOptionForField("ignoreCallsToSapLibrary"));
		taintAnalysisGroupItems.add(getOptionForField("sanitizerPatterns"));
		taintAnalysisGroupItems.add(getOptionForField("maxPathsBetweenStatements"));
	}

	/**
	 * For example, a sink type whose toString is "SQL_INJECTION" gives "Taint Propagation -
	 * SQL_INJECTION".
	 */
	public static String getFindingGroupName(ETaintSinkType sinkType) {
		return "Taint Propagation - " + sinkType.toString();
	}

	/** Converts the given Collection to a List of all elements' string representation. */
	private static List<String> toStringList(Collection<?> input) {
		return input.stream().map(Object::toString).collect(Collectors.toList());
	}

	/** Processes the configuration option fields and saves them into {@link #configurationOptions}. */
	private void processConfigurationOptions() {
		// This method only ever adds options, because configurationOptions is never cleared. An
		// option that was set once stays set, even if the field is false on a later call.
		if (supportSideeffectsOnUnusedFields) {
			configurationOptions.add(ETaintAnalysisOptions.SUPPORT_SIDEEFFECTS_ON_UNUSED_FIELDS);
		}
		if (storePartialGraphOnAbort) {
			configurationOptions.add(ETaintAnalysisOptions.STORE_PARTIAL_GRAPH_ON_ABORT);
		}
		if (assumeUnknownMethodsClearTaints) {
			configurationOptions.add(ETaintAnalysisOptions.ASSUME_UNKNOWN_METHODS_CLEAR_TAINTS);
		}
		if (ignoreCallsToSapLibrary) {
			configurationOptions.add(ETaintAnalysisOptions.IGNORE_CALLS_TO_SAP_LIBRARY);
		}
		if (treatParametersOfRfcEnabledFunctionModulesAsTaintSource) {
			configurationOptions.add(ETaintAnalysisOptions.TREAT_PARAMETERS_OF_RFC_ENABLED_FUNCTION_MODULES_AS_TAINT_SOURCE);
		}
		if (treatExportingParametersOfRfcEnabledFunctionModulesAsTaintSource) {
			configurationOptions.add(ETaintAnalysisOptions.TREAT_EXPORTING_PARAMETERS_OF_RFC_ENABLED_FUNCTION_MODULES_AS_TAINT_SOURCE);
		}

	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages, Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// Nothing is registered for projects without ABAP, so none of the taint options or groups
		// appear for them.
		if (CollectionUtils.intersectionSet(languages, SUPPORTED_LANGUAGES).isEmpty()) {
			return;
		}

		template.registerConfiguration(this);

		template.registerConfigurationItems("Taint Propagation", null, taintAnalysisGroupItems);
		template.registerConfigurationItems("Taint Graph Generation", null, taintGraphGenerationGroupItems);
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// Only enablement is checked here. If every descriptor is disabled, no schema entries,
		// indices or triggers are created.
		Set<FindingDescriptor> enabledDescriptors = taintFindingDescriptors.stream()
				.filter(descriptor -> descriptor.getEnablement().isEnabled()).collect(Collectors.toSet());

		if (enabledDescriptors.isEmpty()) {
			return;
		}

		for (FindingDescriptor descriptor : enabledDescriptors) {
			proxy.addFindingsSchemaEntry("Dataflow", descriptor.getName(), descriptor);
		}

		// Run again so that field values set after construction become part of the options passed
		// to the triggers.
		processConfigurationOptions();
		createIndices(proxy);
		createTriggers(proxy);
	}

	/**
	 * Each of these indices is created whenever at least one taint descriptor is enabled.
	 */
	private static void createIndices(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(MethodIndex.class);
		proxy.createProjectIndex(MethodCallIndex.class);
		proxy.createProjectIndex(MethodTaintGraphIndex.class);
		proxy.createProjectIndex(EnrichedMethodTaintGraphIndex.class);

		proxy.createProjectIndex(MethodTaintGraphBarrierIndex.class);
	}

	private void createTriggers(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Method call index synchronization uses OUTPUT_ISOLATED, while the other three triggers
		// here run PARALLEL.
		proxy.createTrigger(new TriggerBuilder(MethodIndexSynchronizer.class, ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(new TriggerBuilder(MethodCallIndexSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));

		TriggerBuilder taintGraphSynchronizerTriggerBuilder = new TriggerBuilder(
				MethodTaintGraphGenerationAnalysisRunner.class, ETriggerConcurrency.PARALLEL);
		// Each runner receives only the options filtered for its own class. This trigger gets the
		// filtered set as it is, while the findings trigger gets it as strings.
		taintGraphSynchronizerTriggerBuilder.setTriggerParameter("taint-analysis-options",
				ITriggerParameter.of(ETaintAnalysisOptions.filterOptionsFor(MethodTaintGraphGenerationAnalysisRunner.class, configurationOptions)));
		proxy.createTrigger(taintGraphSynchronizerTriggerBuilder);

		TriggerBuilder taintFindingsSynchronizerTriggerBuilder = new TriggerBuilder(TaintAnalysisRunner.class,
				ETriggerConcurrency.PARALLEL);
		taintFindingsSynchronizerTriggerBuilder.setTriggerParameter("taint-analysis-options",
				ITriggerParameter.of(
						toStringList(ETaintAnalysisOptions.filterOptionsFor(TaintAnalysisRunner.class,
								configurationOptions))));
		taintFindingsSynchronizerTriggerBuilder.setTriggerParameter("sanitizer-patterns",
				ITriggerParameter.of(sanitizerPatterns));
		taintFindingsSynchronizerTriggerBuilder.setTriggerParameter("path-limit", maxPathsBetweenStatements);
		proxy.createTrigger(taintFindingsSynchronizerTriggerBuilder);
	}

	public int getMaxPathsBetweenStatements() {
		return maxPathsBetweenStatements;
	}
}
