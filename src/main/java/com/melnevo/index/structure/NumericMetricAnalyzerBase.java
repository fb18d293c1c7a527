package com.melnevo.index.structure;

import com.melnevo.index.resource.TokenElementInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class of analyzers that compute a numeric metric for files or for regions of files (e.g. methods). The metric
 * value of a file is the maximum of the values reported for it. Each reported value above a threshold (see
 * {@link #setFindingThreshold(int, ETrafficLightColor, String)}) yields a finding with the color of the highest
 * threshold it exceeds.
 */
public abstract class NumericMetricAnalyzerBase {

	/** The category of the findings of all metric analyzers. */
	public static final String FINDINGS_CATEGORY = "Metric Violations";

	/** The thresholds, ordered by descending value. */
	private final List<Threshold> thresholds = new ArrayList<>();

	/** The metric value per analyzed file. */
	private final PairList<String, Serializable> metricValues = new PairList<>();

	/** The findings by uniform path. */
	private final ListMap<String, IndexFinding> findings = new ListMap<>();

	/** The element currently analyzed. */
	private @Nullable TokenElementInfo currentElement;

	/** The maximal value reported for the current element, <code>null</code> if none was reported. */
	private @Nullable Integer currentMaximum;

	/**
	 * Sets a threshold: each value greater than the threshold yields a finding of the given color, unless it also
	 * exceeds a greater threshold. The message core names the threshold in the finding message.
	 */
	public void setFindingThreshold(int threshold, ETrafficLightColor color, String messageCore) {
		thresholds.add(new Threshold(threshold, color, messageCore));
		thresholds.sort(Comparator.comparingInt(Threshold::value).reversed());
	}

	/** Analyzes the given elements; the results are available from {@link #getMetricValues()} and {@link #getFindings()}. */
	public void analyze(Collection<TokenElementInfo> elements) {
		for (TokenElementInfo element : elements) {
			currentElement = element;
			currentMaximum = null;
			calculateMetrics(element);
			if (currentMaximum != null) {
				metricValues.add(element.getUniformPath(), currentMaximum.doubleValue());
			}
		}
		currentElement = null;
	}

	/** Computes the metric for the element and reports the values with the report methods. */
	protected abstract void calculateMetrics(TokenElementInfo element);

	/** Returns the name of the metric, which is the group of the findings. */
	protected abstract String getMetricName();

	/** Returns the name of the finding property that holds the metric value. */
	protected abstract String getValueFindingProperty();

	/** Returns the element currently analyzed. */
	protected TokenElementInfo getCurrentElement() {
		return currentElement;
	}

	/** Reports a value for the whole current file. */
	protected void reportMetricValue(int value) {
		reportMetricValue(value, new ElementLocation(currentElement.getUniformPath()));
	}

	/** Reports a value for the given location in the current file. */
	protected void reportMetricValue(int value, ElementLocation location) {
		if (currentMaximum == null || value > currentMaximum) {
			currentMaximum = value;
		}
		for (Threshold threshold : thresholds) {
			if (value > threshold.value()) {
				IndexFinding finding = new IndexFinding(getMetricName(), FINDINGS_CATEGORY,
						"Violation of " + threshold.messageCore() + " (" + value + " > " + threshold.value() + ")",
						location);
				finding.setAssessment(threshold.color());
				finding.setProperty(getValueFindingProperty(), value);
				findings.add(location.getUniformPath(), finding);
				return;
			}
		}
	}

	/** Returns the metric value per analyzed file (files without reported values are left out). */
	public PairList<String, Serializable> getMetricValues() {
		return metricValues;
	}

	/** Returns the findings by uniform path. */
	public ListMap<String, IndexFinding> getFindings() {
		return findings;
	}

	/** Returns the finding type id of the findings of the metric with the given name. */
	public static String getFindingTypeId(String metricName) {
		return IndexFinding.makeFindingTypeId(FINDINGS_CATEGORY, metricName);
	}

	/** A threshold with the color and message core of its findings. */
	private record Threshold(int value, ETrafficLightColor color, String messageCore) {
	}
}
