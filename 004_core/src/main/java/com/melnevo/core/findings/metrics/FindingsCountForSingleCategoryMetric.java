/*
 * Counts the findings of one named category by reading from the counter-set data of a
 * FindingsCountForAllCategoriesMetric instead of its own index source. The constructor derives id,
 * name, description and colour from that reference metric and the category name. registerInSchema
 * builds a source from the all-categories metric id and the category, then registers a summed
 * numeric metric whose properties depend on the hidden flag.
 */
package com.melnevo.core.findings.metrics;

import com.melnevo.core.analysis.configuration.MetricSchemaProxy;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.metrics.schema.EMetricProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.source.IMetricSource;
import com.melnevo.core.metrics.values.EMetricValueType;

import java.util.ArrayList;
import java.util.List;

/** Metric which uses the metric source of {@link FindingsCountForAllCategoriesMetric}. */
public class FindingsCountForSingleCategoryMetric extends FindingsCountMetric {

	/** Quality indicator name for which this metric counts findings. */
	private final String categoryName;

	/**
	 * Id of the all-categories metric this metric reads from, kept so registration needs only the
	 * id and not the reference object.
	 */
	private final String findingsCountForAllCategoriesId;

	/** Whether this metric is registered as hidden. */
	private final boolean createHiddenMetric;

	/** Constructor. */
	public FindingsCountForSingleCategoryMetric(FindingsCountForAllCategoriesMetric allCategoriesReferenceMetric,
			String categoryName, boolean createHiddenMetric) {
		// The id comes from the underlying FindingsCountMetric id, not the "-by-category" id,
		// combined with the category name; the colour is carried over unchanged.
		super(generateIdFromName(allCategoriesReferenceMetric.referenceMetric.getId(), categoryName),
				"Number of Findings in " + categoryName + getColorString(
						allCategoriesReferenceMetric.color, " (", ")", true),
				allCategoriesReferenceMetric.referenceMetric.getDescription()
						+ " in the quality indicator " + categoryName,
				allCategoriesReferenceMetric.color);
		findingsCountForAllCategoriesId = allCategoriesReferenceMetric.id;
		this.categoryName = categoryName;
		this.createHiddenMetric = createHiddenMetric;
	}

	@Override
	public void registerInSchema(MetricSchemaProxy schema) throws ProjectConfigurationException {
		// The one-element array limits the source to this category's entry in the all-categories
		// metric.
		IMetricSource allCategoriesMetricSource = schema
				.createCounterSetValueSizeMetricSource(findingsCountForAllCategoriesId,
						new String[] { categoryName });
		schema.addMetric(id,
				allCategoriesMetricSource,
				getName(),
				getDescription(), EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.SUM,
				createProperties(createHiddenMetric).toArray(EMetricProperty[]::new));
	}

	/**
	 * ARCHITECTURE_RELEVANT is always present; HIDDEN is added only when hidden is true, so false
	 * gives one property and true gives two.
	 */
	private static List<EMetricProperty> createProperties(boolean hidden) {
		List<EMetricProperty> properties = new ArrayList<>();
		properties.add(EMetricProperty.ARCHITECTURE_RELEVANT);
		if (hidden) {
			properties.add(EMetricProperty.HIDDEN);
		}
		return properties;
	}

	/** Returns the quality indicator name this metric is counting findings for. */
	public String getCategoryName() {
		return categoryName;
	}

}
