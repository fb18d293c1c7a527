/*
 * Registers the Simulink clone analysis with a project. Four project indexes are always created.
 * Only when the clone finding or the coverage metric is enabled does it add the findings schema
 * entry, four triggers and, if the metric is on, the coverage metrics. The coverage value is a
 * division of two hidden, summed count metrics. The minimal clone size option is carried from its
 * exposed field into a parameter of the detector trigger. Quality indicators are registered only
 * for projects whose languages include Simulink.
 */
package com.melnevo.index.configuration;

import static com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency.OUTPUT_ISOLATED;
import static com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency.PARALLEL;
import static com.melnevo.core.metrics.schema.EMetricProperty.HIDDEN;
import static com.melnevo.core.metrics.schema.EMetricProperty.RATIO_METRIC;
import static com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry.EAggregation.NONE;
import static com.melnevo.core.metrics.values.EMetricValueType.NUMERIC;
import static eu.galriro.check.framework.scanner.ELanguage.SIMULINK;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.MetricSchemaProxy;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.MetricDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry.EAggregation;
import com.melnevo.index.simulink.clones.InvertedSimulinkCloneFragmentIndex;
import com.melnevo.index.simulink.clones.SimulinkCloneChangeIndex;
import com.melnevo.index.simulink.clones.SimulinkCloneChangeIndexSynchronizer;
import com.melnevo.index.simulink.clones.SimulinkCloneDetector;
import com.melnevo.index.simulink.clones.SimulinkCloneFragmentIndex;
import com.melnevo.index.simulink.clones.SimulinkCloneFragmentInverter;
import com.melnevo.index.simulink.clones.SimulinkCloneFragmentSynchronizer;
import com.melnevo.index.simulink.clones.SimulinkCoverableBlockCountIndex;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.registry.CheckDescriptionLoader;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/**
 * Configuration for the Simulink clone detection and the block clone coverage metric.
 */
public class SimulinkCloneConfiguration extends AnalysisConfigurationBase {

	/**
	 * Each of these two names is used both to declare its count metric and as an operand of the
	 * division in createCloneCoverageMetric, so one constant keeps the two uses in step.
	 */
	public static final String NON_TRIVIAL_BLOCKS_METRIC_NAME = "non-trivial-blocks";
	public static final String CLONED_BLOCKS_METRIC_NAME = "cloned-blocks";

	private static final int DEFAULT_CLONE_MIN_SIZE = 10;
	/**
	 * Loaded relative to this class by CheckDescriptionLoader when the finding descriptor below is
	 * initialised.
	 */
	private static final String DESCRIPTION_PATH = "cqse-clone.md";

	/**
	 * orElseThrow makes construction of this configuration fail outright when the description
	 * resource cannot be loaded, rather than leaving the finding without a description.
	 */
	private final FindingDescriptor cloneFindingDescriptor = new FindingDescriptor("Simulink Clones",
			EAnalysisTool.MELNEVO, EnumSet.of(SIMULINK), EFindingEnablement.YELLOW,
			CheckDescriptionLoader.getCheckDescription(getClass(), DESCRIPTION_PATH).orElseThrow());

	/**
	 * Read in createTriggers for the detector parameter, and looked up by its field name in
	 * registerQualityIndicators, so renaming the field also means changing that string.
	 */
	@ConfigExposed(name = "Minimal clone size", description = "The minimal size of detected clones in non-trivial blocks.")
	private int cloneMinSize = DEFAULT_CLONE_MIN_SIZE;

	private final MetricDescriptor cloneCoverageMetric = new MetricDescriptor("Block Clone Coverage",
			"The relative amount of blocks covered by at least one clone.");

