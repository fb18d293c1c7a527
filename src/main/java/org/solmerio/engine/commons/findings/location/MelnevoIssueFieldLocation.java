package org.solmerio.engine.commons.findings.location;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

/**
 * The location of a finding within one field (e.g. the description) of an issue (work item). The
 * raw offsets and lines inherited from {@link TextRegionLocation} refer to the whole issue text;
 * the field offsets and lines refer to the text of the affected field alone.
 */
public class MelnevoIssueFieldLocation extends TextRegionLocation implements IMelnevoIssueFindingLocation {

	private static final long serialVersionUID = 1L;

	/** The name of the JSON property holding {@link #issueId}. */
	private static final String ISSUE_ID_PROPERTY = "issueId";

	/** The name of the JSON property holding {@link #fieldStartOffset}. */
	private static final String FIELD_START_OFFSET_PROPERTY = "fieldStartOffset";

	/** The name of the JSON property holding {@link #fieldEndOffset}. */
	private static final String FIELD_END_OFFSET_PROPERTY = "fieldEndOffset";

	/** The name of the JSON property holding {@link #fieldStartLine}. */
	private static final String FIELD_START_LINE_PROPERTY = "fieldStartLine";

	/** The name of the JSON property holding {@link #fieldEndLine}. */
	private static final String FIELD_END_LINE_PROPERTY = "fieldEndLine";

	/** The name of the JSON property holding {@link #affectedField}. */
	private static final String AFFECTED_FIELD_PROPERTY = "affectedField";

	/** The id of the issue. */
	@JsonProperty(ISSUE_ID_PROPERTY)
	private final String issueId;

	/** The start offset within the field. */
	@JsonProperty(FIELD_START_OFFSET_PROPERTY)
	private final int fieldStartOffset;

	/** The (inclusive) end offset within the field. */
	@JsonProperty(FIELD_END_OFFSET_PROPERTY)
	private final int fieldEndOffset;

	/** The start line within the field. */
	@JsonProperty(FIELD_START_LINE_PROPERTY)
	private final int fieldStartLine;

	/** The (inclusive) end line within the field. */
	@JsonProperty(FIELD_END_LINE_PROPERTY)
	private final int fieldEndLine;

	/** The name of the affected field. */
	@JsonProperty(AFFECTED_FIELD_PROPERTY)
	private final String affectedField;

	/** Constructor taking each position as a pair of raw and field-specific value. */
	public MelnevoIssueFieldLocation(String uniformPath, String issueId, RawAndFieldSpecific startOffset,
			RawAndFieldSpecific endOffset, RawAndFieldSpecific startLine, RawAndFieldSpecific endLine,
			String affectedField) {
		this(uniformPath, startOffset.raw(), endOffset.raw(), startLine.raw(), endLine.raw(), issueId,
				startOffset.fieldSpecific(), endOffset.fieldSpecific(), startLine.fieldSpecific(),
				endLine.fieldSpecific(), affectedField);
	}

	/** Constructor. */
	@JsonCreator
	protected MelnevoIssueFieldLocation(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty("rawStartOffset") int rawStartOffset, @JsonProperty("rawEndOffset") int rawEndOffset,
			@JsonProperty("rawStartLine") int rawStartLine, @JsonProperty("rawEndLine") int rawEndLine,
			@JsonProperty(ISSUE_ID_PROPERTY) String issueId,
			@JsonProperty(FIELD_START_OFFSET_PROPERTY) int fieldStartOffset,
			@JsonProperty(FIELD_END_OFFSET_PROPERTY) int fieldEndOffset,
			@JsonProperty(FIELD_START_LINE_PROPERTY) int fieldStartLine,
			@JsonProperty(FIELD_END_LINE_PROPERTY) int fieldEndLine,
			@JsonProperty(AFFECTED_FIELD_PROPERTY) String affectedField) {
		super(uniformPath, rawStartOffset, rawEndOffset, rawStartLine, rawEndLine);
		this.issueId = issueId;
		this.fieldStartOffset = fieldStartOffset;
		this.fieldEndOffset = fieldEndOffset;
		this.fieldStartLine = fieldStartLine;
		this.fieldEndLine = fieldEndLine;
		this.affectedField = affectedField;
	}

	/** Copy constructor for subclasses that extend a field location. */
	protected MelnevoIssueFieldLocation(MelnevoIssueFieldLocation other) {
		this(other.getUniformPath(), other.getRawStartOffset(), other.getRawEndOffset(), other.getRawStartLine(),
				other.getRawEndLine(), other.issueId, other.fieldStartOffset, other.fieldEndOffset,
				other.fieldStartLine, other.fieldEndLine, other.affectedField);
	}

	/** {@inheritDoc} */
	@Override
	public String getIssueId() {
		return issueId;
	}

	/** Returns the name of the affected field. */
	public String getAffectedField() {
		return affectedField;
	}

	/** Returns the start offset within the field. */
	public int getFieldStartOffset() {
		return fieldStartOffset;
	}

	/** Returns the (inclusive) end offset within the field. */
	public int getFieldEndOffset() {
		return fieldEndOffset;
	}

	/** Returns the start line within the field. */
	public int getFieldStartLine() {
		return fieldStartLine;
	}

	/** Returns the (inclusive) end line within the field. */
	public int getFieldEndLine() {
		return fieldEndLine;
	}

	/** Returns the raw and field-specific start offset. */
	@JsonIgnore
	public RawAndFieldSpecific getStartOffset() {
		return new RawAndFieldSpecific(getRawStartOffset(), fieldStartOffset);
	}

	/** Returns the raw and field-specific end offset. */
	@JsonIgnore
	public RawAndFieldSpecific getEndOffset() {
		return new RawAndFieldSpecific(getRawEndOffset(), fieldEndOffset);
	}

	/** Returns the raw and field-specific start line. */
	@JsonIgnore
	public RawAndFieldSpecific getStartLine() {
		return new RawAndFieldSpecific(getRawStartLine(), fieldStartLine);
	}

	/** Returns the raw and field-specific end line. */
	@JsonIgnore
	public RawAndFieldSpecific getEndLine() {
		return new RawAndFieldSpecific(getRawEndLine(), fieldEndLine);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (!super.equals(other)) {
			return false;
		}
		MelnevoIssueFieldLocation location = (MelnevoIssueFieldLocation) other;
		return issueId.equals(location.issueId) && fieldStartOffset == location.fieldStartOffset
				&& fieldEndOffset == location.fieldEndOffset && fieldStartLine == location.fieldStartLine
				&& fieldEndLine == location.fieldEndLine && Objects.equals(affectedField, location.affectedField);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), issueId, fieldStartOffset, fieldEndOffset, fieldStartLine,
				fieldEndLine, affectedField);
	}

	/**
	 * A position (offset or line) given both in the raw issue text and within the affected field.
	 *
	 * @param raw
	 *            the position in the raw issue text
	 * @param fieldSpecific
	 *            the position within the affected field
	 */
	public record RawAndFieldSpecific(int raw, int fieldSpecific) implements Serializable {
	}
}
