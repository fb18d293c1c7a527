package com.melnevo.core.metrics.source;

import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.values.EMetricValueType;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A derived metric source base class that implements everything except the generateValue method. This class also adds
 * convenience methods for errors
 */
@IndexValueClass
public abstract class DerivedMetricSourceBase implements IMetricSource {
	/** Serial version uid. */
	private static final long serialVersionUID = 1;

	/** The offset. Obtained during init from the schema. */
	protected int offset;

	/** {@inheritDoc} */
	@Override
	public void init(int metricOffset, MetricDirectorySchema schema) throws SolmeRioException {
		// Subclasses must call super.init first because their type checks and generateValue write
		// to this offset.
		offset = metricOffset;
	}

	/**
	 * Expects a certain metric type at an offset. If a different type is contained within the schema, the method
	 * raises an error.
	 */
	protected static void expectMetricType(int offset, MetricDirectorySchema schema,
			EMetricValueType expectedType) throws SolmeRioException {
		// Only the value type is compared. An offset outside the schema fails inside getEntry
		// rather than with this message.
		EMetricValueType actualType = schema.getEntry(offset).getValueType();
		if (actualType != expectedType) {
			throw new SolmeRioException("Metric at offset does not have " + "expected type " + expectedType
					+ " but " + actualType);
		}
	}

	/**
	 * Derived metric values are not aggregated by default.
	 */
	@Override
	public Object aggregate(List<Object> values, MetricDirectorySchemaEntry schemaEntry) {
		// Returning null means parents get no value from aggregation. Subclasses that support
		// aggregation override this.
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isDerived() {
		// Marks the value as computed from other metrics in the same values array rather than read
		// from an index.
		return true;
	}
}
