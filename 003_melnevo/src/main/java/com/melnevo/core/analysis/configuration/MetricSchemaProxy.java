package com.melnevo.core.analysis.configuration;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.metrics.AssessedRange;
import com.melnevo.core.metrics.schema.EMetricProperty;
import com.melnevo.core.metrics.schema.ITimestampedMetricSchemaIndex;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.source.CounterSetValueCountMetricSource;
import com.melnevo.core.metrics.source.DivisionMetricSource;
import com.melnevo.core.metrics.source.DoubleAssessorMetricSource;
import com.melnevo.core.metrics.source.DynamicMetricSource;
import com.melnevo.core.metrics.source.IMetricSource;
import com.melnevo.core.metrics.source.IndexMetricSource;
import com.melnevo.core.metrics.source.NormalizationMetricSource;
import com.melnevo.core.metrics.source.RangedDivisionMetricSource;
import com.melnevo.core.metrics.values.EMetricValueType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.reflect.ReflectionUtils;

/**
 * Collects metric schema entries and their sources for one project, keeping schemaEntries,
 * metricSources and metricNameToIndex aligned so that a metric's index is its position in both
 * lists.
 */
public class MetricSchemaProxy {
	private final InternalProjectId projectId;
	private final List<MetricDirectorySchemaEntry> schemaEntries = new ArrayList<>();
	private final List<IMetricSource> metricSources = new ArrayList<>();
	private final Map<String, Integer> metricNameToIndex = new HashMap<>();

	MetricSchemaProxy(InternalProjectId projectId) {
		this.projectId = projectId;
	}

	/**
	 * Adds a numeric metric whose value is read from the metric index under the given {@code name}.
	 */
	public void addNumericMetric(String name, String displayName, String displayDescription,
								 MetricDirectorySchemaEntry.EAggregation aggregation, EMetricProperty... properties)
			throws ProjectConfigurationException {
		addMetric(name, createMetricIndexSource(name), displayName, displayDescription, EMetricValueType.NUMERIC,
				aggregation, properties);
	}

	/**
	 * Use this method to create custom metrics. For standard numeric metrics, it is instead encouraged to use
	 * addNumericMetric().
	 *
	 * @param metricName         unique metric name.
	 * @param metricSource       the metric source providing the value of the metric per code scope
	 * @param displayName        maybe null, but if not, then this overrides metricName in UIs
	 * @param displayDescription maybe null, but if not, then this is showed in tooltips of UIs.
	 * @param metricValueType    the type of values this metric can create (for example,
	 *                           numeric or string).
	 * @param aggregation        the aggregation that should be done for the metric. Must not be null.
	 * @param metricProperties   the properties to be attached to the metric. See EMetricProperty
	 *                           for details.
	 */
	public void addMetric(String metricName, IMetricSource metricSource, String displayName, String displayDescription,
						  EMetricValueType metricValueType, MetricDirectorySchemaEntry.EAggregation aggregation,
						  EMetricProperty... metricProperties)
			throws ProjectConfigurationException {
		// Names must be unique within the project because lookups by name return a single offset.
		if (hasMetric(metricName)) {
			throw new ProjectConfigurationException("Metric name " + metricName + " already used in project " +
					projectId);
		}
		if (aggregation == null) {
			throw new ProjectConfigurationException("Aggregation for metric " + metricName + " is not provided!");
		}
		// The value type decides which aggregations are valid; an unsupported pairing is rejected
		// before anything is recorded.
		if (!metricValueType.supportsAggregation(aggregation)) {
			throw new ProjectConfigurationException(
					"Metric name " + metricName + " of type " + metricValueType + " does not support " +
							aggregation + " aggregation in project " + projectId);
		}

		// The offset is the metric's position in metricSources; derived sources such as division
		// or normalization refer to earlier metrics by this offset, so a metric can only be
		// referenced after it was added.
		int metricOffset = metricSources.size();
		// The name is registered before init runs; if init fails, the name and schema entry stay
		// recorded while no source is added, leaving the lists out of step.
		metricNameToIndex.put(metricName, metricOffset);
		EnumSet<EMetricProperty> properties = EnumSet.noneOf(EMetricProperty.class);
		properties.addAll(Arrays.asList(metricProperties));
		// The schema entry is appended before init so that the schema passed to init already
		// contains this metric at metricOffset.
		schemaEntries.add(new MetricDirectorySchemaEntry(displayName, displayDescription, aggregation,
				metricValueType, properties,
				(IDynamicMetricComputation) ReflectionUtils
						.castIfPossible(metricSource, IDynamicMetricComputation.class)));
		try {
			metricSource.init(metricOffset, new MetricDirectorySchema(schemaEntries));
		} catch (SolmeRioException e) {
			throw new ProjectConfigurationException(e);
		}

		metricSources.add(metricSource);
	}

