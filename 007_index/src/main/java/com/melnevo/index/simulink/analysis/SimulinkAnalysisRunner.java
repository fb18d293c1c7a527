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
 * Run and store Simulink metrics and findings.
 */
public class SimulinkAnalysisRunner extends ContentIndexInputAnalysisStepBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Partition name for the checks */
	private static final String FINDINGS_PARTITION = "simulink-checks";

	/** Name of the parameter to specify the metric class */
	public static final String METRIC_CLASS_PARAMETER = "metric.class";

	/** Name of the parameter to specify the metric value type */
	public static final String METRIC_VALUE_TYPE_PARAMETER = "metric.valueType";

	/** Name of the parameter to specify the finding class */
	public static final String FINDING_CLASS_PARAMETER = "finding.class";

	/** These metric classes are run in this engine */
	@StepParameter(value = METRIC_CLASS_PARAMETER, optional = true)
	private final List<String> metricClasses = new ArrayList<>();

	/** The metric value type (in the same order as metricClasses). */
	@StepParameter(value = METRIC_VALUE_TYPE_PARAMETER, optional = true)
	private final List<EMetricValueType> valueTypes = new ArrayList<>();

	/** List containing internal metric names and their corresponding analysis logic. */
	private final PairList<String, SimulinkMetricAnalysisBase> metrics = new PairList<>();

	/** List containing all the findings to be calculated. */
	private final PairList<String, SimulinkFindingAnalysisBase> findings = new PairList<>();

	/** These finding classes are run in this engine */
	@StepParameter(value = FINDING_CLASS_PARAMETER, optional = true)
	private final List<String> findingClasses = new ArrayList<>();

	/** The metrics index. */
	@IndexAccess(indexName = "metrics", value = EIndexAccessMode.READ_WRITE)
	private MetricsIndex metricsIndex;

	/** The findings index */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingsIndex findingsIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingsSchemaIndex schemaIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BinaryElementIndex binaryContentIndex;

	private HashMap<String, NumericThresholds> metricThresholds = new HashMap<>();

	/**
	 * Base64-encoded, serialized map of finding names to thresholds. Should be of
	 * the form Map<String, NumericThresholds>.
	 */
	@StepParameter(value = "metricThresholds.serializedThresholds", optional = true)
	private String metricThresholdsSerialized = null;

	/**
	 * Loads a class from the classpath.
	 */
	private static Class<?> loadClass(String className) throws ClassNotFoundException {
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		return classLoader.loadClass(className);
	}

	/**
	 * Configures the given finding analysis instance.
	 * 
	 * Overriding this method is not necessary for engines that do not use findings.
	 */
	protected SimulinkFindingAnalysisBase configureSimulinkFindingAnalysis(SimulinkFindingAnalysisBase analysisInstance)
			throws SolmeRioException {
		return analysisInstance;
	}

	@Override
	public void execute() throws StorageException {
		try {
			// A failure here is only logged, so execution continues with whatever metrics and
			// findings were configured before the failure.
			initParameters();
		} catch (SolmeRioException e) {
			LOGGER.error("Error initializing parameters: " + e.toString(), e);
		}

		List<String> deletedKeys = contentDelta.getDeletedKeysAsStrings();
		if (!deletedKeys.isEmpty()) {
			// Entries of deleted paths are removed for every configured metric and from the
			// findings partition before new values are written.
			metricsIndex.removeEntries(deletedKeys, metrics.extractFirstList());
			findingsIndex.removeFindingsForPartitionsAndPaths(getFindingsPartition(), deletedKeys);
		}

		// One value list per metric, at the same index as in metrics.
		List<PairList<String, Serializable>> allMetricValues = prepareMetricValuesContainer();
		PairList<String, ArrayList<IndexFinding>> allFindings = new PairList<>();

		// Changed non-Simulink paths get default metric values so they still have an entry for
		// each metric.
		addEmptyValuesForNonSimulinkPaths(CollectionUtils.filter(contentDelta.getAddedOrChangedKeysAsStrings(), path -> {
			return !SimulinkUtils.isSimulinkModelPath(path);
		}), allMetricValues);

		// Calculate and add metrics
		List<String> uniformPaths = SimulinkFileSynchronizer
				.filterSimulinkModels(contentDelta.getAddedOrChangedKeysAsStrings());

		LazyModelLoader modelLoader = new LazyModelLoader(binaryContentIndex);
		modelLoader.preloadModels(uniformPaths);

		for (String uniformPath : uniformPaths) {
			Optional<SimulinkModel> model = modelLoader.getModelByUniformPath(uniformPath);
			// Models that cannot be loaded are skipped and get neither metric values nor findings.
			if (!model.isPresent()) {
				continue;
			}

			calculateMetrics(uniformPath, model.get(), allMetricValues);
			calculateFindings(uniformPath, model.get(), allFindings);
		}

		findingsIndex.setFindings(getFindingsPartition(), allFindings, schemaIndex.getFindingsSchema());

		metricsIndex.setMetricValues(allMetricValues, metrics.extractFirstList());
	}

	@SuppressWarnings("unchecked")
	private void initParameters() throws SolmeRioException {
		// An absent or empty parameter leaves the thresholds map empty, so every threshold-based
		// finding analysis is skipped.
		if (!StringUtils.isEmpty(metricThresholdsSerialized)) {
			metricThresholds = (HashMap<String, NumericThresholds>) StorageUtils
					.deserialize(Base64.getDecoder().decode(metricThresholdsSerialized));
		}

		for (String metricClass : metricClasses) {
			try {
				Class<? extends SimulinkMetricAnalysisBase> clazz = (Class<? extends SimulinkMetricAnalysisBase>) loadClass(
						metricClass);
				// Metrics are keyed by the internal name from their annotation; the index into
				// metrics must match the index into valueTypes.
				metrics.add(SimulinkAnalysisConfigurationBase.getMetricAnalysisAnnotation(clazz).internalName(),
						clazz.newInstance());
			} catch (ClassCastException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
				throw new SolmeRioException("Failed to configure analysis runner with metric " + metricClass, e);
			}
		}

		for (String findingClass : findingClasses) {
			try {
				Class<? extends SimulinkFindingAnalysisBase> clazz = (Class<? extends SimulinkFindingAnalysisBase>) loadClass(
						findingClass);
				findings.add(SimulinkAnalysisConfigurationBase.getFindingAnalysisAnnotation(clazz).name(),
						clazz.newInstance());
			} catch (ClassCastException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
				throw new SolmeRioException("Failed to configure analysis runner with finding " + findingClass, e);
			}
		}

		for (Pair<String, SimulinkFindingAnalysisBase> finding : findings) {
			try {
				configureSimulinkFindingAnalysis(finding.getSecond());
			} catch (SolmeRioException e) {
				throw new SolmeRioException(e.toString(), e);
			}
		}
	}

	/** for non-Simulink paths, add the default value for the {@link #metrics} */
	private void addEmptyValuesForNonSimulinkPaths(List<String> paths,
			List<PairList<String, Serializable>> allMetricValues) {
		for (String path : paths) {
			for (int i = 0; i < metrics.size(); ++i) {
				// Relies on valueTypes having at least as many entries as metrics, in the same
				// order; otherwise this throws.
				allMetricValues.get(i).add(path, (Serializable) valueTypes.get(i).getDefaultValue());
			}
		}
	}

	/**
	 * Returns the partition used for findings. Subclasses may override this method
	 * if they need to use a different partition.
	 */
	protected String getFindingsPartition() {
		return FINDINGS_PARTITION;
	}

	/**
	 * Prepares the container for the metric values.
	 */
	private List<PairList<String, Serializable>> prepareMetricValuesContainer() {
		List<PairList<String, Serializable>> allMetricValues;
		allMetricValues = new ArrayList<>();
		for (int i = 0; i < metrics.size(); ++i) {
			allMetricValues.add(new PairList<>());
		}
		return allMetricValues;
	}

	/**
	 * Runs the metric analyses on the given model.
	 */
	private void calculateMetrics(String uniformPath, SimulinkModel model,
			List<PairList<String, Serializable>> allMetricValues) {
		for (int i = 0; i < metrics.size(); ++i) {
			Double value = metrics.getSecond(i).calculateMetricValue(model);

			allMetricValues.get(i).add(uniformPath, value);
		}
	}

	/**
	 * Runs the finding analyses on the given model.
	 */
	private void calculateFindings(String uniformPath, SimulinkModel model,
			PairList<String, ArrayList<IndexFinding>> allFindings) {
		ArrayList<IndexFinding> findingsFound = new ArrayList<>();

		for (int i = 0; i < findings.size(); ++i) {
			SimulinkFindingAnalysisBase analyzer = findings.getSecond(i);
			if (analyzer instanceof ThresholdFindingAnalysisBase) {
				String analyzerSimpleName = analyzer.getClass().getSimpleName();
				// Thresholds are looked up by the analyzer's simple class name, not its annotated
				// finding name.
				if (!metricThresholds.containsKey(analyzerSimpleName)) {
					LOGGER.warn("No metric thresholds given for " + analyzerSimpleName + ". Skipping this analysis.");
					continue;
				}

				((ThresholdFindingAnalysisBase) analyzer).setThresholds(metricThresholds.get(analyzerSimpleName));

			}
			try {
				// Findings from all analyses on this model collect into one list; a failing
				// analysis is logged and keeps what it reported before failing.
				analyzer.runAnalysis(uniformPath, model, findingsFound::add);
			} catch (SolmeRioException e) {
				LOGGER.error("Findings calculation for " + findings.getFirst(i) + " failed for model " + uniformPath
						+ ": " + e.getMessage(), e);
			}
		}

		// A model with no findings still gets an empty list.
		allFindings.add(uniformPath, findingsFound);
	}
}
