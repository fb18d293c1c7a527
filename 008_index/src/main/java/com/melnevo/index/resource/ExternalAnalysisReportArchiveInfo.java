package com.melnevo.index.resource;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Stores metadata for a report that has been archived.
 * This stores:
 * <ul>
 * <li>an identifier of the report ({@link #reportIndex})</li>
 * <li>metadata for the UI, e.g., {@link #getFilename()}</li>
 * </ul>
 */
@IndexValueClass
public class ExternalAnalysisReportArchiveInfo implements Serializable {

	/**
	 * Changing this value makes stored instances of this class unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * These property names are shared by the field and constructor annotations, so the JSON names
	 * for serializing and deserializing stay the same.
	 */
	private static final String FILENAME_PROPERTY = "filename";
	private static final String CONTENT_PREVIEW_PROPERTY = "contentPreview";
	private static final String REPORT_INDEX_PROPERTY = "reportIndex";
	private static final String PARSEABLE_PROPERTY = "parseable";

	/** See {@link #getFilename()}. */
	@JsonProperty(FILENAME_PROPERTY)
	private final String filename;

	/** See {@link #getContentPreview()}. */
	@JsonProperty(CONTENT_PREVIEW_PROPERTY)
	private final String contentPreview;

	/** See {@link #getReportIndex()}. */
	@JsonProperty(REPORT_INDEX_PROPERTY)
	private final int reportIndex;

	/**
	 * Contains, whether this report is parseable.
	 * A {@code null} value is treated as parseable; it may occur after deserialization, i.e. for data imported from
	 * older versions.
	 */
	@Nullable
	private final Boolean parseable;

	/** Constructor, also used for {@link com.fasterxml.jackson.databind.ObjectMapper} deserialization. */
	@JsonCreator
	public ExternalAnalysisReportArchiveInfo(@JsonProperty(FILENAME_PROPERTY) String filename,
											 @JsonProperty(CONTENT_PREVIEW_PROPERTY) String contentPreview, @JsonProperty(REPORT_INDEX_PROPERTY) int reportIndex,
											 @JsonProperty(PARSEABLE_PROPERTY) @Nullable Boolean parseable) {
		this.filename = filename;
		this.contentPreview = contentPreview;
		this.reportIndex = reportIndex;
		this.parseable = parseable;
	}

	/** The filename of the archived report. */
	public String getFilename() {
		return filename;
	}

	/** The index of the report that has been uploaded to the archive for a specific commit. */
	public int getReportIndex() {
		return reportIndex;
	}

	/** The preview of the report's content. */
	public String getContentPreview() {
		return contentPreview;
	}

	/** See {@link #parseable}. */
	@JsonProperty(PARSEABLE_PROPERTY)
	public boolean isParseable() {
		// A missing value counts as parseable.
		return parseable == null || parseable;
	}

	/** Returns a copy of this object with {@link #isParseable()} set to {@code false}. */
	public ExternalAnalysisReportArchiveInfo withUnparseable() {
		// The entry is rebuilt instead of mutated because all fields are final.
		return new ExternalAnalysisReportArchiveInfo(filename, contentPreview, reportIndex, false);
	}

}
