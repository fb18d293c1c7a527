/*
 * Builds the LaTeX table for one structure metric assessment, with one or more projects side by
 * side. getTableContent emits the header row, then the green, yellow and red rows, then a sum row.
 * Each row's leading interval columns come from the thresholds of one chosen project, and each
 * project adds a pair of columns for count and percentage. Each project is checked for whether the
 * metric is enabled in its own analysis profile, and a project where it is not shows disabled
 * cells. The base class supplies the accessor array, the main accessor, formatting and row
 * assembly.
 */
package com.melnevo.service.audit.latex;

import com.melnevo.service.audit.EAuditExportLanguage;
import com.melnevo.service.audit.EAuditMessageKey;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Creates a LaTeX table for the given assessment metric from the given consolidated results. Each of the interval
 * columns are filled with content by the creator.
 */
public class StructureMetricAssessmentTableCreator extends LatexTableCreatorBase {

    /**
     * One of the three assessment metric names that getLabel and getName handle; any other name
     * fails the assertion there.
     */
    private final String assessmentMetric;

    private final String analysisGroup;

    private final String findingTypeId;

    public StructureMetricAssessmentTableCreator(
            String assessmentMetric, String analysisGroup, String findingTypeId,
            EAuditExportLanguage language, ProjectDataAccessor mainProjectAccessor,
            ProjectDataAccessor... projectIndizes) {
        super(language, mainProjectAccessor, projectIndizes);
        this.assessmentMetric = assessmentMetric;
        this.analysisGroup = analysisGroup;
        this.findingTypeId = findingTypeId;
    }

    /**
     * Headers, one row per traffic light color and the sum row of the table
     */
    @Override
    protected String getTableContent() throws StorageException {
        String tableContent = getColumnHeaders();
        tableContent += getTableContentGreen();
        tableContent += getTableContentYellow();
        tableContent += getTableContentRed();
        tableContent += getTableContentSum();
        return tableContent;
    }

    /**
     * (SLOC & SLOC [\%]) & ... & (SLOC & SLOC [\%])
     */
    protected String getAssessmentValuesInDoubleColumn(Assessment assessment, ETrafficLightColor color) {
        // Shows the line count for the color and its share of the assessment size; 250 of 1000
        // gives a fraction of 0.25. With a size of zero the share is 0.0 / 0, which is NaN.
        return formatDouble(assessment.getColorFrequency(color)) + " & " +
                getPercentageFromDouble(1.0 * assessment.getColorFrequency(color) / assessment.getSize());
    }

    /**
     * Sum cell: the total size, then the red and yellow shares passed to the in-cell assessment
     * macro, red first.
     */
    protected String getSumValueAndIndicator(Assessment assessment) {
        double relativeValueRed = 1.0 * assessment.getColorFrequency(ETrafficLightColor.RED) / assessment.getSize();
        double relativeValueYellow = 1.0 * assessment.getColorFrequency(ETrafficLightColor.YELLOW) /
                assessment.getSize();
        return " & " + formatDouble(assessment.getSize()) +
                " & \\incellassessment{" + formatDoubleForInCellAssessment(relativeValueRed) +
                "}{" + formatDoubleForInCellAssessment(relativeValueYellow) + "}";
    }

    /**
     * $ Minimum & -- & Maximum & Icon
     */
    protected String getIntervalColumns(
            ETrafficLightColor color, ProjectDataAccessor projectIndizes) throws StorageException {
        String intervalColumns = "";
        // The thresholds come from the one accessor chosen for labels, so all rows of the table
        // share one interval scale.
        int yellowThreshold = projectIndizes.getAssessmentThresholds(this.assessmentMetric).getFirst();
        int redThreshold = projectIndizes.getAssessmentThresholds(this.assessmentMetric).getSecond();
        // The intervals are contiguous: with yellow 300, red 600 and a largest finding value of
        // 1200, the rows read 0–300, 301–600 and 601–1200. The red row's upper end comes from
        // getMaxValue, which falls back to the yellow threshold when no finding of the type
        // exists.
        switch (color) {
            case GREEN:
                intervalColumns += "0 & -- & " + yellowThreshold + " & \\green";
                break;
            case YELLOW:
                intervalColumns += (yellowThreshold + 1) + " & -- & " + redThreshold + " & \\yellow";
                break;
            case RED:
                intervalColumns += (redThreshold + 1) + " & -- & " +
                        projectIndizes.getMaxValue(findingTypeId, assessmentMetric) + " & \\red";
                break;
            default:
                CCSMAssert.fail("Unknown color: " + color);
                break;
        }
        return intervalColumns;
    }

    @Override
    protected String getLabel() {
        switch (this.assessmentMetric) {
            case "File Size Assessment":
                return "tab:file-size";
            case "Method Length Assessment":
                return "tab:method-length";
            case "Nesting Depth Assessment":
                return "tab:nesting-depth";
            default:
                failWithUnsupportedMetricMessage(assessmentMetric);
                return null;
        }
    }

    @Override
    protected String getName() {
        switch (this.assessmentMetric) {
            case "File Size Assessment":
                return getMessage(EAuditMessageKey.FILE_SIZE_METRIC);
            case "Method Length Assessment":
                return getMessage(EAuditMessageKey.METHOD_LENGTH_METRIC);
            case "Nesting Depth Assessment":
                return getMessage(EAuditMessageKey.NESTING_DEPTH_METRIC);
            default:
                failWithUnsupportedMetricMessage(assessmentMetric);
                return null;
        }
    }

    private static void failWithUnsupportedMetricMessage(String assessmentMetric) {
        CCSMAssert.fail("Unsupported assessment metric: " + assessmentMetric);
    }

