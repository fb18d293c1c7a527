package com.melnevo.index.report.generic;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.rest.IExternalUploadRequestPart;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.Arrays;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.string.StringUtils;

/** A validated D.T.O. for external finding file data. */
public class ExternalFindingFileData implements IExternalUploadRequestPart {

	/** the findings list. May be null. */
	@JsonProperty("findings")
	private ExternalFindingData[] findings;

	/** the path. */
	@JsonProperty("path")
	private String path;

	/** optional content. */
	@JsonProperty("content")
	private @Nullable String content;

	/** Constructor. */
	public ExternalFindingFileData(ExternalFindingData[] findings, String path) {
		this.findings = findings;
		this.path = path;
	}

	// Default constructor is necessary for Jackson
	public ExternalFindingFileData() {
	}

	/** Validate the external finding data. */
	public void validate() throws ReportParserException {
		// Path is required; findings themselves may be absent and then validate as an empty list.
		if (StringUtils.isEmpty(this.getPath())) {
			throw new ReportParserException("The finding path may not be empty/null!");
		}

		// Stops at the first invalid finding, rejecting the whole file; a null element in the
		// array causes a NullPointerException here.
		for (ExternalFindingData finding : this.getFindings()) {
			finding.validate();
		}
	}

	/** @return The findings. */
	public ExternalFindingData[] getFindings() {
		// A missing findings array is treated as an empty one, so callers never see null.
		if (this.findings == null) {
			return new ExternalFindingData[0];
		}

		return this.findings;
	}

	/** @return The path of the finding. */
	public String getPath() {
		return this.path;
	}

	/** @return the content of the finding. */
	public String getContent() {
		return this.content;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ExternalFindingFileData that = (ExternalFindingFileData) o;
		// Findings are compared element-wise; path is dereferenced directly and must be non-null.
		return Arrays.equals(findings, that.findings) && path.equals(that.path) && Objects.equals(content, that.content);
	}

	@Override
	public int hashCode() {
		int result = Objects.hash(path, content);
		result = 31 * result + Arrays.hashCode(findings);
		return result;
	}
}
