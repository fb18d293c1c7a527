package com.melnevo.service.reports.slides;

import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;
import com.melnevo.core.index.ISlideRenderInfo;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.index.quality_report.QualityReport;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;
import com.melnevo.index.quality_report.SlideRenderDataIndex;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;
import com.melnevo.index.resource.EExtendedResourceType;
import com.melnevo.index.resource.ExtendedResourceTypeIndex;
import com.melnevo.index.resource.FormattedTokenElementInfo;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.service.reports.ReportSlideWithRenderData;
import com.melnevo.service.resource.TokenElementServiceUtils;

import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Utilities for the reports api */
public class ReportUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Convert the uniform path of the project settings into an uniform path */
	public static @NonNull UniformPath determineUniformPath(ProjectBranchPath projectBranchPath) {
		// An empty or null path means the whole project, so the code root is returned instead of
		// converting an empty string.
		if (!StringUtils.isEmpty(projectBranchPath.getPath())) {
			return UniformPathCompatibilityUtil.convert(projectBranchPath.getPath());
		}
		return UniformPath.codeRoot();
	}

	/** Builds the commit descriptor for the given values */
	public static UnresolvedCommitDescriptor buildCommit(String branch, long timestamp) {
		// An empty branch is treated the same as no branch, so the descriptor never carries an
		// empty name and resolution falls back to its own default branch handling.
		if (branch == null || branch.isEmpty()) {
			branch = null;
		}
		return new UnresolvedCommitDescriptor(branch, timestamp);
	}

	/**
	 * Returns the branch name if it's not <code>null</code>, otherwise, the default
	 * branch name of the project is returned
	 */
	public static String determineBranch(IStorageInfo projectStorageInfo, ProjectBranchPath projectBranchPath)
			throws StorageException {
		// An explicit branch always wins; the project's meta index is only opened when none is
		// set.
		if (projectBranchPath.getBranch() != null) {
			return projectBranchPath.getBranch();
		}
		return projectStorageInfo.getProjectStorageSystem()
				.openProjectIndex(MetaIndex.class, null)
				.getDefaultBranchName();
	}

	/**
	 * Load source code of a given project setting and returns its formatted content.
	 * If no content exists at the given commit, the content of the parent commit
	 * is used.
	 */
	public static @Nullable FormattedTokenElementInfo loadSourceCodeForPath(String uniformPath,
			IStorageInfo projectStorageInfo, HistoryAccessOption historyAccessOption) throws StorageException {
		TokenElementIndex index = projectStorageInfo.getProjectStorageSystem()
				.openProjectIndex(TokenElementIndex.class, "content",
						historyAccessOption);

		// The lookup reads the "content" index at the commit selected by historyAccessOption.
		TokenElementInfo content = index.getTokenElement(uniformPath);
		if (content == null) {
			// if the file is not present at the given commit, we try to get it from the
			// previous commit
			content = getContentFromParentCommit(uniformPath, historyAccessOption, projectStorageInfo);
		}

		// Null when the path exists neither at the requested commit nor one commit before it;
		// callers must handle the missing source.
		if (content == null) {
			return null;
		}

		ExtendedResourceTypeIndex extendedResourceTypeIndex = projectStorageInfo.getProjectStorageSystem()
				.openProjectIndex(
						ExtendedResourceTypeIndex.class,
						historyAccessOption);

		// Resource types are read at the original commit, even when the content came from the
		// parent commit.
		EnumSet<EExtendedResourceType> extendedResourceTypes = extendedResourceTypeIndex.getResourceTypes(uniformPath);

		return TokenElementServiceUtils.createFormattedElementInfo(
				content, historyAccessOption, projectStorageInfo.getProjectStorageSystem(), extendedResourceTypes);
	}

	private static @Nullable TokenElementInfo getContentFromParentCommit(String uniformPath,
			HistoryAccessOption historyAccessOption, IStorageInfo projectStorageInfo)
			throws StorageException {
		// The trailing 1 offsets the descriptor by one commit from the given branch and timestamp,
		// so only the immediate predecessor is tried, not the whole history.
		UnresolvedCommitDescriptor unresolvedParentCommitDescriptor = new UnresolvedCommitDescriptor(
				historyAccessOption.getBranchName(),
				historyAccessOption.getTimestamp(), 1);
		CommitDescriptor parentCommit = UnresolvedCommitDescriptorUtils.resolve(unresolvedParentCommitDescriptor,
				projectStorageInfo::getProjectStorageSystem);
		// The parent commit is resolved before opening the index so the read is pinned to that
		// exact commit.
		TokenElementIndex index = projectStorageInfo.getProjectStorageSystem()
				.openProjectIndex(TokenElementIndex.class,
						"content",
						HistoryAccessOption.readCommit(parentCommit));
		return index.getTokenElement(uniformPath);
	}

	/** Builds the error message listing the given metrics that are missing in the schema */
	public static String getMetricSchemaAssertionErrorMessage(MetricDirectorySchema schema,
			List<String> metricNames) {
		// Only names absent from every schema entry are listed; for metrics A, B, C with only B in
		// the schema the text lists "A, C". If all are present the list part is empty.
		return "The following metrics are missing to rerender the report slides: " + metricNames.stream()
				.filter(name -> schema.getAllEntries()
						.stream().noneMatch(schemaEntry -> schemaEntry.getName().equals(name)))
				.collect(Collectors.joining(", ")) +
				". To fix this issue, please check that these metrics are enabled in the corresponding analysis profile. If they were disabled intentionally, then delete the report slides that use the affected metrics and try again.";
	}

	/**
	 * Prerenders the specified slides for the given report and saves them in the {@link SlideRenderDataIndex}.
	 *
	 * @param newReport         The (possibly) new report.
	 * @param updatedSlideIds   The ids of the updated slides.
	 * @param existingOldReport The old report, whose render data may be reused. Null if the report was newly created
	 *                          or its base settings changed.
	 * @param renderInfo        The index layer, user and permissions the slides are rendered with.
	 */
	public static void prerenderSlides(QualityReport newReport, List<String> updatedSlideIds,
			@Nullable QualityReport existingOldReport, ISlideRenderInfo renderInfo,
			SlideRenderDataIndex slideRenderDataIndex) throws StorageException {
		String reportId = newReport.getMetaInfo().getId();
		PairList<String, SlideRenderDataBase> updatedSlides = new PairList<>();
		for (String updatedSlideId : updatedSlideIds) {
			// A failure on one slide is caught so that the remaining slides are still rendered and
			// stored.
			try {
				ReportSlideWithRenderData existingSlideWithRenderData = getReportSlideWithRenderData(existingOldReport,
						updatedSlideId, slideRenderDataIndex);
				SlideRenderDataBase renderData = renderSlide(newReport, newReport.findSlideById(updatedSlideId),
						existingSlideWithRenderData, renderInfo);
				updatedSlides.add(updatedSlideId, renderData);
			} catch (StorageException | MetricThresholdConfigurationException e) {
				LOGGER.error("Failed to render slide", e);
				// Store no render data for a slide that failed to render.
				updatedSlides.add(updatedSlideId, null);
			}
		}
		// All results are written in a single call after the loop, including null entries for
		// failed slides.
		slideRenderDataIndex.setSlideRenderData(reportId, updatedSlides);
	}

	/**
	 * Gets the {@link ReportSlideWithRenderData} of a oldReport, if it exists.
	 */
	private static @Nullable ReportSlideWithRenderData getReportSlideWithRenderData(@Nullable QualityReport oldReport,
			String slideId, SlideRenderDataIndex slideRenderDataIndex) throws StorageException {
		// Null means the report is new or its base settings changed, so no existing render data
		// may be reused.
		if (oldReport == null) {
			return null;
		}

		ReportSlideBase oldSlide = oldReport.findSlideById(slideId);
		if (oldSlide == null) {
			return null;
		}

		SlideRenderDataBase slideRenderData = slideRenderDataIndex.getSlideRenderData(oldReport.getMetaInfo().getId(),
				slideId);
		// Render data may be null here if the old slide was never rendered or failed to render.
		return new ReportSlideWithRenderData(oldSlide, slideRenderData);
	}

	/**
	 * Renders a slide with a slide renderer, which is created by the {@link SlideRendererFactory}.
	 */
	public static SlideRenderDataBase renderSlide(QualityReport report, ReportSlideBase slide,
			@Nullable ReportSlideWithRenderData existingSlide, ISlideRenderInfo renderInfo) throws StorageException,
			MetricThresholdConfigurationException {
		ISlideRenderer renderer = SlideRendererFactory.createRender(renderInfo, slide.getSlideType(),
				slide.getSlideParameters(), report);
		return renderer.createSlideResult(existingSlide);
	}
}
