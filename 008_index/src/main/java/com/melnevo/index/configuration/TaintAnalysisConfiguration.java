/*
 * Builds the configuration for the ABAP taint analysis: one finding descriptor per taint sink
 * type, grouped into "Directory Traversal" (user and server file sinks) and "Potential Injection"
 * (all others), with shared experimental and expert options. The constructor first puts the global
 * options into both group lists, then creates and links each descriptor and derives
 * configurationOptions from the boolean fields. registerQualityIndicators exposes the two groups
 * only when ABAP is among the project languages. configureProjectInternal registers enabled
 * descriptors as "Dataflow" findings, then creates the method and taint-graph indices and the four
 * triggers that receive the options, sanitizer patterns and path limit as parameters.
 */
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

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Analysis configuration for the taint analysis (i.e., a control- and
 * dataflow-based taint analysis to e.g. detect SQL injections)
 */
public class TaintAnalysisConfiguration extends AnalysisConfigurationBase {

	/**
	 * ABAP is the only language; it gates registerQualityIndicators and is set on every
	 * descriptor.
	 */
	private static final EnumSet<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(ELanguage.ABAP);

	// Security categories:
	private final List<ConfigurationItemBase> directoryTraversalGroupItems = new ArrayList<>();
	/**
	 * The descriptor lists hold only sink descriptors and feed configureProjectInternal, while the
	 * group item lists also begin with the global options and feed the UI groups.
	 */
	private final List<FindingDescriptor> directoryFindingDescriptors = new ArrayList<>();
	private final List<ConfigurationItemBase> potentialInjectionGroupItems = new ArrayList<>();
	private final List<FindingDescriptor> potentialInjectionDescriptors = new ArrayList<>();

	/**
	 * Each boolean option below is turned into an ETaintAnalysisOptions flag by
	 * processConfigurationOptions.
	 */
	@ConfigExposed(name = "Support sideeffects on unused fields", visibility = ConfigExposed.EConfigVisibility.EXPERIMENTAL, description = "If this option is disabled, the analysis will track field changes done by called methods only if\t" +
			"the respective field is\t" +
			"referenced in the current method.")
	private boolean supportSideeffectsOnUnusedFields = false;

	@ConfigExposed(name = "Store partial graph on abort", visibility = ConfigExposed.EConfigVisibility.EXPERIMENTAL, description = "If this option is enabled, we will store a (partial) method taint graph even if the generation is aborted (e.g., due to timeout)." +
			"")
	private boolean storePartialGraphOnAbort = false;

	@ConfigExposed(name = "Assume that unknown methods clear taints", visibility = ConfigExposed.EConfigVisibility.EXPERIMENTAL, description = "Assume that methods for which we don't have implementations do not propagate taints.")
	private boolean assumeUnknownMethodsClearTaints = false;

	/**
	 * Unlike the options above, this one is on by default.
	 */
	@ConfigExposed(name = "Ignore calls to SAP library methods", visibility = ConfigExposed.EConfigVisibility.EXPERIMENTAL, description = "Assume that calls to SAP library methods don't propagate taints and that we never have " +
			"their implementation.")
	private boolean ignoreCallsToSapLibrary = true;

	/**
	 * Defaults to true and, like the EXPORTING variant below, only reaches the analysis through
	 * its configurationOptions flag.
	 */
	@ConfigExposed(name = "Treat parameters (except EXPORTING) of function modules that can be called via RFC as potential taint sources", visibility = ConfigExposed.EConfigVisibility.EXPERIMENTAL, description = "Whether we should treat parameters of function modules that can be called via RFC as potential taint sources. " +
			"This applies to all parameters except EXPORTING parameters. There is another configuration option for " +
			"EXPORTING. " +
			"This can have a big impact on the analysis performance.")
	private boolean treatParametersOfRfcEnabledFunctionModulesAsTaintSource = true;

