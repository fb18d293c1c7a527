/*
 * Defines findings-per-Spec-Item-size metrics and registers each one as a dynamic metric whose
 * value is computed from two existing schema columns. registerInSchema wraps a computation record
 * in a dynamic source. When values are generated, the record looks up the count, Spec Item Size
 * and target columns by name, runs a division into the target slot, then normalizes that slot in
 * place with the factor. The three public constants cover all, red and yellow findings, and the
 * single-category subclass supplies its own id and texts.
 */
package com.melnevo.index.configuration.metrics;

import com.melnevo.core.analysis.configuration.IDynamicMetricComputation;
import com.melnevo.core.analysis.configuration.MetricSchemaProxy;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.findings.metrics.FindingsCountMetric;
import com.melnevo.core.findings.metrics.FindingsDensityMetricBase;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.source.DivisionMetricSource;
import com.melnevo.core.metrics.source.NormalizationMetricSource;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Metric of the number of findings per Spec Item size. */
public class SpecItemFindingsDensityMetric extends FindingsDensityMetricBase {

	/**
	 * Factor passed to the parent and to the normalization step; NORMALIZATION_FACTOR_STRING is
	 * derived from it, so the description text follows any change.
	 */
	private static final int NORMALIZATION_FACTOR = 100;
	/**
	 * Locale.US with %,d fixes the grouping separator, so 100 prints as "100" and a factor of 1000
	 * would print as "1,000" whatever the machine locale.
	 */
	private static final String NORMALIZATION_FACTOR_STRING = String.format(Locale.US, "%,d", NORMALIZATION_FACTOR);

	public static final String BASE_NAME = "Spec Item Findings Density";
	/**
	 * The %s is left open and filled later with color text, as the single-category subclass does
	 * through String.format.
	 */
	private static final String DESCRIPTION_PREFIX = "The number of%s findings";

	protected static final String BASE_DESCRIPTION =
			DESCRIPTION_PREFIX + " per " + NORMALIZATION_FACTOR_STRING + " Spec Item size";
	/**
	 * Same text without the normalization factor, describing the plain quotient.
	 */
	private static final String RAW_BASE_DESCRIPTION = DESCRIPTION_PREFIX + " per Spec Item size";

	/**
	 * Name of the denominator column; generateValue looks it up by this name and throws if the
	 * schema has no such metric.
	 */
	private static final String DENOMINATOR_METRIC_NAME = "Spec Item Size";

	/** The number of all findings per Spec Item size. */
	public static final SpecItemFindingsDensityMetric SPEC_ITEM_FINDINGS_DENSITY = new SpecItemFindingsDensityMetric(
			FindingsCountMetric.FINDINGS_COUNT);

	/** The number of red findings per Spec Item size. */
	public static final SpecItemFindingsDensityMetric SPEC_ITEM_FINDINGS_DENSITY_RED = new SpecItemFindingsDensityMetric(
			FindingsCountMetric.FINDINGS_COUNT_RED);

	/** The number of yellow findings per Spec Item size. */
	public static final SpecItemFindingsDensityMetric SPEC_ITEM_FINDINGS_DENSITY_YELLOW = new SpecItemFindingsDensityMetric(
			FindingsCountMetric.FINDINGS_COUNT_YELLOW);

	/**
	 * Called only by the three constants above, each wrapping a different findings count metric.
	 */
	private SpecItemFindingsDensityMetric(FindingsCountMetric baseMetric) {
		super(baseMetric, BASE_NAME, BASE_DESCRIPTION, RAW_BASE_DESCRIPTION, DENOMINATOR_METRIC_NAME,
				NORMALIZATION_FACTOR);
	}

	protected SpecItemFindingsDensityMetric(String id, String categoryName, String description, String rawDescription,
			FindingsCountMetric baseMetric, ETrafficLightColor color) {
		super(id, categoryName, BASE_NAME, description, rawDescription, baseMetric, DENOMINATOR_METRIC_NAME,
				NORMALIZATION_FACTOR);
	}

	/** Registers the computation for this metric schema proxy. */
	@Override
	public void registerInSchema(MetricSchemaProxy schema) throws ProjectConfigurationException {
		// Id, name and description come from the parent; the computation gets the count metric's
		// name as numerator and the normalization factor as its findingsDensity component.
		schema.addMetric(getId(),
				schema.createDynamicMetricSource(
						new SpecItemFindingsDensityMetricComputation(getName(), baseMetric.getName(), denominatorMetricName,
								normalizationFactor)),
				getName(), getDescription(), METRIC_VALUE_TYPE, METRIC_AGGREGATION);
	}

	/** Metric computation for {@link SpecItemFindingsDensityMetric}. */
	@IndexValueClass(containedInBackup = true)
	private record SpecItemFindingsDensityMetricComputation(
			String metricName,
			String nominatorMetricName,
			String denominatorMetricName,
			double findingsDensity
	) implements IDynamicMetricComputation {

		/**
		 * Fixes the serialized form's version; the record is marked to be kept in index backups.
		 */
		private static final long serialVersionUID = 1L;

		@Override
		public void generateValue(Object[] metrics, MetricDirectorySchema schema) {
			// A negative position means the name is absent from the schema; all three positions
			// are checked together below.
			int baseMetricIndex = schema.getValuePosition(nominatorMetricName);
			int denominatorMetricIndex = schema.getValuePosition(denominatorMetricName);
			int targetMetricIndex = schema.getValuePosition(metricName);

			if (baseMetricIndex < 0 || denominatorMetricIndex < 0 || targetMetricIndex < 0) {
				throw new IllegalArgumentException(
						"Unable to calculate metric %s because base metric (%s), denominator metric (%s) or target metric (%s) were not present in the schema: %s"
								.formatted(metricName, nominatorMetricName, denominatorMetricName, metricName,
										schema));
			}

			try {
				// Takes the count column as numerator and the size column as denominator, and is
				// initialized on the target slot.
				DivisionMetricSource
						divisionMetricSource = new DivisionMetricSource(baseMetricIndex, denominatorMetricIndex, 0.0,
						Collections.emptySet());

				divisionMetricSource.init(targetMetricIndex, schema);
				divisionMetricSource.generateValue(metrics, false, schema.getEntry(targetMetricIndex),
						new CounterSet(List.of(CodeScopeAware.DEFAULT_CODE_SCOPE.name())));

				// Reads from and writes to the same target slot, so it must run after the division
				// step; in the other order it would normalize a value not yet computed.
				NormalizationMetricSource
						normalizationMetricSource = new NormalizationMetricSource(targetMetricIndex, findingsDensity);

				normalizationMetricSource.init(targetMetricIndex, schema);
				normalizationMetricSource.generateValue(metrics, false, schema.getEntry(targetMetricIndex),
						new CounterSet(List.of(CodeScopeAware.DEFAULT_CODE_SCOPE.name())));
			} catch (SolmeRioException e) {
				// A failure in either step is rethrown unchecked with the metric name, keeping the
				// original exception as cause.
				throw new IllegalArgumentException("Unable to compute metric %s".formatted(metricName), e);
			}
		}
	}
}
