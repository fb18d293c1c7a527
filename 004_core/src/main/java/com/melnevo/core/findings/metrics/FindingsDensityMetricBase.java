package com.melnevo.core.findings.metrics;

import com.melnevo.core.analysis.configuration.MetricSchemaProxy;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.metrics.schema.EMetricProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.values.EMetricValueType;

/**
 * Base class for derived metrics based on a {@link FindingsCountMetric}
 * related to a measure of size, e.g., lines of code.
 */
public class FindingsDensityMetricBase extends FindingsMetricBase {

	/** Descriptive suffix of the raw version of the finding density measurement. */
	private static final String RAW_SUFFIX = "-raw";
	/** Metrics value type for density measures. */
	protected static final EMetricValueType METRIC_VALUE_TYPE = EMetricValueType.NUMERIC;
	/** Metrics aggregation for density measures. */
	protected static final MetricDirectorySchemaEntry.EAggregation METRIC_AGGREGATION = MetricDirectorySchemaEntry.EAggregation.NONE;
	/** Unique metric ID for the raw density metric. */
	private final String rawId;
	/** Human-readable name for the raw density metric, describing what it measures. */
	private final String rawName;
	/** Human-readable description of the metric, containing details about the calculation. */
	private final String rawDescription;

	/** Finding count metric as base measure of this derived metric. */
	protected final FindingsCountMetric baseMetric;

	/** Name of the denominator metric the density is related to. */
	protected final String denominatorMetricName;

	/** Denominator value for normalizing density. */
	protected final double normalizationFactor;

	/**
	 * Constructor.
	 *
	 * @param baseMetric           Finding count metric as base measure of this density metric.
	 * @param densityBaseName      Named stem for the density measure name.
	 * @param description          Description of the density metric, must contain one format parameter for the color.
	 * @param rawDescription       Brief description of what the absolute, non-comparable version of the metric
	 *                             represents, must contain one format parameter for the color.
	 * @param denominatorMetric    Descriptive name of the denominator the density is related to.
	 * @param normalizationFactor  Scaling factor for normalizing density, e.g., derived from a scale by which to
	 *                             multiply all density values.
	 */
	public FindingsDensityMetricBase(FindingsCountMetric baseMetric, String densityBaseName, String description,
			String rawDescription, String denominatorMetric, double normalizationFactor) {
		// The ID is built from the stem plus "-red" or "-yellow" and then normalized, so a stem of
		// "Findings Density" with a red base metric gives "findings-density-red". An UNKNOWN color
		// adds nothing, so the stem alone forms the ID.
		super(generateIdFromName(densityBaseName + getColorString(baseMetric.color, "-", "")),
				densityBaseName + getColorString(baseMetric.color, " (", ")", true),
				String.format(description, getColorString(baseMetric.color, " ", "")), baseMetric.color);
		// The raw ID and raw name are derived from id and name, which super has already set.
		// Reordering these lines ahead of the super call is impossible, and rawId would always end
		// in "-raw".
		this.baseMetric = baseMetric;
		// The raw ID only differs from the normalized density ID by the suffix. Two density
		// metrics with the same stem and color would therefore clash on both IDs.
		rawId = id + RAW_SUFFIX;
		rawName = "Raw " + name;
		// The raw description is formatted with the same color fragment as the main description.
		// It must contain exactly one format parameter, otherwise String.format drops or rejects
		// the argument.
		this.rawDescription = String.format(rawDescription, getColorString(baseMetric.color, " ", ""));
		this.denominatorMetricName = denominatorMetric;
		this.normalizationFactor = normalizationFactor;
	}

	/**
	 * Constructor with all names and descriptions given manually.
	 *  @param id                 Id of the density metric.
	 * @param location           Location in context that is subject to analyses, e.g., the whole code base, a path,
	 *                           some nodes.
	 * @param densityBaseName    Named stem for the density measure name.
	 * @param description        Description of the density metric.
	 * @param rawDesc            Brief description of what the absolute, non-comparable version of the metric represents.
	 * @param baseMetric         Finding count metric as base measure of this density metric.
	 * @param denominatorName    Descriptive name of the denominator metric the density is related to, e.g., lines of code.
	 * @param normalizationFactor   Scaling factor for normalizing density, e.g., derived from a scale by which to
	 *                             multiply all density values.
	 */
	public FindingsDensityMetricBase(String id, String location, String densityBaseName,
			String description, String rawDesc, FindingsCountMetric baseMetric, String denominatorName,
			double normalizationFactor) {
		// Unlike the other constructor, the ID is taken as given without normalization.
		// Descriptions are used verbatim here, with no format parameter expected.
		super(id, densityBaseName + " in " + location + getColorString(baseMetric.color, " (", ")", true),
				description, baseMetric.color);
		this.rawId = id + RAW_SUFFIX;
		// The raw name repeats the main name's construction with a "Raw " prefix. A change to one
		// naming scheme should be mirrored in the other.
		this.rawName = "Raw " + densityBaseName + " in " + location + getColorString(baseMetric.color, " (", ")", true);
		this.rawDescription = rawDesc;
		this.baseMetric = baseMetric;
		this.denominatorMetricName = denominatorName;
		this.normalizationFactor = normalizationFactor;
	}

	/**
	 * The raw metric must be added before the normalized one, because the normalization source
	 * refers to rawId. The raw metric is hidden and only serves as the intermediate quotient count
	 * divided by denominator. The visible metric scales that quotient by normalizationFactor.
	 */
	@Override
	public void registerInSchema(MetricSchemaProxy schema) throws ProjectConfigurationException {
		// Raw density metric, hidden
		schema.addMetric(rawId, schema.createDivisionMetricSource(baseMetric.getId(), denominatorMetricName),
				rawName, rawDescription, METRIC_VALUE_TYPE, METRIC_AGGREGATION, EMetricProperty.HIDDEN);

		// Normalized findings density
		schema.addMetric(this.getId(), schema.createNormalizationMetricSource(rawId, normalizationFactor),
				this.getName(), this.getDescription(), METRIC_VALUE_TYPE, METRIC_AGGREGATION);
	}
}
