package com.melnevo.core.metrics.source;

import com.google.common.collect.Iterables;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.metrics.AssessedRange;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.values.EMetricValueType;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Metric source calculating the {@link Assessment} of a double metric with the given assessment ranges. Optionally
 * takes a size metric.
 */
@IndexValueClass
public class DoubleAssessorMetricSource extends DerivedMetricSourceBase {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/**
	 * The metric offset per code scope to an arbitrary metric for which the assessment will be calculated for.
	 */
	private final CodeScopeAware<Integer> valueMetricOffsetPerCodeScope;

	/** An optional size metric used for calculating the assessment. */
	private final CodeScopeAware<Integer> sizeMetricOffsetPerCodeScope;

	/** Provides the ranges for an assessment per {@link CodeScopeName}. */
	private final CodeScopeAware<List<AssessedRange>> rangesPerCodeScope;

	/** The CodeScopeNames for this metric are disabled. */
	private final Set<CodeScopeName> codeScopesWithDisabledAssessment;

	/**
	 * Creates a DoubleAssessorMetricSource.
	 *
	 * @param valueMetricOffsetPerCodeScope       Mapping of a source metric per code scope. See
	 *                                            #valueMetricOffsetPerCodeScope.
	 * @param sizeMetricOffsetPerCodeScope        Mapping of a size metric per code scope.
	 * @param rangesPerCodeScope                  Mapping of ranges per code scope. The list of ranges for one code scope
	 *                                            must fulfil the requirements in
	 *                                            {@link AssessedRange#checkRanges(List)}.
	 * @param codeScopesWithDisabledAssessment    A set of code scopes for which the assessment should be disabled, i.e.
	 *                                            return null.
	 */
	public DoubleAssessorMetricSource(CodeScopeAware<Integer> valueMetricOffsetPerCodeScope,
									  CodeScopeAware<Integer> sizeMetricOffsetPerCodeScope,
									  CodeScopeAware<List<AssessedRange>> rangesPerCodeScope,
									  Set<CodeScopeName> codeScopesWithDisabledAssessment) {
		this.valueMetricOffsetPerCodeScope = valueMetricOffsetPerCodeScope;
		this.sizeMetricOffsetPerCodeScope = sizeMetricOffsetPerCodeScope;
		this.rangesPerCodeScope = rangesPerCodeScope;
		this.codeScopesWithDisabledAssessment = codeScopesWithDisabledAssessment;
	}

	/** {@inheritDoc} */
	@Override
	public void init(int ownOffset, MetricDirectorySchema schema) throws SolmeRioException {
		// Sets offset before the checks below, which validate against the own offset.
		super.init(ownOffset, schema);

		// Validate the configured ranges of every code scope
		for (List<AssessedRange> ranges : rangesPerCodeScope.getValues()) {
			// Ranges are validated for every configured scope at init, so determineAssessment
			// later works on checked ranges.
			AssessedRange.checkRanges(ranges);
		}

		expectMetricType(ownOffset, schema, EMetricValueType.ASSESSMENT);
		// Size offsets are read per value scope, so every scope with a value metric must also have
		// a size metric configured.
		for (CodeScopeName codeScopeName : valueMetricOffsetPerCodeScope.getCodeScopeNames()) {
			expectMetricType(valueMetricOffsetPerCodeScope.getValue(codeScopeName), schema,
					EMetricValueType.NUMERIC);
			expectMetricType(sizeMetricOffsetPerCodeScope.getValue(codeScopeName), schema,
					EMetricValueType.NUMERIC);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void generateValue(Object[] values, boolean hasChildren, MetricDirectorySchemaEntry schemaEntry,
							  CounterSet<String> codeScopeNames) {
		// Unlike the double calculator, this source requires code scope information for every
		// entry.
		CCSMAssert.isNotNull(codeScopeNames, "code scope may not be null for schema entry " + schemaEntry.getName());
		CCSMAssert.isTrue(schemaEntry.getAggregation() != MetricDirectorySchemaEntry.EAggregation.NONE,
				"Expected aggregation for double metric to be not EAggregation.NONE!");

		// Inner nodes are filled by aggregate, not computed here.
		if (hasChildren) {
			return;
		}

		// If a metric covers multiple code scopes then no assessment can be calculated.
		if (codeScopeNames.getTotal() != 1) {
			values[offset] = null;
			return;
		}

		// getOnlyElement is safe here because a total of 1 implies exactly one key.
		CodeScopeName codeScopeName = new CodeScopeName(Iterables.getOnlyElement(codeScopeNames.getKeys()));

		// A scope with no value-metric mapping is treated like an explicitly disabled one.
		boolean valueMetricDisabled = !valueMetricOffsetPerCodeScope.contains(codeScopeName);
		boolean assessmentDisabled = codeScopesWithDisabledAssessment.contains(codeScopeName);
		if (valueMetricDisabled || assessmentDisabled) {
			values[offset] = null;
			return;
		}

		// A non-Double value, including null, leaves the assessment empty below.
		Object value = values[valueMetricOffsetPerCodeScope.getValue(codeScopeName)];
		int sizeMetricOffset = sizeMetricOffsetPerCodeScope.getValue(codeScopeName);
		if (value instanceof Double) {
			// The value is assessed against the scope's ranges, with RED as the color for values
			// outside all ranges.
			Assessment assessment = AssessedRange.determineAssessment((Double) value,
					rangesPerCodeScope.getValue(codeScopeName), ETrafficLightColor.RED);

			if (values[sizeMetricOffset] instanceof Double) {
					// extend the size by one, so that we include the value
					// that we are
					// directly calculating the assessment for
					int size = (int) Math.round((double) (Double) values[sizeMetricOffset]);
					// A size of zero or less yields an empty assessment rather than a single
					// color.
					if (size <= 0) {
						assessment = new Assessment();
					} else {
						assessment.add(assessment.getDominantColor(), size - 1);
					}
			}
			values[offset] = assessment;
		} else {
			values[offset] = null;
		}
	}

	/** {@inheritDoc} */
	@Override
	public Object aggregate(List<Object> values, MetricDirectorySchemaEntry schemaEntry) {
		if (schemaEntry.getAggregation() == MetricDirectorySchemaEntry.EAggregation.NONE) {
			return null;
		}
		// Assessments of children are merged into one for the parent.
		return MetricAggregationUtils.aggregateAssessment((List) values);
	}
}
