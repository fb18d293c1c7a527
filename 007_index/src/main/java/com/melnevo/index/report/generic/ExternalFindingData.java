package com.melnevo.index.report.generic;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.string.StringUtils;

/** A validated D.T.O. for external findings. */
public class ExternalFindingData {

	/** The external finding type identifier */
	@JsonProperty("findingTypeId")
	private String findingTypeId;

	/** the finding message */
	@JsonProperty("message")
	private String message;

	/** finding assessment, maybe null */
	@JsonProperty("assessment")
	private @Nullable ETrafficLightColor assessment = null;

	/** finding start offset, maybe null */
	@JsonProperty("startOffset")
	private @Nullable Integer startOffset = null;

	/** finding end offset, maybe null */
	@JsonProperty("endOffset")
	private @Nullable Integer endOffset = null;

	/** finding start line, maybe null */
	@JsonProperty("startLine")
	private @Nullable Integer startLine = null;

	/** finding end line, maybe null */
	@JsonProperty("endLine")
	private @Nullable Integer endLine = null;

	/** finding identifier, maybe null */
	@JsonProperty("identifier")
	private @Nullable String identifier;

	/**
	 * Optional free-form properties attached to the finding; getProperties returns an empty map
	 * when absent.
	 */
	@JsonProperty("findingProperties")
	private @Nullable Map<String, Object> findingProperties;

	/** Constructor. */
	public ExternalFindingData(String findingTypeId, String message, @Nullable ETrafficLightColor assessment,
							   @Nullable Integer startLine, @Nullable Integer endLine) {
		// Offsets and identifier stay null with this constructor, so the finding is located by
		// lines or by path only.
		this.findingTypeId = findingTypeId;
		this.message = message;
		this.assessment = assessment;
		this.startLine = startLine;
		this.endLine = endLine;
	}

	// Default constructor is necessary for Jackson
	public ExternalFindingData() {
	}

	/**
	 * Omits identifier and findingProperties; the output is embedded in validation error messages.
	 */
	@Override
	public String toString() {
		return "ExternalFindingData [findingTypeId=" + findingTypeId + ", " + "message=" + message + ", "
				+ "assessment=" + assessment + ", " + "startOffset=" + startOffset + ", " + "endOffset=" + endOffset
				+ ", " + "startLine=" + startLine + ", " + "endLine=" + endLine + "]";
	}

	/** @return The external finding type identifier. */
	public String getFindingTypeId() {
		return this.findingTypeId;
	}

	/** @return The finding message. */
	public String getMessage() {
		return this.message;
	}

	/** @return The finding's assessment. */
	public ETrafficLightColor getAssessment() {
		// A missing assessment is reported as YELLOW, but equals and hashCode compare the raw null
		// field, so a null and an explicit YELLOW are not equal.
		if (this.assessment == null) {
			return ETrafficLightColor.YELLOW;
		}
		return this.assessment;
	}

	/** @return The start offset of the finding or null. */
	public Integer getStartOffset() {
		return this.startOffset;
	}

	/** @return The end offset of the finding or null. */
	public Integer getEndOffset() {
		return this.endOffset;
	}

	/** @return The start line of the finding or null. */
	public Integer getStartLine() {
		return this.startLine;
	}

	/** @return The end line of the finding or null. */
	public Integer getEndLine() {
		return this.endLine;
	}

	/** @return The canonical java name the finding is linked to. */
	public String getIdentifier() {
		return this.identifier;
	}

	/** Validate the external finding data */
	public void validate() throws ReportParserException {
		// Type id and message are mandatory; the empty string is rejected just like null.
		if (StringUtils.isEmpty(findingTypeId)) {
			throw new ReportParserException("The finding's attribute findingTypeId may not be empty/null! (" + toString() + ")");
		}
		if (StringUtils.isEmpty(message)) {
			throw new ReportParserException("The finding's message may not be empty! (" + toString() + ")");
		}

		// Offsets must come as a pair: exactly one of them set is an error, while both null falls
		// back to lines or identifier in the parser.
		if ((startOffset == null && endOffset != null) || (startOffset != null && endOffset == null)) {
			throw new ReportParserException("When using finding offsets, both need to be non-null! (" + toString() + ")");
		}
	}

	/**
	 * Returns the deserialized map itself when present, so callers see and may change the same
	 * instance.
	 */
	public Map<String, Object> getProperties() {
		if (findingProperties == null) {
			return Collections.emptyMap();
		}
		return findingProperties;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ExternalFindingData that = (ExternalFindingData) o;
		// Dereferences findingTypeId and message directly, so this throws when either is null on
		// this instance; only call it on validated data.
		return findingTypeId.equals(that.findingTypeId) && message.equals(that.message) && assessment == that.assessment && Objects.equals(startOffset, that.startOffset) && Objects.equals(endOffset, that.endOffset) && Objects.equals(startLine, that.startLine) && Objects.equals(endLine, that.endLine) && Objects.equals(identifier, that.identifier) && Objects.equals(findingProperties, that.findingProperties);
	}

	@Override
	public int hashCode() {
		return Objects.hash(findingTypeId, message, assessment, startOffset, endOffset, startLine, endLine, identifier, findingProperties);
	}

}