	public SimulinkCloneConfiguration() {
		// The keys "Instances" and "Size" only attach help text to finding properties of those
		// names; they do not create the properties.
		cloneFindingDescriptor.setPropertyDescription("Instances",
				"The number of instances of the clone, i.e. in how many " +
						"locations in the model does the fragment exist.");
		cloneFindingDescriptor.setPropertyDescription("Size",
				"The size of the clone, i.e. how many statements are" +
						" duplicated.");

		autoExpose();
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The indexes are created before the enablement check, so they exist even when both the
		// finding and the metric are switched off.
		proxy.createProjectIndex(SimulinkCoverableBlockCountIndex.class);
		proxy.createProjectIndex(SimulinkCloneFragmentIndex.class);
		proxy.createProjectIndex(InvertedSimulinkCloneFragmentIndex.class);
		proxy.createProjectIndex(SimulinkCloneChangeIndex.class);

		// Returns only when both are disabled. If just the metric is enabled, the findings schema
		// entry and all triggers are still created below.
		if (!cloneFindingDescriptor.getEnablement().isEnabled() && !cloneCoverageMetric.isMetricEnabled()) {
			return;
		}

		// This call checks the metric flag again on its own, so a project with the finding enabled
		// but the metric disabled gets findings and triggers but no metrics.
		createCloneCoverageMetric(proxy);

		proxy.addFindingsSchemaEntry("Redundancy", "Model Clones", cloneFindingDescriptor);

		createTriggers(proxy);
	}

	private void createCloneCoverageMetric(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		if (!cloneCoverageMetric.isMetricEnabled()) {
			return;
		}

		MetricSchemaProxy schema = proxy.getCodeMetricSchema();
		schema.addNumericMetric(NON_TRIVIAL_BLOCKS_METRIC_NAME, "Non-Trivial Blocks",
				"Number of blocks that are not considered to be trivial by the clone detection",
				EAggregation.SUM, HIDDEN);
		schema.addNumericMetric(CLONED_BLOCKS_METRIC_NAME, "Cloned Blocks",
				"Number of blocks that are part of at least one "
						+ "clone", EAggregation.SUM, HIDDEN);
		// The ratio is cloned blocks divided by non-trivial blocks. For example, 30 cloned out of
		// 120 non-trivial blocks gives 0.25. The ratio itself uses no aggregation, while both of
		// its operands are declared with SUM.
		schema.addMetric("block-clone-coverage", schema.createDivisionMetricSource(
						CLONED_BLOCKS_METRIC_NAME, NON_TRIVIAL_BLOCKS_METRIC_NAME), "Block Clone Coverage",
				"The relative amount of non-trivial blocks covered by at least one clone.", NUMERIC, NONE,
				RATIO_METRIC);
	}

	private void createTriggers(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The fragment synchronizer may run in parallel; the inverter, the change synchronizer and
		// the detector are created with OUTPUT_ISOLATED concurrency.
		proxy.createTrigger(new TriggerBuilder(SimulinkCloneFragmentSynchronizer.class, PARALLEL));
		proxy.createTrigger(new TriggerBuilder(SimulinkCloneFragmentInverter.class, OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(SimulinkCloneChangeIndexSynchronizer.class, OUTPUT_ISOLATED));

		TriggerBuilder detector = new TriggerBuilder(SimulinkCloneDetector.class, OUTPUT_ISOLATED);
		// Passes the current value of cloneMinSize, which is 10 unless the option was changed
		// before configureProject ran.
		detector.setTriggerParameter("min-clone-size", cloneMinSize);
		proxy.createTrigger(detector);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// For non-Simulink projects nothing is registered at all, not even the configuration
		// itself.
		if (!languages.contains(SIMULINK)) {
			return;
		}
		// The items are registered under group "Model Clones" and category "Redundancy", the same
		// pair that configureProject uses for the findings schema entry.
		template.registerConfiguration(this);

		// #GROUPNAME #CATEGORY
		template.registerConfigurationItems("Model Clones", "Redundancy", Arrays.asList(
				getOptionForField("cloneMinSize"), cloneCoverageMetric, cloneFindingDescriptor));
	}
}
