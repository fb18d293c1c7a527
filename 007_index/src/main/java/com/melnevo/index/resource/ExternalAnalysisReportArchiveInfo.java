package com.melnevo.index.resource;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/** Represents information about a report archived in the {@link ExternalAnalysisReportArchiveIndex}. */
@IndexValueClass
public class ExternalAnalysisReportArchiveInfo implements Serializable {

	/**
	 * Instances are stored with Java serialization, so changing fields needs care to keep stored
	 * data readable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * These names fix the JSON property names; changing them changes the serialized form.
	 */
	private static final String FILENAME_PROPERTY = "filename";

	private static final String CONTENT_PREVIEW_PROPERTY = "contentPreview";

	private static final String REPORT_INDEX_PROPERTY = "reportIndex";

	/**
	 * The filename of the report.
	 */
	@JsonProperty(FILENAME_PROPERTY)
	private final String filename;

	/** An excerpt of the report's contents. */
	@JsonProperty(CONTENT_PREVIEW_PROPERTY)
	private final String contentPreview;

	/** The index under which the report content is stored. */
	@JsonProperty(REPORT_INDEX_PROPERTY)
	private final int reportIndex;

	/**
	 * The constructor lets Jackson build instances from JSON using the named properties, since the
	 * fields are final.
	 */
	@JsonCreator
	public ExternalAnalysisReportArchiveInfo(@JsonProperty(FILENAME_PROPERTY) String filename,
			@JsonProperty(CONTENT_PREVIEW_PROPERTY) String contentPreview,
			@JsonProperty(REPORT_INDEX_PROPERTY) int reportIndex) {
		this.filename = filename;
		this.contentPreview = contentPreview;
		this.reportIndex = reportIndex;
	}

	public String getFilename() {
		return filename;
	}

	public int getReportIndex() {
		return reportIndex;
	}

}
