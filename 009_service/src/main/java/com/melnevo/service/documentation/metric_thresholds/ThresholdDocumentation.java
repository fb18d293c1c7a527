/*
 * Writes the documentation for one threshold configuration as a leaf node: a top-level heading,
 * two fixed explanatory paragraphs, then one table per transitive threshold group. Each table row
 * lists a metric's display name, its yellow and red thresholds, and an explanation. Explanations
 * come from a static map keyed by display name, with "-" when none is known. If the groups cannot
 * be computed, the output stops after the fixed paragraphs.
 */
package com.melnevo.service.documentation.metric_thresholds;

import com.melnevo.core.analysis.configuration.index.model.MetricThreshold;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdGroup;
import com.melnevo.service.documentation.DocumentationNodeBase;
import com.melnevo.service.documentation.layout.Layouter;

import java.util.HashMap;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** Documentation for a threshold configuration. */
public class ThresholdDocumentation extends DocumentationNodeBase<ThresholdDocumentation> {

	/**
	 * Built once when the class loads and shared by all instances. The shown code only reads it
	 * after that.
	 */
	private static HashMap<String, String> thresholdExplanations = thresholdAndExplanations();
	private MetricThresholdConfiguration configuration;

	/** Constructor. */
	public ThresholdDocumentation(String name, MetricThresholdConfiguration thresholdConfiguration) {
		super(name, null);
		this.configuration = thresholdConfiguration;
	}

	@Override
	protected List<ThresholdDocumentation> getChildren() {
		// With no children, the layout holds only this node's prefix and start output.
		return CollectionUtils.emptyList();
	}

	@Override
	protected void layoutPrefix(Layouter layouter) {
		// Only the readable name is escaped; the fixed prefix goes in as written.
		layouter.appendHeading("Metric Threshold Configuration: " + layouter.escape(readableName), 1);
	}

	@Override
	protected void layoutStart(Layouter layouter) {
		// The base start output is written first, so the intro paragraphs follow it.
		super.layoutStart(layouter);
		layouter.appendNewParagraph();
		layouter.append("Quality indicators are assessed based on whether contained metrics meet their thresholds.");
		layouter.appendNewParagraph();
		layouter.append(
				"Metrics are assessed using two thresholds. If not specified otherwise, a metric gets a green assessment, "
						+ "if it does not violate any threshold. It gets a yellow assessment, if it violates the yellow threshold, "
						+ "and a red assessment, once the red threshold is violated.");
		layouter.appendNewParagraph();

		List<MetricThresholdGroup> groups;
		try {
			// The groups include those reached transitively, not only the ones declared directly
			// on this configuration.
			groups = configuration.computeTransitiveMetricThresholdGroups();
		} catch (MetricThresholdConfigurationException exception) {
			// If the group computation throws, the output keeps the heading and intro paragraphs
			// but has no tables, and no error reaches the caller.
			return;
		}
		for (MetricThresholdGroup group : groups) {
			layouter.appendHeading(layouter.escape("Quality Indicator: " + group.getName()), 2);
			layouter.appendNewLine();
			layouter.appendTableStart();
			layouter.appendTableHeader("Metric", "Yellow Threshold", "Red Threshold", "Explanation");
			// Four cells match the four header titles, giving the separator row "---|---|---|---".
			layouter.appendTableHorizontalLine(4);
			for (MetricThreshold threshold : group.getMetricThresholdList()) {
				String name = threshold.getDisplayName();
				String yellow = getThresholdString(threshold.getThresholdYellow());
				String red = getThresholdString(threshold.getThresholdRed());
				// The lookup must match the display name exactly; for example, "Test Coverage"
				// finds its entry, while any other spelling falls back to "-".
				String explanation = thresholdExplanations.get(threshold.getDisplayName());
				if (explanation == null) {
					explanation = "-";
				}
				// Cell values are passed on as they are; only the heading text goes through
				// escape.
				layouter.appendTableRow(name, yellow, red, explanation);
			}
			layouter.appendTableEnd();
			layouter.appendNewParagraph();
		}
	}

	/**
	 * A null threshold is shown as "none". Otherwise Double.toString is used, so 5 becomes "5.0"
	 * and 0.25 stays "0.25".
	 */
	private static String getThresholdString(Double threshold) {
		String thresholdString = "none";
		if (threshold != null) {
			thresholdString = threshold.toString();
		}
		return thresholdString;
	}

	/** Returns explanations for known metric thresholds, keyed by display name. */
	private static HashMap<String, String> thresholdAndExplanations() {
		// Keys must equal metric display names exactly, or the table shows "-" for that metric.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("Build Stability", "Assesses the number of build failures.");
		map.put("Test Stability", "Assesses the number of test failures.");
		map.put("Test Coverage", "Requires test coverage to be above the specified thresholds.");
		map.put("Policy Violations", "Requires policy violations to be below the specified thresholds.");
		map.put("Cloud Readiness Findings", "Assesses the number of cloud readiness findings.");
		map.put("Critical Maintainability Findings", "Assesses the number of critical maintainability findings.");
		map.put("Maintainability Findings Density",
				"Requires findings density to be below the specified thresholds. Findings density is measured in number of findings per 1,000 lines of code.");
		map.put("Security Findings", "Assesses the number of security findings.");
		map.put("Clone Coverage", "Requires clone coverage to be below the specified thresholds.");
		map.put("File Size Assessment",
				"Requires the amount of code in very long (red) files to be below the red threshold and the amount of code in long (yellow) and very long (red) files combined to be below the yellow threshold.");
		map.put("Method Length Assessment",
				"Requires the amount of code in very long (red) methods to be below the red threshold and the amount of code in long (yellow) and very long (red) methods combined to be below the yellow threshold.");
		map.put("Nesting Depth Assessment",
				"Requires the amount of code in very deeply nested (red) methods to be below the red threshold and the amount of code in deeply nested (yellow) and very deeply nested (red) methods combined to be below the yellow threshold.");
		return map;
	}

}
