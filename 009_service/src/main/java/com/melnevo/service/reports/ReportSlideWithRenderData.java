package com.melnevo.service.reports;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Wrapper for a {@link ReportSlideBase} and its computed render result {@link SlideRenderDataBase}. Without the
 * computed result, the render result will be null.
 *
 * @param slide         the report slide
 * @param rawRenderData the computed result
 */
public record ReportSlideWithRenderData(
        @JsonProperty
        ReportSlideBase slide,

        @JsonProperty
        @Nullable
        SlideRenderDataBase rawRenderData
) {

}
