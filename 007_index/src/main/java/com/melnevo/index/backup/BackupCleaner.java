package com.melnevo.index.backup;

import java.io.IOException;
import java.time.DayOfWeek;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;

/**
 * The {@link BackupCleaner} deletes old backups automatically if that is configured. The selection on which backups to
 * keep is based on the settings in {@link AutoBackupOption}. The most recent backup is always kept. Further, all
 * backups from the last {@link AutoBackupOption#daysToKeepAllBackups} days are kept, as well as the most recent backup
 * of each of the configured previous weeks and months.
 */
public class BackupCleaner {

	private final AutoBackupOption autoBackupOption;
	private final ZonedDateTime now;
	private final ZoneId zoneId;

	public BackupCleaner(AutoBackupOption autoBackupOption, ZonedDateTime now, ZoneId zoneId) {
		this.autoBackupOption = autoBackupOption;
		this.now = now;
		this.zoneId = zoneId;
	}

	/**
	 * Deletes backups from the {@link IBackupTarget} that are in the same location as the backup described by the
	 * {@link BackupLocationInfo}
	 */
	public void cleanupBackups(BackupLocationInfo backupLocationInfo, IBackupTarget backupTarget) throws IOException {
		List<BackupInfo> backupsInSameLocation = backupTarget.getBackupsInSameLocation(backupLocationInfo);
		List<BackupInfo> backupsToDelete = determineBackupsToDelete(backupsInSameLocation);
		if (!backupsToDelete.isEmpty()) {
			backupTarget.deleteBackupsInSameLocation(backupsToDelete);
		}
	}

	/**
	 * Determines which backups are to be deleted:
	 * <p>
	 * <ol>
	 * <li>Determines the last backup from backupInfos as this backup has to be kept.
	 * <li>Determines the backups up that are kept with
	 * {@link BackupCleaner#getBackupsForKeepingAllBackups(List)}
	 * <li>Calculates a list of backups kept waiting the amount of weeks given
	 * {@link BackupCleaner#getWeeklyBackupsToKeep(List)}
	 * <li>Calculates a list of the remaining backups so that the monthly backups are kept (one for per month) given
	 * {@link BackupCleaner#getMonthlyBackupsToKeep(List)}
	 * <li>Removes all those backups from the list of backups
	 * </ol>
	 * <p>
	 * The remainder are backups that will be deleted.
	 */
	private List<BackupInfo> determineBackupsToDelete(List<BackupInfo> backupInfos) {
		// The working copy starts with every backup; each keep rule below only removes entries, so
		// a backup kept by any one rule survives.
		List<BackupInfo> backupInfosToDelete = new ArrayList<>(backupInfos);
		// The newest backup is always kept, even when every keep setting is zero or negative. An
		// empty list yields nothing to delete.
		backupInfos.stream().max(BackupInfo::compareTo).ifPresent(backupInfosToDelete::remove);
		// removeAll relies on BackupInfo equality; the kept lists hold the same instances taken
		// from backupInfos, so identity matching suffices.
		backupInfosToDelete.removeAll(getBackupsForKeepingAllBackups(backupInfos));
		backupInfosToDelete.removeAll(getWeeklyBackupsToKeep(backupInfos));
		backupInfosToDelete.removeAll(getMonthlyBackupsToKeep(backupInfos));
		return backupInfosToDelete;
	}

	/**
	 * Returns the {@link BackupInfo}s that are less than the days passed to
	 * {@link AutoBackupOption#daysToKeepAllBackups} old.
	 */
	private List<BackupInfo> getBackupsForKeepingAllBackups(List<BackupInfo> backupInfos) {
		// Zero or negative disables this rule instead of producing a window that ends in the
		// future or at now.
		if (autoBackupOption.daysToKeepAllBackups <= 0) {
			return Collections.emptyList();
		}

		// The window is counted from the start of today, so with 2 days and now at Wednesday 15:00
		// every backup since Monday 00:00 is kept, which covers more than 48 hours.
		ZonedDateTime beginningOfKeepingAllBackups = this.adjustToBeginningOfDay(now).minusDays(
				autoBackupOption.daysToKeepAllBackups);
		long timestampAfterWhichAllBackupsAreKept = getTimestampForDateTime(beginningOfKeepingAllBackups);
		// The boundary is inclusive: a backup stamped exactly at the window start is kept.
		return CollectionUtils.filter(backupInfos,
				backupInfo -> timestampAfterWhichAllBackupsAreKept <= backupInfo.getLastModifiedTimestamp());
	}

