/*
 * Holds the server option that sets how far local finding counts may deviate from remote counts in
 * an instance comparison. It has one general decimal deviation plus per-check overrides keyed by
 * ANT patterns. getAcceptedComparisonDeviations compiles each trimmed override key into a regex
 * Pattern and passes the overrides only as that pattern list, with an empty name map. validate
 * returns null when the values are acceptable, or newline-joined messages otherwise.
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

import java.util.Collections;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Used for configuring the acceptable deviation for findings.
 *
 */
@ExportToTypeScript
@Option(id = InstanceComparisonFindingOption.OPTION_ID, name = "Findings", type = EOptionType.SERVER, category = EOptionCategory.INSTANCE_COMPARISON, orderingHint = 100)
@IndexValueClass(containedInBackup = true)
public class InstanceComparisonFindingOption implements IInstanceComparisonAcceptableDeviationsOption {

	private static final long serialVersionUID = 1L;

	public static final String OPTION_ID = "instance-comparison-findings";

	/** How large the deviation of the local findings may be compared to the remote findings. */
	@JsonProperty("generalAcceptedDeviation")
	@OptionFieldDescription(name = "Accepted Deviation for all Findings",
			description = "How large the deviation of the local findings for each check may be compared to the remote findings count for the check."
					+ " The specification is in decimal numbers.")
	public double generalAcceptedDeviation = 0.01;

	/** How large the deviation of the local findings may be compared to the remote findings for a single check. */
	@SuppressWarnings("unchecked")
	@JsonProperty("acceptedDeviations")
	@OptionFieldDescription(name = "Acceptable deviations for a category",
			description = "How large the deviation of the local findings for a specific category may be compared to the remote findings count for the category."
					+ " The key can be an ANT pattern to match multiple checks."
					+ " The specification is in decimal numbers.")
	public PairList<String, Number> acceptedDeviations = new PairList<>();

	@Override
	@SuppressWarnings("unchecked")
	public InstanceComparisonContributionBase.AcceptedComparisonDeviations getAcceptedComparisonDeviations() {
		// The general deviation goes first, an empty name map second and the compiled pattern list
		// third. With the default 0.01 and no overrides, the result carries 0.01 and an empty
		// pattern list.
		return new InstanceComparisonContributionBase.AcceptedComparisonDeviations(generalAcceptedDeviation,
				Collections.emptyMap(), getAcceptableDeviations());
	}

	private PairList<Pattern, Double> getAcceptableDeviations() {
		return acceptedDeviations.map(key -> AntPatternUtils.convertPattern(key.trim(), false), Number::doubleValue);
	}

	@Override
	public String validate(IStorageInfo store, InstanceConfiguration configuration) throws StorageException {
		// Returns at once, so per-key problems are not reported while the general deviation is
		// negative. Zero is allowed here, although per-key values must be above zero.
		if (generalAcceptedDeviation < 0) {
			return "Acceptable deviation must be a number greater than or equal 0";
		}

		String validationResult = acceptedDeviations.stream()
				.map(InstanceComparisonFindingOption::validate)
				.filter(Objects::nonNull)
				.collect(Collectors.joining("\n"));
		// An empty joined string, including the case of no overrides at all, means the option is
		// valid and maps to null.
		return StringUtils.isEmpty(validationResult) ? null : validationResult;
	}

	private static String validate(Pair<String, Number> option) {
		String key = option.getFirst();
		if (StringUtils.isEmpty(key)) {
			return "Acceptable deviation key must not be empty.";
		}

		try {
			// The call serves only as a check: the compiled result is discarded, and a
			// SolmeRioException marks the key as an invalid pattern.
			AntPatternUtils.convertPatternSafe(key, false);
		} catch (SolmeRioException e) {
			return String.format("Acceptable deviation key \"%s\" must be a valid ANT Pattern.", key);
		}

		// A value of 0 is rejected, so 0.0 for a key yields an error while 0.05 passes.
		return (option.getSecond() == null || option.getSecond().doubleValue() <= 0)
				? String.format("Acceptable deviation of \"%s\" must be a number greater than 0.", key) : null;
	}

}
