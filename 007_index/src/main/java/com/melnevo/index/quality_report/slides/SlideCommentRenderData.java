package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Wraps a {@link ISlideComment} with its corresponding
 * render data.
 *
 * @param slideComment
 *            the `ISlideComment` for which this render data is generated
 * @param badgeRenderData
 *            render data for the badge
 */
@IndexValueClass(containedInBackup = true)
public record SlideCommentRenderData(@JsonProperty ISlideComment slideComment,
									 @JsonProperty @Nullable SlideFindingBadgeRenderData badgeRenderData)
		implements Serializable {
}