	/**
	 * Returns the timestamp in milliseconds since the epoch.
	 */
	private static long getTimestampForDateTime(ZonedDateTime beginningOfKeepingAllBackups) {
		return beginningOfKeepingAllBackups.toInstant().toEpochMilli();
	}

	/**
	 * Returns the {@link BackupInfo}s that are the newest for the previous weeks. The amount of weeks to keep is
	 * specified in the {@link AutoBackupOption#weeksToKeepWeeklyBackups}. To determine the {@link BackupInfo}s that
	 * are to be kept the following steps are taken:
	 * <p>
	 * <ol>
	 * <li>The weeks until now are determined. That is the beginning of a Sunday is the end of a time frame and every
	 * previous week ends at the beginning of the previous Sunday. The last week (current) end is now.
	 * <li>For the configured amount of weeks the {@link BackupInfo}s are grouped together based on the time frame they
	 * belong to.
	 * <li>From each week the most recent {@link BackupInfo} is taken.
	 * </ol>
	 */
	private List<BackupInfo> getWeeklyBackupsToKeep(List<BackupInfo> backupInfos) {
		if (autoBackupOption.weeksToKeepWeeklyBackups <= 0) {
			return Collections.emptyList();
		}

		// The first frame runs from the start of the most recent Sunday before today to now; each
		// later frame is the whole week before. TemporalAdjusters.previous is strictly earlier, so
		// on a Sunday the current frame starts at the preceding Sunday.
		List<Pair<Long, Long>> weeklyTimeFrames = determineTimeFrames(now,
				timeFrameEnd -> adjustToBeginningOfDay(timeFrameEnd).with(
						TemporalAdjusters.previous(DayOfWeek.SUNDAY)), autoBackupOption.weeksToKeepWeeklyBackups);

		return getBackupInfosToKeepForTimeFrames(backupInfos, weeklyTimeFrames);
	}

	/**
	 * Start of day is resolved in zoneId, not in the zone of the passed time, so day and week
	 * boundaries follow the configured zone.
	 */
	private ZonedDateTime adjustToBeginningOfDay(ZonedDateTime zonedDateTime) {
		return zonedDateTime.toLocalDate().atStartOfDay().atZone(zoneId);
	}

	/**
	 * Returns the {@link BackupInfo}s that are the newest from the previous months. The amount of months to keep is
	 * specified in the {@link AutoBackupOption#monthsToKeepMonthlyBackups}. To determine the {@link BackupInfo}s that
	 * are to be kept the following steps are taken:
	 * <p>
	 * <ol>
	 * <li>The months until now are determined. That is the beginning of the current month is the end of the time frame
	 * before the current one. After that the end of a time frame is one month in the past with the same day and time.
	 * The last month (current) ends at now.
	 * <li>For the configured amount of months the {@link BackupInfo}s are grouped together based on the time frame they
	 * belong to.
	 * <li>From each month the most recent {@link BackupInfo} is taken.
	 * </ol>
	 */
	private List<BackupInfo> getMonthlyBackupsToKeep(List<BackupInfo> backupInfos) {
		if (autoBackupOption.monthsToKeepMonthlyBackups <= 0) {
			return Collections.emptyList();
		}

		// Only the first step snaps to the first day of the current month at midnight; later steps
		// go back one calendar month, which keeps the first-of-month boundary. For now at 15 March
		// the frames are 1 Mar to now, 1 Feb to 1 Mar, and so on.
		List<Pair<Long, Long>> monthlyTimeFrames = determineTimeFrames(now, timeFrameEnd -> {
			// This works because determineTimeFrames passes now unchanged as the first input;
			// later frame ends are never equal to now.
			if (timeFrameEnd.equals(now)) {
				return adjustToBeginningOfDay(timeFrameEnd).with(TemporalAdjusters.firstDayOfMonth());
			}
			return timeFrameEnd.minusMonths(1);
		}, autoBackupOption.monthsToKeepMonthlyBackups);

		return getBackupInfosToKeepForTimeFrames(backupInfos, monthlyTimeFrames);
	}