	@ConfigExposed(name = "Treat EXPORTING parameters of function modules that can be called via RFC as potential taint sources", visibility = ConfigExposed.EConfigVisibility.EXPERIMENTAL, description = "Whether we should treat parameters (with EXPORTING modifier) of function modules that can be called via " +
			"RFC as potential taint sources. This can have a big impact on the analysis performance.")
	private boolean treatExportingParametersOfRfcEnabledFunctionModulesAsTaintSource = true;

	/**
	 * Each default sanitizer is listed once with a USER_FILE prefix and once with a SERVER_FILE
	 * prefix, so it clears taint only for those two file sink types.
	 */
	@ConfigExposed(
			name = "Sanitizer functions",
			visibility = ConfigExposed.EConfigVisibility.EXPERT,
			description = "List of function names describing sanitizer functions (functions that clear " +
					"tainted input variables). Each line contains a pattern. If a line starts with a sink-type " +
					"name and a colon, the sanitizer only applies to that sink type (e.g. \"SQL_INJECTION: escapeSQL\"). " +
					"Valid sink-type names are: USER_FILE, SERVER_FILE, OS_COMMAND, SQL_INJECTION, " +
					"USER_DEPENDENT_DB_ACCESS, OTHER, GENERIC_MODULE_EXECUTION, ABAP_COMMAND_INJECTION" +
					"."
	)
	public List<String> sanitizerPatterns = Arrays.asList(
			// File name sanitizers for the user and server file sink types
			"USER_FILE: FILE_GET_NAME",
			"USER_FILE: file_get_name_and_validate",
			"USER_FILE: FILE_GET_NAME_AND_LOGICAL_PATH",
			"USER_FILE: FILE_VALIDATE_NAME",

			"SERVER_FILE: FILE_GET_NAME",
			"SERVER_FILE: file_get_name_and_validate",
			"SERVER_FILE: FILE_GET_NAME_AND_LOGICAL_PATH",
			"SERVER_FILE: FILE_VALIDATE_NAME"
	);

	/**
	 * Passed unchanged to TaintAnalysisRunner as its "path-limit" trigger parameter; default 5.
	 */
	@ConfigExposed(name = "Max. number of paths between statements", visibility = ConfigExposed.EConfigVisibility.EXPERIMENTAL, description = "Config parameter for the maximum number of paths considered between two statements.")
	private int maxPathsBetweenStatements = 5;

	/**
	 * The enabled configuration options.
	 */
	public final EnumSet<ETaintAnalysisOptions> configurationOptions = EnumSet.noneOf(ETaintAnalysisOptions.class);

	/**
	 * Runs autoExpose before registerGlobalOptions, which looks up options by field name.
	 */
	public TaintAnalysisConfiguration() {
		autoExpose();

		// Global options must be registered first
		registerGlobalOptions();

		// One descriptor per sink type, each labelled with the sink's finding group name and
		// taking its enablement and description from the sink type.
		for (ETaintSinkType sinkType : ETaintSinkType.values()) {
			FindingDescriptor descriptor = new FindingDescriptor(sinkType.getFindingGroupName(),
					StringUtils.escapeMarkdownChars(sinkType.getFindingGroupName()),
					EAnalysisTool.MELNEVO, SUPPORTED_LANGUAGES,
					sinkType.getFindingEnablement(),
					sinkType.getFindingDescription());
			// All eight option fields, including both RFC options, are linked to every descriptor
			// without code-scope support.
			linkFindingDescriptorOptionsWithoutCodeScopeSupport(
					descriptor,
					"supportSideeffectsOnUnusedFields",
					"storePartialGraphOnAbort",
					"assumeUnknownMethodsClearTaints",
					"ignoreCallsToSapLibrary",
					"sanitizerPatterns",
					"maxPathsBetweenStatements",
					"treatParametersOfRfcEnabledFunctionModulesAsTaintSource",
					"treatExportingParametersOfRfcEnabledFunctionModulesAsTaintSource"
			);

			// Add sink to corresponding security category
			if (EnumSet.of(ETaintSinkType.USER_FILE, ETaintSinkType.SERVER_FILE).contains(sinkType)) {
				// USER_FILE and SERVER_FILE go to the directory traversal group; every other sink
				// type goes to potential injection.
				directoryFindingDescriptors.add(descriptor);
				directoryTraversalGroupItems.add(descriptor);
			} else {
				potentialInjectionDescriptors.add(descriptor);
				potentialInjectionGroupItems.add(descriptor);
			}

			// Registered on the base class in addition to being kept in the local lists.
			addFindingDescriptor(descriptor);
		}

		// Derives flags from the field defaults at construction time.
		processConfigurationOptions();
	}