    @Override
    protected String getColumnDefinition() {
        // Four fixed columns for minimum, dash, maximum and icon, then two right-aligned columns
        // per project; with two projects the spec is r c r r followed by rrrr.
        return "\\begin{tabular}{r>{\\hspace{-3pt}}c<{\\hspace{-3pt}}rr"
                + StringUtils.repeat("rr", projectDataAcessors.length) +
                "} \\toprule \n";
    }

    protected String getColumnHeaders() {
        StringBuilder columnHeaders = new StringBuilder();
        // The title spans the four interval columns, and each project gets a SLOC header and a
        // SLOC percentage header.
        columnHeaders.append("\\multicolumn{4}{l}{").append("{").append(getName()).append(" [SLOC]}} ")
                .append(StringUtils.repeat("& {SLOC} & {SLOC [\\%]} ", projectDataAcessors.length)).append("\\\\ " +
                        "\\midrule " +
                        "\n");
        return columnHeaders.toString();
    }

    @Override
    protected String getTableColumns() {
        StringBuilder tableColumns = new StringBuilder();
        // The three ampersands leave the four interval columns empty before the project name
        // cells, each of which spans its project's two columns.
        tableColumns.append(" & & &");
        for (ProjectDataAccessor projectDataAccessor : projectDataAcessors) {
            tableColumns.append(" & \\multicolumn{2}{c}{\\ctextbf{" + projectDataAccessor.getProjectAlias() + "}}");
        }
        tableColumns.append(" \\\\ \\midrule \n");
        return tableColumns.toString();
    }

    protected String getTableContentRed() throws StorageException {
        return getTableContentLineForColor(ETrafficLightColor.RED);
    }

    protected String getTableContentYellow() throws StorageException {
        return getTableContentLineForColor(ETrafficLightColor.YELLOW);
    }

    private String getTableContentLineForColor(ETrafficLightColor color) throws StorageException {
        // One cell text per project, kept in accessor order so the cells line up with the header
        // columns.
        String[] assessments = new String[projectDataAcessors.length];
        for (int i = 0; i < projectDataAcessors.length; i++) {
            setAssessmentText(color, assessments, i, projectDataAcessors[i]);
        }
        return createTableRow(getLabel(color), assessments);
    }

    private String getLabel(ETrafficLightColor color) throws StorageException {
        // Only the main accessor decides whether interval bounds are shown; other projects can
        // still have the metric disabled in their own cells.
        if (isMetricEnabled(mainProjectAccessor)) {
            return getIntervalColumns(color, getProjectDataAccessorForLabel());
        } else {
            return " disabled & -- & disabled ";
        }
    }

    /**
     * Picks the project with the largest red threshold so that the interval rows cover the widest
     * range. Ties keep the earliest project, and when no red threshold is above zero the first
     * project is used. For red thresholds 500, 800 and 800 it returns index 1. Needs at least one
     * accessor.
     */
    private ProjectDataAccessor getProjectDataAccessorForLabel() {
        int indexForIntervalCalculation = 0;
        int redValueMax = 0;
        for (int i = 0; i < projectDataAcessors.length; i++) {
            ProjectDataAccessor projectDataAccessor = projectDataAcessors[i];
            int redValue = projectDataAccessor.getAssessmentThresholds(assessmentMetric).getSecond();
            if (redValue > redValueMax) {
                redValueMax = redValue;
                indexForIntervalCalculation = i;
            }
        }
        return projectDataAcessors[indexForIntervalCalculation];
    }

    private void setAssessmentText(
            ETrafficLightColor color, String[] assessments, int index,
            ProjectDataAccessor projectDataAccessor) {
        // A project with the metric disabled gets a logged warning and a placeholder, and its
        // assessment value is not read.
        if (isMetricEnabled(projectDataAccessor)) {
            Assessment assessment = projectDataAccessor.getAssessmentMetricValue(assessmentMetric);
            assessments[index] = getAssessmentValuesInDoubleColumn(assessment, color);
        } else {
            logMetricDisabledWarning(projectDataAccessor, assessmentMetric);
            assessments[index] = "disabled";
        }
    }

    private boolean isMetricEnabled(ProjectDataAccessor projectDataAccessor) {
        return projectDataAccessor.isMetricEnabled(analysisGroup, assessmentMetric);
    }

    private String getTableContentGreen() throws StorageException {
        return getTableContentLineForColor(ETrafficLightColor.GREEN);
    }

    private String getSumLabel() {
        // The second closing brace ends the multicolumn opened in getTableContentSum, so the two
        // methods must stay paired.
        return "\\ctextbf{" + getMessage(EAuditMessageKey.STRUCTURE_METRIC_SUM) + "}}";
    }

    private String getTableContentSum() {
        StringBuilder tableContentSum = new StringBuilder("\\midrule\n\\multicolumn{4}{l}{");
        tableContentSum.append(getSumLabel());

        for (ProjectDataAccessor projectDataAccessor : projectDataAcessors) {
            // A disabled project fills both of its columns with placeholders so the row keeps its
            // column count.
            if (isMetricEnabled(projectDataAccessor)) {
                tableContentSum.append(
                        getSumValueAndIndicator(projectDataAccessor.getAssessmentMetricValue(assessmentMetric)));
            } else {
                tableContentSum.append(" & disabled & disabled");
            }
        }
        tableContentSum.append(" \\\\ " + "\\bottomrule \n");
        return tableContentSum.toString();
    }

    @Override
    protected boolean shouldPrintTableColumns() {
        // The project-name row appears only when there is more than one project to tell apart.
        return projectDataAcessors.length > 1;
    }
}
