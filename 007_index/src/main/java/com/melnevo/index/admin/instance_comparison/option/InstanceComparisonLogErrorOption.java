/*
 * Holds the server option that sets how far local parse-log and worker-log error counts may
 * deviate from remote counts, as two decimals that default to 0.01. getAcceptableDeviations puts
 * both values under fixed labels in a map. getAcceptedComparisonDeviations passes that map on with
 * a general deviation of 0 and no patterns, and validate reuses the same map to flag negative
 * values.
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
 * Used for configuring the acceptable deviation for log errors.
 *
 */
@ExportToTypeScript
@Option(id = InstanceComparisonLogErrorOption.OPTION_ID, name = "Log Errors", type = EOptionType.SERVER, category = EOptionCategory.INSTANCE_COMPARISON, orderingHint = 650)
@IndexValueClass(containedInBackup = true)
public class InstanceComparisonLogErrorOption implements IInstanceComparisonAcceptableDeviationsOption {

	private static final long serialVersionUID = 1L;

	public static final String OPTION_ID = "instance-comparison-log-error";

	/** How large the deviation of the local worker logs may be compared to the remote number of logs. */
	@JsonProperty("workerLogs")
	@OptionFieldDescription(name = "Accepted Deviation for project worker logs",
			description = "How large the deviation of the number of work logs of a single trigger may be"
					+ " compared to the remote number of logs. The specification is in decimal numbers.")
	public double workerLogs = 0.01;

	/** How large the deviation of the local parse logs may be compared to the remote number of logs. */
	@JsonProperty("parseLogs")
	@OptionFieldDescription(name = "Accepted Deviation for parse logs",
			description = "How large the deviation of the number of parse logs of a single file may be"
					+ " compared to the remote number of logs. The specification is in decimal numbers.")
	public double parseLogs = 0.01;

	@Override
	public InstanceComparisonContributionBase.AcceptedComparisonDeviations getAcceptedComparisonDeviations() {
		// The general deviation is 0 and the pattern list is empty, so the two labelled map
		// entries carry all tolerances in this result.
		return new InstanceComparisonContributionBase.AcceptedComparisonDeviations(0, getAcceptableDeviations(),
				PairList.emptyPairList());
	}

	/**
	 * Builds a fresh map on each call from the current field values, so a change to either field
	 * shows up in the next result and the next validation.
	 */
	private Map<String, Double> getAcceptableDeviations() {
		Map<String, Double> acceptableDeviations = new HashMap<>();
		acceptableDeviations.put("Parse Log Errors", parseLogs);
		acceptableDeviations.put("Worker Log Errors", workerLogs);

		return acceptableDeviations;
	}

	@Override
	public String validate(IStorageInfo store, InstanceConfiguration configuration) throws StorageException {
		// Only negative values are reported; zero passes. With parseLogs -0.1 and workerLogs -1,
		// two messages are produced in HashMap iteration order, which is not fixed.
		String validationResult = getAcceptableDeviations().entrySet().stream()
				.filter(entry -> entry.getValue() < 0)
				.map(entry -> String.format("Acceptable deviation of %s must be greater than or equal 0.",
						entry.getKey()))
				.collect(Collectors.joining("\n"));

		// When no value is negative the joined string is empty, and it becomes null to mean valid.
		return StringUtils.isEmpty(validationResult) ? null : validationResult;
	}

}