	/**
	 * Creates a {@link IndexMetricSource} for metric name.
	 */
	public IMetricSource createMetricIndexSource(String metricName) {
		return new IndexMetricSource(metricName);
	}

	/**
	 * Creates a {@link DivisionMetricSource} for the numerator and denominator names. Uses 0 as the default value in
	 * case the denominator is 0.
	 */
	public IMetricSource createDivisionMetricSource(String numeratorName, String denominatorName)
			throws ProjectConfigurationException {
		return createDivisionMetricSource(numeratorName, denominatorName,
				0.0,
				Collections.emptySet());
	}

	/**
	 * Creates a {@link DivisionMetricSource} for the numerator and denominator names. It is configured to not
	 * apply the division for the given {@code codeScopesWithDisabledDivisionMetric}, while also using 0 as the
	 * default value in case the denominator is 0.
	 */
	public IMetricSource createDivisionMetricSource(String numeratorName, String denominatorName,
													Set<CodeScopeName> codeScopesWithDisabledDivisionMetric)
			throws ProjectConfigurationException {
		return createDivisionMetricSource(numeratorName, denominatorName,
				0.0,
				codeScopesWithDisabledDivisionMetric);
	}

	/**
	 * Creates a {@link DivisionMetricSource} for the numerator and denominator names. It is configured to not
	 * apply the division for the given {@code codeScopesWithDisabledDivisionMetric}, while also using the given
	 * {@code defaultValueIfDenominatorZero} as the value if the denominator is 0.
	 *
	 * @see DivisionMetricSource
	 */
	public IMetricSource createDivisionMetricSource(String numeratorName, String denominatorName,
													double defaultValueIfDenominatorZero,
													Set<CodeScopeName> codeScopesWithDisabledDivisionMetric)
			throws ProjectConfigurationException {
		// Both operands must already be registered, otherwise the index lookup below would yield
		// null.
		checkMetricName(numeratorName);
		checkMetricName(denominatorName);

		return new DivisionMetricSource(metricNameToIndex.get(numeratorName), metricNameToIndex.get(denominatorName),
				defaultValueIfDenominatorZero, codeScopesWithDisabledDivisionMetric);
	}

	/**
	 * Creates a {@link RangedDivisionMetricSource} for the numerator and denominator names. It is configured to use
	 * the given {@code defaultValueIfDenominatorZero} as the default value in case the denominator is 0, and the
	 * given min and max values.
	 *
	 * @see RangedDivisionMetricSource
	 */
	public IMetricSource createRangedDivisionMetricSource(String numeratorName, String denominatorName,
														  double defaultValueIfDenominatorZero, double minValue,
														  double maxValue) throws ProjectConfigurationException {

		checkMetricName(numeratorName);
		checkMetricName(denominatorName);

		return new RangedDivisionMetricSource(metricNameToIndex.get(numeratorName),
				metricNameToIndex.get(denominatorName), defaultValueIfDenominatorZero, minValue, maxValue);
	}