	/**
	 * Determines time frames given the current time (now) and a function to determine the next end of the time frame.
	 *
	 * @param timeFramesEnd             The end of the current time frame.
	 * @param endOfTimeFrameAdjuster    A function that determines the end of the next time frame that starts at the end
	 *                                  of the current time frame.
	 * @param numberOfTimeFrames        The number of time frames before the current one to determine.
	 * @return All time frames given the parameters as pairs with from the beginning of the time frame to the end of the
	 * time frame.
	 */
	private static List<Pair<Long, Long>> determineTimeFrames(ZonedDateTime timeFramesEnd,
			Function<ZonedDateTime, ZonedDateTime> endOfTimeFrameAdjuster, int numberOfTimeFrames) {
		List<Pair<Long, Long>> timeFrames = new ArrayList<>();
		ZonedDateTime currentEndOfTimeFrame = timeFramesEnd;
		long endTimestamp = getTimestampForDateTime(currentEndOfTimeFrame);
		// One frame more than configured is produced because the first frame is the current,
		// partial period; with 4 weeks configured, 5 frames are returned, newest first.
		for (int i = 0; i < numberOfTimeFrames + 1; i++) {
			currentEndOfTimeFrame = endOfTimeFrameAdjuster.apply(currentEndOfTimeFrame);
			long startTimestamp = getTimestampForDateTime(currentEndOfTimeFrame);
			timeFrames.add(new Pair<>(startTimestamp, endTimestamp));
			// Frames share their boundaries, so they are contiguous with no gaps or overlaps.
			endTimestamp = startTimestamp;
		}
		return timeFrames;
	}

	/**
	 * For each given time frame determines the list of backup infos whose
	 * {@link BackupInfo#getLastModifiedTimestamp()} are within the time frame. From each list the most recent one is
	 * taken and returned as the backup to keep.
	 *
	 * @param backupInfos All {@link BackupInfo}s to be checked
	 * @param timeFrames  A list of time frames whose first element is when the time frame starts and the second is when
	 *                    the time frame ends. Note that the end point is included and the start point is excluded.
	 * @return The most recent {@link BackupInfo}s for each given time frame.
	 */
	private static List<BackupInfo> getBackupInfosToKeepForTimeFrames(List<BackupInfo> backupInfos,
			List<Pair<Long, Long>> timeFrames) {
		ListMap<Pair<Long, Long>, BackupInfo> backupsByTimeFrames = new ListMap<>();
		for (BackupInfo backupInfo : backupInfos) {
			long lastModifiedTimestamp = backupInfo.getLastModifiedTimestamp();
			// Frames are half open (start, end], so a timestamp on a boundary belongs to the later
			// frame only; backups outside all frames are ignored.
			timeFrames.stream()
					.filter(frame -> frame.getFirst() < lastModifiedTimestamp
							&& frame.getSecond() >= lastModifiedTimestamp).findFirst()
					.ifPresent(timeFrame -> backupsByTimeFrames.add(timeFrame, backupInfo));
		}

		List<BackupInfo> backupsToKeep = new ArrayList<>();
		// Frames without backups never become keys, so the result holds at most one backup per
		// frame that has backups.
		for (Pair<Long, Long> timeFrame : backupsByTimeFrames.getKeys()) {
			backupsByTimeFrames.getCollection(timeFrame).stream().max(BackupInfo::compareTo).ifPresent(
					backupsToKeep::add);
		}
		return backupsToKeep;
	}

}
