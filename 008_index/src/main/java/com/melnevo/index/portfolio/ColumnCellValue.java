package com.melnevo.index.portfolio;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.index.portfolio.manual_assessment.ManualAssessmentCellValue;
import com.melnevo.index.portfolio.metadata.AnalysisProfileCellValue;
import com.melnevo.index.portfolio.metadata.EntryNameCellValue;
import com.melnevo.index.portfolio.metadata.ProjectCellValue;
import com.melnevo.index.portfolio.metadata.ThresholdProfileCellValue;
import com.melnevo.index.portfolio.metrics.code.CodeMetricCellValue;
import com.melnevo.index.portfolio.quality_goal.QualityGoalCellValue;
import com.melnevo.index.portfolio.task_summary.TaskSummaryCellValue;
import com.melnevo.index.portfolio.test_gap.TestGapCellValue;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * These type names are persisted in the "columnType" property, so renaming one or removing a
 * subtype breaks parsing of values already stored.
 */
@IndexValueClass
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "columnType")
@JsonSubTypes({
		@JsonSubTypes.Type(value = CodeMetricCellValue.class, name = "CODE_METRIC"),
		@JsonSubTypes.Type(value = ProjectCellValue.class, name = "PROJECT"),
		@JsonSubTypes.Type(value = EntryNameCellValue.class, name = "ENTRY_NAME"),
		@JsonSubTypes.Type(value = AnalysisProfileCellValue.class, name = "ANALYSIS_PROFILE"),
		@JsonSubTypes.Type(value = ThresholdProfileCellValue.class, name = "THRESHOLD_PROFILE"),
		@JsonSubTypes.Type(value = ManualAssessmentCellValue.class, name = "MANUAL_ASSESSMENT"),
		@JsonSubTypes.Type(value = QualityGoalCellValue.class, name = "QUALITY_GOAL"),
		@JsonSubTypes.Type(value = TaskSummaryCellValue.class, name = "TASK_SUMMARY"),
		@JsonSubTypes.Type(value = TestGapCellValue.class, name = "TEST_GAP")
})
/**
 * The result value of a cell. Which cell value a column produces is defined by its {@link PortfolioOverviewColumn}.
 * <p>
 * Note: When introducing new {@link ColumnCellValue}s, all {@link ColumnCellValue}s stored in the shared store *must* be migrated
 * to the new {@link ColumnCellValue}s or be deleted by a *new* migration step, as an old {@link ColumnCellValue} can no longer be
 * parsed by the index otherwise.
 */
public interface ColumnCellValue extends Serializable {

	// This should agree with the subtype name in the annotation above, since that name is what
	// gets serialized.
	EPortfolioColumnType columnType();

}
