/*
 * Holds two limits that decide when a rollback runs automatically: an age in hours and a number of
 * commits. validate rejects an age that is not positive and a negative count. Two static getters
 * each read the stored option from the server option index on their own and fall back to the
 * matching default when no option is stored.
 */
package com.melnevo.core.options;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Contains the melnevo options for automatic rolling back */
@ExportToTypeScript
@Option(id = RollbackLimitOption.OPTION_ID, name = RollbackLimitOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.LIMITS)
@IndexValueClass(containedInBackup = true)
public class RollbackLimitOption implements IOption {

	/**
	 * Serves both as the field default and as the getter fallback, so a stored default option and
	 * an absent option agree on 8760 hours.
	 */
	private static final int DEFAULT_AGE_THRESHOLD_HOURS = 8760;

	/**
	 * Zero is the smallest commit count validate accepts, so the default sits at that lower bound.
	 */
	private static final int DEFAULT_COMMIT_COUNT_THRESHOLD = 0;

	private static final long serialVersionUID = 1L;

	/** Internal option id. */
	public static final String OPTION_ID = "rollback.age-limit";

	/** Human readable option name. */
	public static final String OPTION_NAME = "Automatic Rollback Age Limit";

	/**
	 * Threshold in hours for which rollbacks are executed automatically
	 */
	@JsonProperty("rollbackAgeThresholdHours")
	@OptionFieldDescription(name = "Age threshold in hours for which a rollback is executed automatically.", description = "Rollbacks that reach back to an earlier time may be paused and queued for manual acknowledgement.")
	public int rollbackAgeThresholdHours = DEFAULT_AGE_THRESHOLD_HOURS;

	/**
	 * Threshold in number of commits for which rollbacks are executed automatically
	 */
	@JsonProperty("rollbackCommitCountThreshold")
	@OptionFieldDescription(name = "Number of commits until which rollbacks are always executed automatically ", description = "Rollbacks that roll back more than this number of commits may be paused and queued for manual acknowledgement (according to the age threshold). Rollbacks that affect less commits than this threshold are not subject to the age limit (i.e. small but old rollbacks may be executed). A value of 0 ensures that rollbacks are only subject to the age threshold and rollbacks of any old commits are postponed.")
	public int rollbackCommitCountThreshold = DEFAULT_COMMIT_COUNT_THRESHOLD;

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// Checked first, so when both values are invalid only the age message is returned. An age
		// of 0 hours is rejected, while the commit count below may be 0.
		if (rollbackAgeThresholdHours <= 0) {
			return "Age threshold must be positive!";
		}

		// The message says 'positive or 0' because 0 passes; only -1 and lower fail.
		if (rollbackCommitCountThreshold < 0) {
			return "Commit count threshold must be positive or 0!";
		}

		return null;
	}

	/**
	 * Each getter does its own registry lookup, so reading both thresholds looks the option up
	 * twice.
	 */
	public static int getAgeThresholdHours(ServerOptionIndex serverOptionIndex) throws StorageException {
		RollbackLimitOption option = ServerOptionRegistry.getInstance()
				.getServerOption(RollbackLimitOption.OPTION_ID, RollbackLimitOption.class, serverOptionIndex);

		if (option == null) {
			return DEFAULT_AGE_THRESHOLD_HOURS;
		}
		return option.rollbackAgeThresholdHours;
	}

	public static int getCommitCountThreshold(ServerOptionIndex serverOptionIndex) throws StorageException {
		RollbackLimitOption option = ServerOptionRegistry.getInstance()
				.getServerOption(RollbackLimitOption.OPTION_ID, RollbackLimitOption.class, serverOptionIndex);

		// Uses the same fallback as the age getter, returning 0 when nothing is stored.
		if (option == null) {
			return DEFAULT_COMMIT_COUNT_THRESHOLD;
		}
		return option.rollbackCommitCountThreshold;
	}
}
