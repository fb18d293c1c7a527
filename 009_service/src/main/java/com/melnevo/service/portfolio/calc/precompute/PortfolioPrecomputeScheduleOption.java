/*
 * Declares a server-level option in the limits category that holds the cron schedule for portfolio
 * overview pre-computation. The ScheduleOption annotation binds that schedule to
 * PortfolioPrecomputeTrigger. The option is exported to TypeScript and included in backups.
 */
package com.melnevo.service.portfolio.calc.precompute;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.ScheduleOption;

import java.io.Serial;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Option enabling nightly pre-computation of all {@code PRECOMPUTED} columns for every portfolio overview.
 */
@ExportToTypeScript
@Option(id = PortfolioPrecomputeScheduleOption.OPTION_ID, name = PortfolioPrecomputeScheduleOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.LIMITS)
@IndexValueClass(containedInBackup = true)
public class PortfolioPrecomputeScheduleOption implements IOption {

	@Serial
	private static final long serialVersionUID = 1L;

	public static final String OPTION_ID = "portfolio.precompute.schedule";

	public static final String OPTION_NAME = "Portfolio Overview Pre-Computation";

	@JsonProperty("precomputeSchedule")
	@OptionFieldDescription(name = "Cron expression for pre-computing all portfolio overviews. "
			+ "Leave empty to disable the scheduled refresh")
	@ScheduleOption(triggerClass = PortfolioPrecomputeTrigger.class)
	public String precomputeSchedule = "@midnight";

	/**
	 * Returns null for every input, including an empty schedule, so this option never produces a
	 * validation message.
	 */
	@Override
	public @Nullable String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		return null;
	}
}
