/*
 * Adds a report-specific step to the base validation: a report with no slides first gets a title
 * slide, and then the base checks on name, default project, first commit and dates run unchanged.
 * The title slide's subtitle is assembled from placeholder constants rather than real dates or
 * names, choosing baseline-name forms when the start or end is of baseline type.
 */
package com.melnevo.service.reports;

import com.melnevo.index.quality_report.QualityArtifactProfile;
import com.melnevo.index.quality_report.QualityReport;
import com.melnevo.index.quality_report.slides.TitleSlide;
import com.melnevo.service.framework.IMelnevoServiceInfo;

import java.util.List;
import java.util.function.Function;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Validates specifically the {@link QualityReport}. In addition to the base {@link QualityArtifactValidator}, it adds
 * the title slide to the report if there is no slide added yet.
 */
public class QualityReportValidator extends QualityArtifactValidator<QualityReport> {

	public QualityReportValidator(QualityReport qualityArtifact, IMelnevoServiceInfo serviceInfo) {
		super(qualityArtifact, serviceInfo);
	}

	@Override
	protected List<String> validateArtifact(Function<IProjectId, ProjectStorageSystem> storageSystemAccessor)
			throws StorageException {
		// The slide is added before the base checks and stays on the report even if validation
		// then fails.
		if (qualityArtifact.getSlides().isEmpty()) {
			addTitleSlideToReport(qualityArtifact);
		}
		return super.validateArtifact(storageSystemAccessor);
	}

	private void addTitleSlideToReport(QualityReport newReport) {
		// Uses the fixed slide id "id-0" and the report name as the title.
		TitleSlide titleSlide =
				new TitleSlide("id-0", newReport.getMetaInfo().getName(),
						createDefaultSubtitles(newReport.getQualityArtifactProfile()));
		newReport.addSlide(titleSlide);
	}

	/**
	 * For a baseline start and a plain end the result is "<start baseline name> (<start date>) to
	 * <end date>", then a new line "Project: <project name>", each part being a placeholder's
	 * string form.
	 */
	private static String createDefaultSubtitles(QualityArtifactProfile profile) {
		boolean hasStartBaseline =
				profile.getBaselineWithType().getType() == QualityArtifactProfile.EQualityArtifactBaselineType.BASELINE;
		boolean hasEndBaseline =
				profile.getEndWithType().getType() == QualityArtifactProfile.EQualityArtifactBaselineType.BASELINE;

		StringBuilder subTitleBuilder = new StringBuilder();
		if (hasStartBaseline) {
			subTitleBuilder.append(
					TitleSlide.ETitleSlidePlaceholders.START_BASELINE_NAME + " (" + TitleSlide.ETitleSlidePlaceholders.START_DATE + ")");
		} else {
			subTitleBuilder.append(TitleSlide.ETitleSlidePlaceholders.START_DATE);
		}
		subTitleBuilder.append(" to ");
		if (hasEndBaseline) {
			subTitleBuilder.append(
					TitleSlide.ETitleSlidePlaceholders.END_BASELINE_NAME + " (" + TitleSlide.ETitleSlidePlaceholders.END_DATE + ")");
		} else {
			subTitleBuilder.append(TitleSlide.ETitleSlidePlaceholders.END_DATE);
		}

		subTitleBuilder.append("\n").append("Project: ").append(TitleSlide.ETitleSlidePlaceholders.PROJECT_NAME);
		return subTitleBuilder.toString();
	}
}
