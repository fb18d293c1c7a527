/*
 * Deletes AI merge request reviews older than 90 days, project by project, together with the
 * finding ratings attached to them. For each project in the global project index it collects
 * expired review keys and their response ids in one pass, then removes ratings by response id and
 * reviews by key.
 */
package com.melnevo.index.ai.merge_request;

import com.melnevo.core.analysis.trigger.MaintenanceTriggerBase;
import com.melnevo.core.index.ProjectIndex;

import java.time.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jspecify.annotations.NullMarked;

/**
 * Trigger that regularly removes AI merge request reviews that are older than
 * {@link #CLEANUP_THRESHOLD_DAYS}. The ratings of removed reviews are removed as well.
 */
@NullMarked
public class AiMergeRequestReviewCleanupTrigger extends MaintenanceTriggerBase {

	/** All entries older than this many days will be removed. */
	public static final long CLEANUP_THRESHOLD_DAYS = 90;

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() throws StorageException {
		// With 90 days the offset is 90 × 86,400,000 = 7,776,000,000 ms, and entries whose key
		// timestamp is strictly below the result count as expired.
		long cutoffTimestamp = DateTimeUtils.millisNow() - Duration.ofDays(CLEANUP_THRESHOLD_DAYS).toMillis();
		ProjectIndex projectIndex = (ProjectIndex) indexLayer.openGlobalIndex(ProjectIndex.class);
		for (ProjectInfo project : projectIndex.getAllProjectInfos()) {
			AiMergeRequestReviewIndex projectHearToeReviewIndex = (AiMergeRequestReviewIndex) indexLayer
					.openNonHistorizedProjectIndex(AiMergeRequestReviewIndex.class, project);
			AiReviewFindingRatingIndex projectRatingIndex = (AiReviewFindingRatingIndex) indexLayer
					.openNonHistorizedProjectIndex(AiReviewFindingRatingIndex.class, project);

			PairList<String, String> expired = projectHearToeReviewIndex.getExpiredKeysAndResponseIds(cutoffTimestamp);
			// Ratings go first, so if this throws, the reviews remain for a later run to find
			// again. The remaining projects are also skipped, since nothing here catches
			// StorageException.
			projectRatingIndex.removeRatingsForReviews(expired.getSecondList());
			projectHearToeReviewIndex.removeEntries(expired.getFirstList());

			if (!expired.isEmpty()) {
				LOGGER.info("Removed {} old AI review entries for project {}", expired.size(),
						project.getPrimaryPublicId());
			}
		}
	}
}
