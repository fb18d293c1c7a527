/*
 * Turns a list of group assessments into CSV rows: createCsvData writes the fixed header, then one
 * row per metric assessment of each group, in list order. The helper methods build each row column
 * by column. They always append the same number of cells, using null or zero fillers where a value
 * does not apply, so every row lines up with the thirteen header columns; an assertion checks that
 * count.
 */
package com.melnevo.service.metrics.export;

import com.melnevo.core.metrics.values.EMetricValueType;
import com.melnevo.index.metrics.assessment.GroupAssessment;
import com.melnevo.index.metrics.assessment.MetricAssessment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.supercsv.io.CsvListWriter;

/** Exports the {@link MetricAssessment}s of a list of {@link GroupAssessment}s as a CSV. */
public class MetricAssessmentCsvConverter {

	/**
	 * Assessment groups given at construction and read on each createCsvData call.
	 */
	private List<GroupAssessment> assessmentResult;

	private static final String[] HEADER = {
			"Group Name",
			"Display Name",
			"Metric Name",
			"Value Type",
			"Value",
			"Ratio Green",
			"Ratio Yellow",
			"Ratio Red",
			"Threshold Yellow",
			"Threshold Red",
			"Rating",
			"Trend",
			"Sub Path"};

	public MetricAssessmentCsvConverter(List<GroupAssessment> assessmentResult) {
		this.assessmentResult = assessmentResult;
	}

	public void createCsvData(CsvListWriter csvWriter) throws IOException {
		csvWriter.writeHeader(createHeader());

		for (GroupAssessment groupAssessment : assessmentResult) {
			for (MetricAssessment metricAssessment : groupAssessment.getMetrics()) {
				List<Object> rowData = createCsvRowValueList(metricAssessment, groupAssessment);
				csvWriter.write(rowData);
			}
		}
	}

	/**
	 * Returns the shared static array itself, not a copy.
	 */
	private static String[] createHeader() {
		return HEADER;
	}

	private static List<Object> createCsvRowValueList(MetricAssessment metricAssessment,
													  GroupAssessment metricAssessmentGroup) {
		List<Object> rowData = new ArrayList<>();

		rowData.add(metricAssessmentGroup.getName());
		rowData.add(metricAssessment.getDisplayName());
		rowData.add(metricAssessment.getMetricName());
		addValueInformation(metricAssessment, rowData);
		addThresholdInformation(metricAssessment, rowData);
		rowData.add(metricAssessment.getRating());
		rowData.add(metricAssessment.getTrend());
		rowData.add(metricAssessment.getSubPath());

		CCSMAssert.isTrue(rowData.size() == HEADER.length, "Row length does not match the header length");

		return rowData;
	}

	/**
	 * Fills five columns: value type, value and the three colour ratios. For metrics that are not
	 * assessments, the raw value goes in Value and the three ratio cells stay null.
	 */
	private static void addValueInformation(MetricAssessment metricAssessment, List<Object> rowData) {
		rowData.add(metricAssessment.getSchemaEntry().getValueType());
		if (metricAssessment.getSchemaEntry().getValueType() == EMetricValueType.ASSESSMENT) {
			addAssessmentValueInformation(metricAssessment, rowData);
		} else {
			rowData.add(metricAssessment.getValue());
			rowData.add(null);
			rowData.add(null);
			rowData.add(null);
		}
	}

	/**
	 * For assessment metrics the Value column holds the number of rated items, and each ratio is
	 * that colour's frequency divided by it. Size 4 with 1 green and 3 red gives 4, 0.25, 0.0,
	 * 0.75. A null or empty assessment writes 0 and zero ratios, which also avoids dividing by
	 * zero.
	 */
	private static void addAssessmentValueInformation(MetricAssessment metricAssessment, List<Object> rowData) {
		Assessment value = (Assessment) metricAssessment.getValue();
		if (value == null || value.getSize() == 0) {
			rowData.add(0);
			rowData.add(.0);
			rowData.add(.0);
			rowData.add(.0);
		} else {
			int size = value.getSize();
			rowData.add(size);
			rowData.add((double) value.getColorFrequency(ETrafficLightColor.GREEN) / size);
			rowData.add((double) value.getColorFrequency(ETrafficLightColor.YELLOW) / size);
			rowData.add((double) value.getColorFrequency(ETrafficLightColor.RED) / size);
		}
	}

	/**
	 * Two threshold columns, left empty when the metric has no threshold.
	 */
	private static void addThresholdInformation(MetricAssessment metricAssessment, List<Object> rowData) {
		if (metricAssessment.getMetricThreshold() != null) {
			rowData.add(metricAssessment.getMetricThreshold().getThresholdYellow());
			rowData.add(metricAssessment.getMetricThreshold().getThresholdRed());
		} else {
			rowData.add(null);
			rowData.add(null);
		}
	}

}
