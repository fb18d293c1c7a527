/*
 * Holds the server option that sets, per metric name, how far a local metric value may deviate
 * from the remote one, with 22 default names each at 0.02. getAcceptedComparisonDeviations passes
 * the trimmed names as an exact-name map, with a general deviation of 0 and no patterns. Unlike
 * the findings option, these keys are not compiled as ANT patterns. validate checks each pair and
 * returns null or newline-joined messages.
 */
package com.melnevo.index.admin.instance_comparison.option;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;

import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Used for configuring the acceptable deviation for metrics.
 *
 */
@ExportToTypeScript
@Option(id = InstanceComparisonMetricOption.OPTION_ID, name = "Metrics", type = EOptionType.SERVER, category = EOptionCategory.INSTANCE_COMPARISON, orderingHint = 200)
@IndexValueClass(containedInBackup = true)
public class InstanceComparisonMetricOption implements IInstanceComparisonAcceptableDeviationsOption {

	private static final long serialVersionUID = 1L;

	public static final String OPTION_ID = "instance-comparison-metrics";

	/** How large the deviation of the local metric may be compared to the remote metric. */
	@SuppressWarnings("unchecked")
	@JsonProperty("acceptedDeviations")
	@OptionFieldDescription(name = "Acceptable deviations for a metric",
			description = "How large the deviation of the local metric may be compared to the remote metric."
					+ " The specification is in decimal numbers.")
	public PairList<String, Number> acceptedDeviations = PairList.fromPairs(
			Pair.createPair("File Size Assessment", 0.02),
			Pair.createPair("Longest Method Length", 0.02),
			Pair.createPair("Method Length Assessment", 0.02),
			Pair.createPair("Nesting Depth Assessment", 0.02),
			Pair.createPair("Cyclomatic Complexity Assessment", 0.02),
			Pair.createPair("Maximum Nesting Depth", 0.02),
			Pair.createPair("Maximum Cyclomatic Complexity", 0.02),
			Pair.createPair("Clone Coverage", 0.02),
			Pair.createPair("Cross Component Clone Coverage", 0.02),
			Pair.createPair("Intra Component Clone Coverage", 0.02),
			Pair.createPair("Line Coverage", 0.02),
			Pair.createPair("Method Coverage", 0.02),
			Pair.createPair("MC/DC Coverage", 0.02),
			Pair.createPair("Branch Coverage", 0.02),
			Pair.createPair("Comment Completeness Assessment", 0.02),
			Pair.createPair("Comment Completeness Assessment for Methods", 0.02),
			Pair.createPair("Comment Completeness Assessment for Attributes", 0.02),
			Pair.createPair("Comment Completeness Assessment for Types", 0.02),
			Pair.createPair("Longest Clone", 0.02),
			Pair.createPair("Assessment", 0.02),
			Pair.createPair("Spec Item Coverage", 0.02),
			Pair.createPair("Code Reference Coverage", 0.02));

	@Override
	@SuppressWarnings("unchecked")
	public InstanceComparisonContributionBase.AcceptedComparisonDeviations getAcceptedComparisonDeviations() {
		// The general deviation is 0 and the pattern list is empty, so all tolerances in this
		// result come from the name map.
		return new InstanceComparisonContributionBase.AcceptedComparisonDeviations(0, getAcceptableDeviations(),
				PairList.emptyPairList());
	}

	private Map<String, Double> getAcceptableDeviations() {
		// Converts the pairs to a map, then trims each key and turns each Number into a double, so
		// " Line Coverage " with 0.02 becomes "Line Coverage" mapped to 0.02. A null value would
		// fail in Number::doubleValue; validate reports such values as errors.
		return CollectionUtils.map(acceptedDeviations.toMap(), String::trim, Number::doubleValue);
	}

	@Override
	public String validate(IStorageInfo store, InstanceConfiguration configuration) throws StorageException {
		// Each pair gives an error or null; nulls are dropped and the rest are joined with
		// newlines. The 22 defaults, all 0.02, therefore produce an empty string.
		String validationResult = acceptedDeviations.stream()
				.map(InstanceComparisonMetricOption::validate)
				.filter(Objects::nonNull)
				.collect(Collectors.joining("\n"));
		// An empty result, which also covers an empty list, maps to null to mean valid.
		return StringUtils.isEmpty(validationResult) ? null : validationResult;
	}

	private static String validate(Pair<String, Number> option) {
		String key = option.getFirst();
		// Empty keys are reported before the value is looked at, so a pair with an empty key and a
		// bad value yields only this message.
		if (StringUtils.isEmpty(key)) {
			return "Acceptable deviation key must not be empty.";
		}

		// Zero counts as invalid here, so 0 fails while 0.02 passes; the message quotes the key.
		return (option.getSecond() == null || option.getSecond().doubleValue() <= 0)
				? String.format("Acceptable deviation of \"%s\" must be a number greater than 0.", key) : null;
	}

}
