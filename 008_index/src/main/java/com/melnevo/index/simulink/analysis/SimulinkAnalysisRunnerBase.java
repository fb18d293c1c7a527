/*
 * Computes the configured metric values and findings for added or changed Simulink models and
 * writes them into the metrics and findings indexes, after clearing the entries of deleted paths.
 * Metric and finding analyses are created by reflection from class-name step parameters in
 * initParameters, which execute calls first. Values are collected into one list per metric,
 * matched by index with metrics and valueTypes, while findings are grouped per model path.
 * Subclasses supply the findings partition and a hook that configures each finding analysis on the
 * instance it is given.
 */
package com.melnevo.index.simulink.analysis;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.model.option.NumericThresholds;
import com.melnevo.core.findings.FindingsIndex;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.core.metrics.values.EMetricValueType;
import com.melnevo.index.configuration.SimulinkAnalysisConfigurationBase;
import com.melnevo.index.dependencies.simulink.LazyModelLoader;
import com.melnevo.index.resource.BinaryElementIndex;
import com.melnevo.index.resource.ContentIndexInputAnalysisStepBase;
import com.melnevo.index.simulink.analysis.finding.ThresholdFindingAnalysisBase;
import com.melnevo.index.simulink.content.SimulinkFileSynchronizer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Analyzes Simulink models for size and complexity and stores the results of the analysis in a
 * {@link MetricsIndex}.
 */
