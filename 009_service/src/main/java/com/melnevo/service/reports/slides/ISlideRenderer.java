/*
 * Declares the single entry point that every slide renderer implements: build render data, which
 * may be null, from an optional previously stored slide. Storage and metric threshold
 * configuration failures are passed on to the caller.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;
import com.melnevo.index.quality_report.SlideRenderDataBase;
import com.melnevo.service.reports.ReportSlideWithRenderData;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;

public interface ISlideRenderer {

	@Nullable SlideRenderDataBase createSlideResult(@Nullable ReportSlideWithRenderData existingSlide)
			throws StorageException, MetricThresholdConfigurationException;

}