	/**
	 * Creates a {@link NormalizationMetricSource} for the metric name and the normalization factor
	 */
	public IMetricSource createNormalizationMetricSource(String metricName, double normalizationFactor)
			throws ProjectConfigurationException {
		checkMetricName(metricName);
		return new NormalizationMetricSource(metricNameToIndex.get(metricName), normalizationFactor);
	}

	/**
	 * Creates a {@link DynamicMetricSource} for the metric computation algorithm
	 */
	public IMetricSource createDynamicMetricSource(IDynamicMetricComputation computation) {
		return new DynamicMetricSource(computation);
	}

	/**
	 * Throws when the name was not added earlier via addMetric, so the index lookups that follow
	 * are never null.
	 */
	private void checkMetricName(String metricName) throws ProjectConfigurationException {
		if (!hasMetric(metricName)) {
			throw new ProjectConfigurationException("Metric of name " + metricName + " not found in project "
					+ projectId);
		}
	}

	public boolean hasMetric(String metricName) {
		return metricNameToIndex.containsKey(metricName);
	}

	/**
	 * Creates a {@link DoubleAssessorMetricSource} for the value and size metrics given per code scope.
	 */
	public IMetricSource createAssessmentMetricSource(CodeScopeAware<String> valueMetricPerCodeScope,
													  CodeScopeAware<String> sizeMetricPerCodeScope,
													  CodeScopeAware<List<AssessedRange>> assessmentRangesPerCodeScope,
													  Set<CodeScopeName> codeScopesWithDisabledAssessment)
			throws ProjectConfigurationException {

		CodeScopeAware<Integer> valueMetricOffsetPerCodeScope = CodeScopeAware.empty();
		CodeScopeAware<Integer> sizeMetricOffsetPerCodeScope = CodeScopeAware.empty();

		// Only the counts are compared; each value-metric scope is then looked up in the size
		// metrics by the same name.
		CCSMAssert.isTrue(valueMetricPerCodeScope.parameter().size() == sizeMetricPerCodeScope.parameter().size(),
				"the number of code scopes for the value metric and size metrics is expected to be equal");

		// Every scope's value and size metric must exist; the first missing name aborts with an
		// exception and no source is created.
		for (CodeScopeName codeScopeName : valueMetricPerCodeScope.getCodeScopeNames()) {
			String valueMetric = valueMetricPerCodeScope.getValue(codeScopeName);
			String sizeMetric = sizeMetricPerCodeScope.getValue(codeScopeName);

			checkMetricName(valueMetric);
			checkMetricName(sizeMetric);

			valueMetricOffsetPerCodeScope.setValue(codeScopeName, metricNameToIndex.get(valueMetric));
			sizeMetricOffsetPerCodeScope.setValue(codeScopeName, metricNameToIndex.get(sizeMetric));
		}

		return new DoubleAssessorMetricSource(valueMetricOffsetPerCodeScope, sizeMetricOffsetPerCodeScope,
				assessmentRangesPerCodeScope, codeScopesWithDisabledAssessment);
	}

	/**
	 * Creates a {@link CounterSetValueCountMetricSource} for the metric name and the given {@code keys}.
	 */
	public IMetricSource createCounterSetValueSizeMetricSource(String metricName, String[] keys)
			throws ProjectConfigurationException {
		checkMetricName(metricName);
		return new CounterSetValueCountMetricSource(metricNameToIndex.get(metricName), keys);
	}

	void persistTo(ITimestampedMetricSchemaIndex metricSchemaIndex) throws StorageException {
		// Schema and sources are written under one lock so readers never see a schema paired with
		// sources from a different state.
		metricSchemaIndex.runLocked(() -> {
			// A new schema is built from the current entries at persist time, covering every
			// metric added so far.
			metricSchemaIndex.setSchema(new MetricDirectorySchema(schemaEntries));
			metricSchemaIndex.setMetricSources(metricSources);
		});
	}
}
