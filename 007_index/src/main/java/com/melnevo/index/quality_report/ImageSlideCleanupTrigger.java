/*
 * Runs a scheduled job that deletes stored slide images that no quality report refers to any more.
 * execute opens the global image and report indexes and passes them to removeUnusedImages. That
 * method gathers the image ids used by every image-using slide of every report, subtracts them
 * from the ids in the image index and removes the rest.
 */
package com.melnevo.index.quality_report;

import com.melnevo.core.analysis.PeriodicMaintenanceJob;
import com.melnevo.core.analysis.trigger.MaintenanceTriggerBase;
import com.melnevo.index.quality_report.slides.IImageUsingSlide;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * In five-field cron syntax this is minute 0 of hour 0, once a day.
 */
@PeriodicMaintenanceJob(cronExpression = "0 0 * * *")
public class ImageSlideCleanupTrigger extends MaintenanceTriggerBase {

	@Override
	public void execute() throws Exception {
		ImageSlideIndex imageSlideIndex = (ImageSlideIndex) indexLayer.openGlobalIndex(ImageSlideIndex.class);
		QualityReportsIndex qualityReportsIndex = (QualityReportsIndex) indexLayer.openGlobalIndex(QualityReportsIndex.class);
		removeUnusedImages(imageSlideIndex, qualityReportsIndex);
	}

	/** Cleans up images that are not used by any quality report anymore. */
	@VisibleForTesting
	static void removeUnusedImages(ImageSlideIndex imageSlideIndex, QualityReportsIndex qualityReportsIndex)
			throws StorageException {

		Set<String> allReferencedImageIds = qualityReportsIndex.getAllQualityReports().extractSecondList().stream()
				.flatMap(report -> report.getSlides().stream())
				.filter(slide -> slide instanceof IImageUsingSlide)
				.map(slide -> (IImageUsingSlide) slide)
				.map(IImageUsingSlide::getUsedImageIds)
				.flatMap(Collection::stream).collect(Collectors.toSet());
		// Example: stored ids {a, b, c} and referenced ids {b, d} leave {a, c} for removal; d is
		// referenced but not stored and is ignored. With no reports, every stored image is
		// removed.
		Set<String> allUnusedIds = CollectionUtils.differenceSet(imageSlideIndex.getAllImageIds(), allReferencedImageIds);

		imageSlideIndex.removeImages(allUnusedIds);
	}
}