	/**
	 * Global options must be registered first
	 */
	private void registerGlobalOptions() {
		// Both group lists must still be empty so the six global options end up ahead of every
		// sink descriptor.
		if (!potentialInjectionGroupItems.isEmpty() || !directoryTraversalGroupItems.isEmpty()) {
			throw new IllegalStateException("Global options must be registered first");
		}
		// Each of the six options is looked up separately for each group, so both groups list all
		// six.
		for (String field : List.of("supportSideeffectsOnUnusedFields",
				"storePartialGraphOnAbort",
				"assumeUnknownMethodsClearTaints",
				"ignoreCallsToSapLibrary",
				"sanitizerPatterns",
				"maxPathsBetweenStatements")) {
			potentialInjectionGroupItems.add(getOptionForField(field));
			directoryTraversalGroupItems.add(getOptionForField(field));
		}
	}

	/**
	 * Converts each element with toString, e.g. an enum constant becomes its name, because
	 * TaintAnalysisRunner's options parameter is passed as strings.
	 */
	private static List<String> toStringList(Collection<?> input) {
		return input.stream().map(Object::toString).collect(Collectors.toList());
	}

	/**
	 * Process the configuration according to the configurationOptions.
	 */
	private void processConfigurationOptions() {
		// Only adds flags and never removes them; adding an enum already present changes nothing,
		// so repeated calls add no duplicates.
		if (supportSideeffectsOnUnusedFields) {
			this.configurationOptions.add(ETaintAnalysisOptions.SUPPORT_SIDEEFFECTS_ON_UNUSED_FIELDS);
		}
		if (storePartialGraphOnAbort) {
			this.configurationOptions.add(ETaintAnalysisOptions.STORE_PARTIAL_GRAPH_ON_ABORT);
		}
		if (assumeUnknownMethodsClearTaints) {
			this.configurationOptions.add(ETaintAnalysisOptions.ASSUME_UNKNOWN_METHODS_CLEAR_TAINTS);
		}
		if (ignoreCallsToSapLibrary) {
			this.configurationOptions.add(ETaintAnalysisOptions.IGNORE_CALLS_TO_SAP_LIBRARY);
		}
		if (treatParametersOfRfcEnabledFunctionModulesAsTaintSource) {
			this.configurationOptions.add(ETaintAnalysisOptions.TREAT_PARAMETERS_OF_RFC_ENABLED_FUNCTION_MODULES_AS_TAINT_SOURCE);
		}
		if (treatExportingParametersOfRfcEnabledFunctionModulesAsTaintSource) {
			this.configurationOptions.add(ETaintAnalysisOptions.TREAT_EXPORTING_PARAMETERS_OF_RFC_ENABLED_FUNCTION_MODULES_AS_TAINT_SOURCE);
		}
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages, Set<EAnalysisTool> tools)
			throws ProjectConfigurationException {
		// Nothing is exposed unless ABAP is among the given languages.
		if (CollectionUtils.intersectionSet(languages, SUPPORTED_LANGUAGES).isEmpty()) {
			return;
		}

		// Both groups are registered under the "Security" category.
		template.registerConfiguration(this);

		template.registerConfigurationItems("Potential Injection", "Security", potentialInjectionGroupItems);

		template.registerConfigurationItems("Directory Traversal", "Security", directoryTraversalGroupItems);
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Merges both sink lists and keeps only enabled descriptors; if none is enabled, no schema
		// entry, index or trigger is created.
		Set<FindingDescriptor> enabledDescriptors = Stream.concat(directoryFindingDescriptors.stream(),
				potentialInjectionDescriptors.stream()).filter(descriptor -> descriptor.getEnablement().isEnabled()).collect(Collectors.toSet());
		if (enabledDescriptors.isEmpty()) {
			return;
		}

		// Each enabled descriptor becomes its own group, named after the descriptor, in the
		// "Dataflow" category.
		for (FindingDescriptor descriptor : enabledDescriptors) {
			proxy.addFindingsSchemaEntry("Dataflow", descriptor.getName(), descriptor);
		}

		// Runs again so configurationOptions holds flags for the current field values before the
		// triggers read it.
		processConfigurationOptions();
		// Indices are created before the triggers that use them.
		createIndices(proxy);
		createTriggers(proxy);
	}

