package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.index.IndexLayer;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A simple comment for a slide containing a message and an icon.
 *
 * @param text
 *            the comment text
 * @param icon
 *            the optional comment icon
 */
@IndexValueClass(containedInBackup = true)
public record SlideComment(@JsonProperty("text") String text,
						   @JsonProperty("icon") @Nullable ECommentIcon icon) implements ISlideComment {
	private static final long serialVersionUID = 1L;

	@Override
	public SlideCommentRenderData calculateRenderData(IndexLayer indexLayer,
			ProjectBranchPath projectBranchPath, CommitDescriptor startCommit,
			CommitDescriptor endCommit) {
		// A plain comment has no finding counts, so its badge render data is always null. The
		// index, path and commits are ignored.
		return new SlideCommentRenderData(this, null);
	}

}