public abstract class SimulinkAnalysisRunnerBase extends ContentIndexInputAnalysisStepBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The name of the parameter that configures the metrics to run. The fully qualified class name of
	 * {@link SimulinkMetricAnalysisBase} have to be given.
	 */
	public static final String METRIC_CLASS_PARAMETER = "metric.class";

	/**
	 * The name of the parameter that gives the value types of the configured metrics.
	 */
	public static final String METRIC_VALUE_TYPE_PARAMETER = "metric.valueType";

	/**
	 * The name of the parameter that configures the findings to run. The fully qualified class name of
	 * {@link SimulinkFindingAnalysisBase} have to be given.
	 */
	public static final String FINDING_CLASS_PARAMETER = "finding.class";

	/**
	 * Fully qualified class names of metric analyses; each one becomes one entry in metrics, in
	 * the same order.
	 */
	@StepParameter(value = METRIC_CLASS_PARAMETER, optional = true)
	private final List<String> metricClasses = new ArrayList<>();
	/**
	 * Value types used for default metric values, read by the same index as metrics, so entry i
	 * must be the type of the i-th configured metric.
	 */
	@StepParameter(value = METRIC_VALUE_TYPE_PARAMETER, optional = true)
	private final List<EMetricValueType> valueTypes = new ArrayList<>();
	/**
	 * Metric analyses keyed by their annotation's internal name; the list of names is passed to
	 * the metrics index when values are written or removed.
	 */
	private final PairList<String, SimulinkMetricAnalysisBase> metrics = new PairList<>();
	/**
	 * Finding analyses keyed by their annotation's name, which also appears in the error log when
	 * a calculation fails.
	 */
	private final PairList<String, SimulinkFindingAnalysisBase> findings = new PairList<>();

	@StepParameter(value = FINDING_CLASS_PARAMETER, optional = true)
	private final List<String> findingClasses = new ArrayList<>();

	/**
	 * Index to store metric results.
	 */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = "metrics")
	private MetricsIndex metricsIndex;
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingsIndex findingsIndex;
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingsSchemaIndex schemaIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BinaryElementIndex binaryContentIndex;

	/** Stores the threshold definitions for metrics across different analyses. */
	private HashMap<String, NumericThresholds> metricThresholds = new HashMap<>();

	/** Serialized metricThresholds. */
	@StepParameter(value = "metricThresholds.serializedThresholds", optional = true)
	private String metricThresholdsSerialized = null;

	/**
	 * Uses the current thread's context class loader, not the loader of this class.
	 */
	private static Class<?> loadClass(String className) throws ClassNotFoundException {
		return Thread.currentThread().getContextClassLoader().loadClass(className);
	}

	/**
	 * Called once for each created finding analysis at the end of initParameters; the return value
	 * is ignored there, so configuration has to change the given instance.
	 */
	protected abstract SimulinkFindingAnalysisBase configureSimulinkFindingAnalysis(SimulinkFindingAnalysisBase analysisInstance);

	@Override
	public void execute() throws StorageException {
		// A configuration failure is only logged, so the run goes on with the analyses registered
		// before the failing class.
		try {
			initParameters();
		} catch (SolmeRioException e) {
			LOGGER.error("Error initializing parameters: " + e.toString(), e);
		}

		// Deleted paths lose their values for every configured metric and their findings in this
		// runner's partition before new results are written.
		List<String> deletedKeys = contentDelta.getDeletedKeysAsStrings();
		if (!deletedKeys.isEmpty()) {
			metricsIndex.removeEntries(deletedKeys, metrics.getFirstList());
			findingsIndex.removeFindingsForPartitionsAndPaths(getFindingsPartition(), deletedKeys);
		}

		List<PairList<String, Serializable>> allMetricValues = prepareMetricValuesContainer();
		PairList<String, ArrayList<IndexFinding>> allFindings = new PairList<>();

		// Added or changed paths that are not Simulink models still get a default value per
		// metric; with two metrics, such a path receives the default of valueTypes entry 0 and of
		// entry 1.
		addEmptyValuesForNonSimulinkPaths(
				CollectionUtils.filter(contentDelta.getAddedOrChangedKeysAsStrings(),
						path -> !SimulinkUtils.isSimulinkModelPath(path)), allMetricValues);

		List<String> uniformPaths = SimulinkFileSynchronizer.filterSimulinkModels(contentDelta.getAddedOrChangedKeysAsStrings());

		// All models are preloaded first and then fetched one at a time; a path whose model is not
		// returned is skipped and gets neither metric values nor a findings entry.
		LazyModelLoader modelLoader = new LazyModelLoader(binaryContentIndex);
		modelLoader.preloadModels(uniformPaths);

		for (String uniformPath : uniformPaths) {
			Optional<SimulinkModel> maybeModel = modelLoader.getModelByUniformPath(uniformPath);
			if (maybeModel.isEmpty()) {
				continue;
			}
			calculateMetrics(uniformPath, maybeModel.get(), allMetricValues);
			calculateFindings(uniformPath, maybeModel.get(), allFindings);
		}
		// Results are written only after every model is processed: findings under the subclass
		// partition, then all metric values together.
		findingsIndex.setFindings(getFindingsPartition(), allFindings, schemaIndex.getFindingsSchema());
		metricsIndex.setMetricValues(allMetricValues, metrics.getFirstList());
	}

	private void initParameters() throws SolmeRioException {
		// Thresholds arrive Base64-encoded and serialized; when present they replace the empty
		// default map, keyed by the analyzer's simple class name as calculateFindings looks them
		// up.
		if (!StringUtils.isEmpty(metricThresholdsSerialized)) {
			@SuppressWarnings("unchecked")
			var metricThresholdsTmp = (HashMap<String, NumericThresholds>) StorageUtils.deserialize(
					Base64.getDecoder().decode(metricThresholdsSerialized));
			metricThresholds = metricThresholdsTmp;
		}

		for (String metricClass : metricClasses) {
			Class<? extends SimulinkMetricAnalysisBase> clazz;
			try {
				// The class must extend SimulinkMetricAnalysisBase, carry the metric analysis
				// annotation and have an accessible no-argument constructor; a failing cast or
				// reflective call stops configuration with a SolmeRioException that names the
				// class.
				clazz = loadClass(metricClass).asSubclass(SimulinkMetricAnalysisBase.class);
				metrics.add(SimulinkAnalysisConfigurationBase.getMetricAnalysisAnnotation(clazz).internalName(),
						clazz.getDeclaredConstructor().newInstance());
			} catch (ClassCastException | ReflectiveOperationException exception) {
				throw new SolmeRioException("Failed to configure analysis runner with metric " + metricClass, exception);
			}
		}

		for (String findingClass : findingClasses) {
			Class<? extends SimulinkFindingAnalysisBase> clazz;
			try {
				// Loaded by the same rules as metrics, but keyed by the finding annotation's name.
				clazz = loadClass(findingClass).asSubclass(SimulinkFindingAnalysisBase.class);
				findings.add(SimulinkAnalysisConfigurationBase.getFindingAnalysisAnnotation(clazz).name(),
						clazz.getDeclaredConstructor().newInstance());
			} catch (ClassCastException | ReflectiveOperationException exception) {
				throw new SolmeRioException("Failed to configure analysis runner with finding " + findingClass, exception);
			}
		}

		// Runs only after every finding class has been created, handing each analysis to the
		// subclass hook once.
		for (Pair<String, SimulinkFindingAnalysisBase> finding : findings) {
			configureSimulinkFindingAnalysis(finding.getSecond());
		}
	}

	/** Add empty values for all elements in the non-Simulink files for all metrics. */
	private void addEmptyValuesForNonSimulinkPaths(List<String> paths,
												   List<PairList<String, Serializable>> allMetricValues) {
		// Adds one entry per path to each metric's list, so valueTypes must hold at least as many
		// entries as metrics.
		for (String path : paths) {
			for (int i = 0; i < this.metrics.size(); i++) {
				allMetricValues.get(i).add(path, (Serializable) this.valueTypes.get(i).getDefaultValue());
			}
		}
	}

	protected abstract String getFindingsPartition();

	private List<PairList<String, Serializable>> prepareMetricValuesContainer() {
		List<PairList<String, Serializable>> allMetricValues = new ArrayList<>();
		for (int i = 0; i < metrics.size(); ++i) {
			allMetricValues.add(new PairList<>());
		}
		return allMetricValues;
	}

	private void calculateMetrics(String uniformPath, SimulinkModel model,
								  List<PairList<String, Serializable>> allMetricValues) {
		// Appends this model's value to every metric list, which keeps the same path order in each
		// list.
		for (int i = 0; i < metrics.size(); i++) {
			Serializable value = metrics.getSecond(i).calculateMetricValue(model);
			allMetricValues.get(i).add(uniformPath, value);
		}
	}

	private void calculateFindings(String uniformPath, SimulinkModel model,
								   PairList<String, ArrayList<IndexFinding>> allFindings) {
		ArrayList<IndexFinding> findingsFound = new ArrayList<>();

		for (int i = 0; i < findings.size(); i++) {
			SimulinkFindingAnalysisBase analyzer = findings.getSecond(i);

			// Threshold analyses get their thresholds set before each run; if the map has no entry
			// for the analyzer's simple class name, a warning is logged and only that analyzer is
			// skipped for this model.
			if (analyzer instanceof ThresholdFindingAnalysisBase) {
				String analyzerSimpleName = analyzer.getClass().getSimpleName();

				if (!metricThresholds.containsKey(analyzerSimpleName)) {
					LOGGER.warn("No metric thresholds given for " + analyzerSimpleName + ". Skipping this analysis.");
					continue;
				}

				((ThresholdFindingAnalysisBase) analyzer).setThresholds(metricThresholds.get(analyzerSimpleName));
			}

			// A failing analyzer is logged and the loop moves on; findings it reported before the
			// failure stay in the list, since they are added straight through the callback.
			try {
				analyzer.runAnalysis(uniformPath, model, findingsFound::add);
			} catch (SolmeRioException exception) {
				LOGGER.error("Findings calculation for " + findings.getFirst(i) + " failed for model " + uniformPath +
						": " + exception.getMessage(), exception);
			}
		}

		// The path is recorded even when no finding was produced, with an empty list.
		allFindings.add(uniformPath, findingsFound);
	}
}
