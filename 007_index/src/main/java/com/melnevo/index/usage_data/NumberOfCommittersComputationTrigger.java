/*
 * A maintenance job that counts distinct committers across all projects for six time windows and
 * stores each count in the global UserLastActivityIndex. The committer data is deduplicated across
 * projects before counting.
 */
package com.melnevo.index.usage_data;

import com.melnevo.core.analysis.PeriodicMaintenanceJob;
import com.melnevo.core.analysis.trigger.MaintenanceTriggerBase;
import com.melnevo.core.user.EUserActivityPeriods;
import com.melnevo.core.user.UserLastActivityIndex;

/**
 * This trigger is responsible for calculating the number of committers for various time frames and then store them to
 * the {@link UserLastActivityIndex}.
 */
@PeriodicMaintenanceJob(cronExpression = "47 * * * *")
public class NumberOfCommittersComputationTrigger extends MaintenanceTriggerBase {

	@Override
	public void execute() throws Exception {
		UserLastActivityIndex lastActivityIndex = indexLayer.openGlobalIndex(UserLastActivityIndex.class);

		// A new collector is built on each run, so its cached project list is reloaded and newly
		// added or removed projects are picked up.
		CommitterDataCollector committerCalculator = new CommitterDataCollector(indexLayer);
		UserCounts userCounts = committerCalculator.calculateNumberOfCommittersForAllProjects();

		lastActivityIndex.setNumberOfCommitters(EUserActivityPeriods.LAST_DAY, userCounts.lastDay());
		lastActivityIndex.setNumberOfCommitters(EUserActivityPeriods.LAST_WEEK, userCounts.lastWeek());
		lastActivityIndex.setNumberOfCommitters(EUserActivityPeriods.LAST_MONTH, userCounts.lastMonth());
		// The 90-day period is stored from the lastQuarter value.
		lastActivityIndex.setNumberOfCommitters(EUserActivityPeriods.LAST_90DAYS, userCounts.lastQuarter());
		lastActivityIndex.setNumberOfCommitters(EUserActivityPeriods.LAST_180DAYS, userCounts.last180Days());
		lastActivityIndex.setNumberOfCommitters(EUserActivityPeriods.LAST_YEAR, userCounts.lastYear());
	}
}
