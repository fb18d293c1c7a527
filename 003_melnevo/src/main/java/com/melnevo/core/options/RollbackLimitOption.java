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

/**
 * Defines the age up to which a rollback of a repository's history is executed automatically. If the history that is
 * rolled back is older than this threshold, the rollback may be paused and queued for manual acknowledgement.
 * <p>
 * In addition, users can define a number of affected commits below which rollbacks are always executed. The age
 * threshold is not applied to such rollbacks.
 */
@ExportToTypeScript
@Option(id = RollbackLimitOption.OPTION_ID, name = RollbackLimitOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.LIMITS)
@IndexValueClass(containedInBackup = true)
public class RollbackLimitOption implements IOption {

	/**
	 * 8760 hours, about one year (ignoring leap years).
	 */
	private static final int DEFAULT_AGE_THRESHOLD_HOURS = 24 * 365;

	/**
	 * Zero means no rollback bypasses the age check, so only the age threshold applies.
	 */
	private static final int DEFAULT_COMMIT_COUNT_THRESHOLD = 0;

	private static final long serialVersionUID = 1L;

	public static final String OPTION_ID = "rollback.age-limit";
	public static final String OPTION_NAME = "Automatic Rollback Age Limit";

	@JsonProperty
	@OptionFieldDescription(name = "Age threshold in hours for which a rollback is executed automatically.", description =
			"Rollbacks that reach back to an earlier time may be paused and queued for manual acknowledgement.")
	public int rollbackAgeThresholdHours = DEFAULT_AGE_THRESHOLD_HOURS;

	@JsonProperty
	@OptionFieldDescription(name = "Number of commits until which rollbacks are always executed automatically ", description =
			"Rollbacks that roll back more than this number of commits may be paused and queued for manual acknowledgement (according to the age threshold). "
					+ "Rollbacks that affect less commits than this threshold are not subject to the age limit (i.e. small but old rollbacks may be executed). "
					+ "A value of 0 ensures that rollbacks are only subject to the age threshold and rollbacks of any old commits are postponed.")
	public int rollbackCommitCountThreshold = DEFAULT_COMMIT_COUNT_THRESHOLD;

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// Zero is rejected because an age limit of 0 hours would hold back every rollback.
		if (rollbackAgeThresholdHours <= 0) {
			return "Age threshold must be positive!";
		}
		// Zero is allowed and turns off the commit-count exemption.
		if (rollbackCommitCountThreshold < 0) {
			return "Commit count threshold must be positive or 0!";
		}
		return null;
	}


	/**
	 * @return The configured age limit of automatically executed rollbacks.
	 */
	public static int getAgeThresholdHours(ServerOptionIndex serverOptionIndex) throws StorageException {
		RollbackLimitOption option = ServerOptionRegistry.getInstance().getServerOption(RollbackLimitOption.OPTION_ID,
				RollbackLimitOption.class, serverOptionIndex);
		// With no stored option, the defaults are used, giving one year and no commit exemption.
		if (option == null) {
			return DEFAULT_AGE_THRESHOLD_HOURS;
		}
		return option.rollbackAgeThresholdHours;
	}

	/**
	 * @return The number of commits affected by a rollback below which it is executed even if it exceeds the
	 * 		{@link #getAgeThresholdHours(ServerOptionIndex) age limit}.
	 */
	public static int getCommitCountThreshold(ServerOptionIndex serverOptionIndex) throws StorageException {
		RollbackLimitOption option = ServerOptionRegistry.getInstance().getServerOption(RollbackLimitOption.OPTION_ID,
				RollbackLimitOption.class, serverOptionIndex);
		if (option == null) {
			return DEFAULT_COMMIT_COUNT_THRESHOLD;
		}
		return option.rollbackCommitCountThreshold;
	}

}
