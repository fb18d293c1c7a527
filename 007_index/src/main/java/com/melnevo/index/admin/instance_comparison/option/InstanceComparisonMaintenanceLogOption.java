/*
 * Holds the server option that sets how far the local count of maintenance worker log errors may
 * deviate from the remote count, default 0.01. It hands the value on under one fixed label, with a
 * general deviation of 0 and no patterns, and validate rejects only negative values.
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

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Used for configuring the acceptable deviation for maintenance log errors.
 *
 */
@ExportToTypeScript
@Option(id = InstanceComparisonMaintenanceLogOption.OPTION_ID, name = "Maintenance Log Errors", type = EOptionType.SERVER, category = EOptionCategory.INSTANCE_COMPARISON, orderingHint = 600)
@IndexValueClass(containedInBackup = true)
public class InstanceComparisonMaintenanceLogOption implements IInstanceComparisonAcceptableDeviationsOption {

	private static final long serialVersionUID = 1L;

	public static final String OPTION_ID = "instance-comparison-maintenance-log";

	/** How large the deviation of the local maintenance worker logs may be compared to the remote number of logs. */
	@JsonProperty("maintenanceWorkerLogs")
	@OptionFieldDescription(name = "Accepted Deviation for maintenance worker logs",
			description = "How large the deviation of the number of work logs of a single trigger may be"
					+ " compared to the remote number of logs. The specification is in decimal numbers.")
	public double maintenanceWorkerLogs = 0.01;

	@Override
	public InstanceComparisonContributionBase.AcceptedComparisonDeviations getAcceptedComparisonDeviations() {
		// Map.of builds a single-entry map on each call; the double field is boxed, so the value
		// is never null.
		return new InstanceComparisonContributionBase.AcceptedComparisonDeviations(0,
				Map.of("Maintenance Worker Log Errors", maintenanceWorkerLogs),
				PairList.emptyPairList());
	}

	@Override
	public String validate(IStorageInfo store, InstanceConfiguration configuration) throws StorageException {
		// Zero is accepted and only values below zero fail; -0.01, for example, returns this
		// message.
		if (maintenanceWorkerLogs < 0) {
			return "Acceptable deviation of maintenance worker logs must be greater than or equal 0.";
		}

		// Null signals that the option is valid.
		return null;
	}

}
