package com.melnevo.index.portfolio;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.index.portfolio.manual_assessment.ManualAssessmentColumn;
import com.melnevo.index.portfolio.metadata.AnalysisProfileColumn;
import com.melnevo.index.portfolio.metadata.EntryNameColumn;
import com.melnevo.index.portfolio.metadata.ProjectColumn;
import com.melnevo.index.portfolio.metadata.ThresholdProfileColumn;
import com.melnevo.index.portfolio.metrics.code.CodeMetricColumn;
import com.melnevo.index.portfolio.quality_goal.QualityGoalColumn;
import com.melnevo.index.portfolio.task_summary.TaskSummaryColumn;
import com.melnevo.index.portfolio.test_gap.TestGapColumn;

import java.io.Serializable;
import java.util.UUID;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Column subtype names are kept in backups, so renaming one breaks restoring older backups.
 */
@IndexValueClass(containedInBackup = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
		// Keep this list aligned with EPortfolioColumnType and the ColumnCellValue subtypes.
		@JsonSubTypes.Type(value = CodeMetricColumn.class, name = "CODE_METRIC"),
		@JsonSubTypes.Type(value = ProjectColumn.class, name = "PROJECT"),
		@JsonSubTypes.Type(value = EntryNameColumn.class, name = "ENTRY_NAME"),
		@JsonSubTypes.Type(value = AnalysisProfileColumn.class, name = "ANALYSIS_PROFILE"),
		@JsonSubTypes.Type(value = ThresholdProfileColumn.class, name = "THRESHOLD_PROFILE"),
		@JsonSubTypes.Type(value = ManualAssessmentColumn.class, name = "MANUAL_ASSESSMENT"),
		@JsonSubTypes.Type(value = QualityGoalColumn.class, name = "QUALITY_GOAL"),
		@JsonSubTypes.Type(value = TaskSummaryColumn.class, name = "TASK_SUMMARY"),
		@JsonSubTypes.Type(value = TestGapColumn.class, name = "TEST_GAP")
})
/**
 * Base interface for columns in a portfolio overview.
 */
public interface PortfolioOverviewColumn extends Serializable {

	/**
	 * The unique identifier of this column configuration.
	 */
	UUID id();

	/**
	 * The display title of the column.
	 */
	String title();

	/**
	 * Returns a copy of this column stripped of display-only attributes.
	 * Two columns that differ only in their display attributes will return equal values from this method.
	 */
	PortfolioOverviewColumn withoutDisplayAttributes();

}
