package com.melnevo.core.metrics.source;

import com.google.common.collect.Iterables;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.values.EMetricValueType;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Base class for derived metric sources that calculate with two metrics of type
 * {@link EMetricValueType#NUMERIC}. These instances can optionally use the {@link CodeScopeName}.
 */
@IndexValueClass
public abstract class DoubleCalculatorMetricSourceBase extends DerivedMetricSourceBase {

	/** Serial version uid. */
	private static final long serialVersionUID = 1;

	/** Offset of argument 1 */
	private final int arg1MetricOffset;

	/** Offset of argument 2. */
	private final int arg2MetricOffset;

	/** Constructor. */
	protected DoubleCalculatorMetricSourceBase(int arg1MetricOffset, int arg2MetricOffset) {
		this.arg1MetricOffset = arg1MetricOffset;
		this.arg2MetricOffset = arg2MetricOffset;
	}

	/** {@inheritDoc} */
	@Override
	public void init(int ownOffset, MetricDirectorySchema schema) throws SolmeRioException {
		super.init(ownOffset, schema);
		expectMetricType(ownOffset, schema, EMetricValueType.NUMERIC);
		expectMetricType(arg1MetricOffset, schema, EMetricValueType.NUMERIC);
		expectMetricType(arg2MetricOffset, schema, EMetricValueType.NUMERIC);
	}

	/** {@inheritDoc} */
	@Override
	public Object aggregate(List<Object> values, MetricDirectorySchemaEntry schemaEntry) {
		// Entries marked NONE are never aggregated; they are computed per node instead, see
		// generateValue.
		if (schemaEntry.getAggregation() == MetricDirectorySchemaEntry.EAggregation.NONE) {
			return null;
		}
		return MetricAggregationUtils.aggregateDouble((List) values, schemaEntry.getAggregation());
	}

	/** {@inheritDoc} */
	@Override
	public void generateValue(Object[] values, boolean hasChildren, MetricDirectorySchemaEntry schemaEntry,
							  CounterSet<String> codeScopeNames) {

		// Only calculate for non-aggregated entry or if there is no aggregation. The latter case is necessary
		// as files can be encoded as leaf nodes in the schema but have children in the metric tree.
		if (hasChildren && schemaEntry.getAggregation() != MetricDirectorySchemaEntry.EAggregation.NONE) {
			return;
		}
		CodeScopeName codeScopeName = null;
		// The scope is passed on only when exactly one distinct scope is present. Otherwise
		// calculateValue receives null.
		if (codeScopeNames.getKeys().size() == 1) {
			codeScopeName = new CodeScopeName(Iterables.getOnlyElement(codeScopeNames.getKeys()));
		}
		Object arg1 = values[arg1MetricOffset];
		Object arg2 = values[arg2MetricOffset];

		// Any Number type is accepted and widened to double. A null or non-numeric argument makes
		// the result null rather than zero.
		if (arg1 instanceof Number value1 && arg2 instanceof Number value2) {
			// calculateValue may itself return null, which is stored as a missing value.
			values[offset] = calculateValue(value1.doubleValue(), value2.doubleValue(), codeScopeName);
		} else {
			// At least one of the arguments is not a number. This might be OK,
			// because one of the base metrics could legitimately be null.
			values[offset] = null;
		}
	}

	/**
	 * Implements the calculation that is performed. Based on the values and additionally the name of the code-scope.
	 * The code-scope name might be null.
	 */
	protected abstract @Nullable Double calculateValue(double value1, double value2, @Nullable CodeScopeName codeScopeName);

}
