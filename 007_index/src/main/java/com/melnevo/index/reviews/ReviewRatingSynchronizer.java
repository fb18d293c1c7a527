package com.melnevo.index.reviews;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.assessment.Rating;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Synchronizes the {@link MetricsIndex} with {@link ElementReviewStatus}es.
 * <p>
 * When reviews are declared, the review status is stored, and assessment rating determination and the status
 * persistence happen in two different places. Reviews can be created at non-scheduling commits and thus do not
 * immediately influence the ratings at the scheduling commit. Also, the in-file rating depends on the review state,
 * because it is part of the rating but handled like manual assessment here. This analysis step synchronizes the
 * {@link MetricsIndex} from the rating stored in review statuses and in-file ratings.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class ReviewRatingSynchronizer extends ChangeProcessorAnalysisStep {

	/**
	 * This is the name of the {@link MetricsIndex} partition which contains {@link Assessment}s.
	 */
	public static final String METRIC_INDEX_PARTITION = "rating";

	/**
	 * Name of a parameter which changes whether in-file ratings should be read by melnevo or ignored.
	 */
	public static final String IN_FILE_RATING_PARAMETER = "in-file-rating";

	/** Delta of the file contents */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	/**
	 * File contents index. Required to be able to check whether a file in-file-rating can be considered in rating.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	/** Delta of the review statuses */
	@DeltaSource(ElementReviewStatusIndex.class)
	private KeyDelta reviewStatusDelta;

	/** Review status index */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ElementReviewStatusIndex reviewStatusIndex;

	/**
	 * Optional step parameter; when absent, in-file ratings are ignored and only review statuses
	 * or the default color decide the rating.
	 */
	@StepParameter(value = IN_FILE_RATING_PARAMETER, optional = true)
	private boolean readInFileRating = false;

	/** Metrics index, used to store assessments. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "metrics")
	private MetricsIndex metricsIndex;

	/**
	 * The project options index.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ProjectOptionIndex projectOptionIndex;

	/**
	 * Deleted content is dropped first, so a path that was deleted loses its rating even if its
	 * review status changed in the same delta.
	 */
	@Override
	public void execute() throws StorageException, ExecutionException {
		// All keys from deleted and changed content must be assessed again.
		// In the end, only those where content or review status exists will remain.

		metricsIndex.removeEntries(contentDelta.getDeletedKeysAsStrings(), METRIC_INDEX_PARTITION);

		long baseline = CodeReviewBaselineOption.getBaselineOption(projectOptionIndex);

		// The union with review status changes is needed because a review can change without the
		// file changing, and the rating must still be recomputed.
		List<String> uniformPaths = new ArrayList<>(
				CollectionUtils.unionSet(reviewStatusDelta.getAddedOrChangedKeysAsStrings(),
						contentDelta.getAddedOrChangedKeysAsStrings()));
		executeInParallelBatches(uniformPaths, paths -> processBatch(paths, baseline));
	}

	private void processBatch(List<String> uniformPaths, long baseline) throws StorageException {
		// Both lookups return lists aligned by index with uniformPaths, with null where nothing is
		// stored; the loop below relies on this position matching.
		List<TokenElementInfo> tokenElements = contentIndex.getTokenElements(uniformPaths);
		List<ElementReviewStatus> reviewStatusValues = reviewStatusIndex.getReviewStatuses(uniformPaths);

		PairList<String, Assessment> values = new PairList<>();
		for (int i = 0; i < uniformPaths.size(); i++) {
			TokenElementInfo tokenElement = tokenElements.get(i);
			// Paths without content, such as a review status for a deleted file, produce no
			// rating, so only paths with content end up in the partition.
			if (tokenElement != null) {
				ElementReviewStatus reviewStatus = reviewStatusValues.get(i);
				values.add(uniformPaths.get(i), determineAssessment(tokenElement, reviewStatus, baseline));
			}
		}
		metricsIndex.setMetricValues(values, METRIC_INDEX_PARTITION);
	}

	/**
	 * Determines an assessment for a given element, taking the baseline and the review status into account.
	 *
	 * @param reviewStatus the review status of this element
	 */
	private Assessment determineAssessment(TokenElementInfo element, ElementReviewStatus reviewStatus, long baseline) {
		String content = element.getText();
		ETrafficLightColor color = ETrafficLightColor.RED;

		// Is old commit, baseline
		if (getSchedulingCommit().getTimestamp() <= baseline) {
			color = ETrafficLightColor.BASELINE;
		}
		// If the review status is old and older than the current index
		// handle it as if there was no review
		else if (reviewStatus != null && reviewStatus.getTimestamp() < getSchedulingCommit().getTimestamp()) {
			return singleFileAssessment(content, color);
		}

		// Readapt color of assessment if baselined or there is an actual review after the baseline
		if (reviewStatus != null && reviewStatus.getTimestamp() > baseline) {
			color = reviewStatus.getStatus().getColor();
		}
		// If there is no review, and in-file ratings are active, check for in-file rating
		else if (readInFileRating) {
			color = determineInFileRating(content, color);
		}

		return singleFileAssessment(content, color);

	}

	/**
	 * Determines the rating based on an assessment header if present
	 * Returns the default if no assessment header is present
	 */
	private static ETrafficLightColor determineInFileRating(String content, ETrafficLightColor defaultColor) {
		// A header with no stored rating keeps the default, so files without one stay red, or
		// baselined before the baseline.
		Rating storedRating = new Rating(content);
		if (storedRating.getStoredRating() == null) {
			return defaultColor;
		}
		return storedRating.getRating();
	}

	private static Assessment singleFileAssessment(String content, ETrafficLightColor color) {
		Assessment assessment = new Assessment();
		// The whole file gets a single color weighted by its line count, so a 120-line file adds
		// 120 lines of that color.
		assessment.add(color, StringUtils.splitLinesAsList(content).size());
		return assessment;
	}

}