	/**
	 * Creates the method index, call index, taint graph, enriched taint graph and barrier indices,
	 * none of which take parameters.
	 */
	private static void createIndices(ProjectCreationProxy proxy) {
		proxy.createProjectIndex(MethodIndex.class);
		proxy.createProjectIndex(MethodCallIndex.class);
		proxy.createProjectIndex(MethodTaintGraphIndex.class);
		proxy.createProjectIndex(EnrichedMethodTaintGraphIndex.class);
		proxy.createProjectIndex(MethodTaintGraphBarrierIndex.class);
	}

	/**
	 * Registers the four triggers in order: method index, method call index, taint graph
	 * generation and taint findings.
	 */
	private void createTriggers(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createTrigger(new TriggerBuilder(MethodIndexSynchronizer.class, ETriggerConcurrency.PARALLEL));
		// The call index synchronizer uses output-isolated concurrency, unlike the other three
		// triggers, which run in parallel.
		proxy.createTrigger(new TriggerBuilder(MethodCallIndexSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));

		TriggerBuilder taintGraphSynchronizerTriggerBuilder =
				new TriggerBuilder(MethodTaintGraphGenerationAnalysisRunner.class, ETriggerConcurrency.PARALLEL);
		// The graph generator receives only the options filterOptionsFor keeps for its class,
		// passed without string conversion.
		taintGraphSynchronizerTriggerBuilder.setTriggerParameter("taint-analysis-options",
				ITriggerParameter.of(ETaintAnalysisOptions.filterOptionsFor(MethodTaintGraphGenerationAnalysisRunner.class,
						this.configurationOptions)));
		proxy.createTrigger(taintGraphSynchronizerTriggerBuilder);

		TriggerBuilder taintFindingsSynchronizerTriggerBuilder =
				new TriggerBuilder(TaintAnalysisRunner.class, ETriggerConcurrency.PARALLEL);
		// The findings runner gets its own filtered subset of the options, converted to strings by
		// toStringList.
		taintFindingsSynchronizerTriggerBuilder.setTriggerParameter("taint-analysis-options",
				ITriggerParameter.of(toStringList(
						ETaintAnalysisOptions.filterOptionsFor(TaintAnalysisRunner.class, this.configurationOptions))));
		// The sanitizer pattern list is passed unchanged, prefixes and all, for the runner to
		// interpret.
		taintFindingsSynchronizerTriggerBuilder.setTriggerParameter("sanitizer-patterns",
				ITriggerParameter.of(this.sanitizerPatterns));
		taintFindingsSynchronizerTriggerBuilder.setTriggerParameter("path-limit", this.maxPathsBetweenStatements);
		proxy.createTrigger(taintFindingsSynchronizerTriggerBuilder);
	}

	/**
	 * Reports the configured path limit that is also passed as "path-limit".
	 */
	public int getMaxPathsBetweenStatements() {
		return maxPathsBetweenStatements;
	}
}
