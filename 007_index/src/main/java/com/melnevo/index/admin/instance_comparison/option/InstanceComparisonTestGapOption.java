/*
 * Holds the server option that sets how far local test-gap results may deviate from remote ones:
 * the 30-day TGA (default 0.01), executed methods (0.02) and the largest deviation in the 30-day
 * TGA trend (0.01). getAcceptableDeviations maps the three fields to fixed labels.
 * getAcceptedComparisonDeviations passes that map with a general deviation of 0 and no patterns,
 * and validate reuses it to flag negative values.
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

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Used for configuring the acceptable deviation for test gaps.
 *
 */
@ExportToTypeScript
@Option(id = InstanceComparisonTestGapOption.OPTION_ID, name = "Test Gaps", type = EOptionType.SERVER, category = EOptionCategory.INSTANCE_COMPARISON, orderingHint = 500)
@IndexValueClass(containedInBackup = true)
public class InstanceComparisonTestGapOption implements IInstanceComparisonAcceptableDeviationsOption {

	private static final long serialVersionUID = 1L;

	public static final String OPTION_ID = "instance-comparison-test-gaps";

	/** How large the deviation of the local test gaps may be compared to the remote test gaps. */
	@JsonProperty("testGaps")
	@OptionFieldDescription(name = "Accepted Deviation for Test Gaps",
			description = "How large the deviation of the test gaps may be compared to the remote test gaps."
					+ " The specification is in decimal numbers.")
	public double testGaps = 0.01;

	/** How large the deviation of the local executed methods may be compared to the remote executed methods. */
	@JsonProperty("executedMethods")
	@OptionFieldDescription(name = "Accepted Deviation for executed methods",
			description = "How large the deviation of the executed methods may be compared to the remote executed methods."
					+ " The specification is in decimal numbers.")
	public double executedMethods = 0.02;

	/** How large the deviation of the local TGA trend may be compared to the remote TGA trend. */
	@JsonProperty("tgaTrend")
	@OptionFieldDescription(name = "Accepted Deviation for TGA trends",
			description = "How large the deviation of the TGA trend may be compared to the remote trend."
					+ " The specification is in decimal numbers.")
	public double tgaTrend = 0.01;

	@Override
	public InstanceComparisonContributionBase.AcceptedComparisonDeviations getAcceptedComparisonDeviations() {
		// The general deviation is 0 and the pattern list is empty, so the tolerances in this
		// result come only from the three labelled entries.
		return new InstanceComparisonContributionBase.AcceptedComparisonDeviations(0, getAcceptableDeviations(),
				PairList.emptyPairList());
	}

	/**
	 * Builds a new map per call from the current field values. validate and
	 * getAcceptedComparisonDeviations both read it, so the labels in error messages match the keys
	 * in the result.
	 */
	private Map<String, Double> getAcceptableDeviations() {
		Map<String, Double> acceptableDeviations = new HashMap<>();
		acceptableDeviations.put("30 days TGA", testGaps);
		acceptableDeviations.put("Executed methods", executedMethods);
		acceptableDeviations.put("Biggest deviation in 30 day TGA trend", tgaTrend);

		return acceptableDeviations;
	}

	@Override
	public String validate(IStorageInfo store, InstanceConfiguration configuration) throws StorageException {

		// Only values below zero are reported and zero passes; testGaps set to -0.5, for example,
		// gives one message naming "30 days TGA". With several negatives, the message order
		// follows HashMap iteration and is not fixed.
		String validationResult = getAcceptableDeviations().entrySet().stream()
				.filter(entry -> entry.getValue() < 0)
				.map(entry -> String.format("Acceptable deviation of %s must be greater than or equal 0.",
						entry.getKey()))
				.collect(Collectors.joining("\n"));

		// When no value is negative the string is empty, and it becomes null to mean valid.
		return StringUtils.isEmpty(validationResult) ? null : validationResult;
	}

}
