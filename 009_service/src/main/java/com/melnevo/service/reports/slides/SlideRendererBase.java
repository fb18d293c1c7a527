/*
 * Shared base for slide renderers. It keeps the render context, which supplies the slide's typed
 * parameters, the report profile and index access. It also gives subclasses a helper that turns
 * slide comments into render data. That helper resolves the profile's baseline and end timestamps
 * on the slide's branch into commits, then asks each comment to compute its data for that commit
 * range.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.index.quality_report.QualityArtifactProfile;
import com.melnevo.index.quality_report.slides.ISlideComment;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;
import com.melnevo.index.quality_report.slides.SlideCommentRenderData;
import com.melnevo.index.quality_report.slides.SlideParametersBase;
import com.melnevo.service.base.TimeRange;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.factory.IFactory;

public abstract class SlideRendererBase<Parameters extends SlideParametersBase> implements ISlideRenderer {

	protected final SlideRenderContext<Parameters> renderContext;

	public SlideRendererBase(SlideRenderContext<Parameters> renderContext) {
		this.renderContext = renderContext;
	}

	protected Parameters getParameters() {
		return this.renderContext.getParameters();
	}

	protected QualityArtifactProfile getReportProfile() {
		return this.renderContext.getReportProfile();
	}

	/** Calculate the slide comments render data */
	protected List<SlideCommentRenderData> getSlideCommentRenderData(@Nullable ProjectBranchPath projectBranchPath,
			List<ISlideComment> comments)
			throws StorageException {
		// A slide without its own project branch path falls back to the report profile's default
		// project setting.
		if (projectBranchPath == null) {
			projectBranchPath = this.renderContext.getReportProfile().getDefaultProjectSetting();
		}

		// The time range is resolved once and shared, so every comment sees the same start and end
		// commits; an empty comment list still resolves it and yields an empty list.
		TimeRange timeRange = getTimeRange(projectBranchPath);

		List<SlideCommentRenderData> data = new ArrayList<>();
		for (ISlideComment comment : comments) {
			data.add(comment.calculateRenderData(this.renderContext.getIndexLayer(), projectBranchPath,
					timeRange.start(),
					timeRange.end()));
		}
		return data;
	}

	/** Returns the start and end {@link CommitDescriptor} */
	private @NonNull TimeRange getTimeRange(ProjectBranchPath projectBranchPath) throws StorageException {
		// Both descriptors use the path's branch exactly as given, which may be null; the baseline
		// timestamp marks the start and the end timestamp marks the end.
		UnresolvedCommitDescriptor start = new UnresolvedCommitDescriptor(
				projectBranchPath.getBranch(),
				getReportProfile().getBaselineWithType().getTimestamp());
		UnresolvedCommitDescriptor end = new UnresolvedCommitDescriptor(projectBranchPath.getBranch(),
				getReportProfile().getEndWithType().getTimestamp());
		// The lambda defers opening project storage by the path's project id to the resolver, and
		// one instance serves both commits.
		IFactory<ProjectStorageSystem, StorageException> projectStorageSystemFactory = () -> this.renderContext
				.getIndexLayer()
				.openProjectStorageSystem(projectBranchPath.getProjectId());
		CommitDescriptor startCommit = UnresolvedCommitDescriptorUtils.resolve(start, projectStorageSystemFactory);
		CommitDescriptor endCommit = UnresolvedCommitDescriptorUtils.resolve(end, projectStorageSystemFactory);
		return new TimeRange(startCommit, endCommit);
	}

}
