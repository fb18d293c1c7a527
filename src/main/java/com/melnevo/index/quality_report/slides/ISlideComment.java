package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.core.index.IndexLayer;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * A comment shown on a report slide. The kind of comment is told apart by its properties: a {@link SlideComment}
 * has a text and an icon, a {@link BadgeSlideComment} a finding filter.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes({ @JsonSubTypes.Type(SlideComment.class), @JsonSubTypes.Type(BadgeSlideComment.class) })
public interface ISlideComment extends Serializable {

	/**
	 * Calculates the data needed to render this comment for the given project, branch and path between the start
	 * and end commit of the report.
	 */
	SlideCommentRenderData calculateRenderData(IndexLayer indexLayer, ProjectBranchPath projectBranchPath,
			CommitDescriptor startCommit, CommitDescriptor endCommit) throws StorageException;
}
