package org.solmerio.engine.commons.findings.location;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * The location of a finding in the test steps of a manual test case (an issue). Besides the field
 * location it records the test step where the region starts and ends and whether it starts/ends in
 * the step's action (otherwise its expected result). A region may skip gaps (e.g. the parts between
 * the words of a clone), given as {@link GapLocation}s.
 */
public class ManualTestCaseTextRegionLocation extends MelnevoIssueFieldLocation {

	private static final long serialVersionUID = 1L;

	/** The index of the test step the region starts in. */
	@JsonProperty("startStepIndex")
	private final int startStepIndex;

	/** Whether the region starts in the action of its start step. */
	@JsonProperty("startsInStepAction")
	private final boolean startsInStepAction;

	/** The index of the test step the region ends in. */
	@JsonProperty("endStepIndex")
	private final int endStepIndex;

	/** Whether the region ends in the action of its end step. */
	@JsonProperty("endsInStepAction")
	private final boolean endsInStepAction;

	/** The gaps within the region. */
	@JsonProperty("gapLocations")
	private final List<GapLocation> gapLocations;

	/** Constructor; null gap locations mean no gaps. */
	public ManualTestCaseTextRegionLocation(String uniformPath, String issueId, RawAndFieldSpecific startOffset,
			RawAndFieldSpecific endOffset, RawAndFieldSpecific startLine, RawAndFieldSpecific endLine,
			int startStepIndex, boolean startsInStepAction, int endStepIndex, boolean endsInStepAction,
			String affectedField, List<GapLocation> gapLocations) {
		this(new MelnevoIssueFieldLocation(uniformPath, issueId, startOffset, endOffset, startLine, endLine,
				affectedField), startStepIndex, startsInStepAction, endStepIndex, endsInStepAction, gapLocations);
	}

	/** Constructor extending the given field location; null gap locations mean no gaps. */
	public ManualTestCaseTextRegionLocation(MelnevoIssueFieldLocation fieldLocation, int startStepIndex,
			boolean startsInStepAction, int endStepIndex, boolean endsInStepAction, List<GapLocation> gapLocations) {
		super(fieldLocation);
		this.startStepIndex = startStepIndex;
		this.startsInStepAction = startsInStepAction;
		this.endStepIndex = endStepIndex;
		this.endsInStepAction = endsInStepAction;
		this.gapLocations = Objects.requireNonNullElse(gapLocations, List.of());
	}

	/** Constructor for JSON deserialization. */
	@JsonCreator
	private ManualTestCaseTextRegionLocation(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty("rawStartOffset") int rawStartOffset, @JsonProperty("rawEndOffset") int rawEndOffset,
			@JsonProperty("rawStartLine") int rawStartLine, @JsonProperty("rawEndLine") int rawEndLine,
			@JsonProperty("issueId") String issueId, @JsonProperty("fieldStartOffset") int fieldStartOffset,
			@JsonProperty("fieldEndOffset") int fieldEndOffset, @JsonProperty("fieldStartLine") int fieldStartLine,
			@JsonProperty("fieldEndLine") int fieldEndLine, @JsonProperty("affectedField") String affectedField,
			@JsonProperty("startStepIndex") int startStepIndex,
			@JsonProperty("startsInStepAction") boolean startsInStepAction,
			@JsonProperty("endStepIndex") int endStepIndex, @JsonProperty("endsInStepAction") boolean endsInStepAction,
			@JsonProperty("gapLocations") List<GapLocation> gapLocations) {
		this(new MelnevoIssueFieldLocation(uniformPath, rawStartOffset, rawEndOffset, rawStartLine, rawEndLine,
				issueId, fieldStartOffset, fieldEndOffset, fieldStartLine, fieldEndLine, affectedField),
				startStepIndex, startsInStepAction, endStepIndex, endsInStepAction, gapLocations);
	}

	/** Returns the index of the test step the region starts in. */
	public int getStartStepIndex() {
		return startStepIndex;
	}

	/** Returns whether the region starts in the action of its start step. */
	public boolean startsInStepAction() {
		return startsInStepAction;
	}

	/** Returns the index of the test step the region ends in. */
	public int getEndStepIndex() {
		return endStepIndex;
	}

	/** Returns whether the region ends in the action of its end step. */
	public boolean endsInStepAction() {
		return endsInStepAction;
	}

	/** Returns the gaps within the region (empty if there are none). */
	public List<GapLocation> getGapLocations() {
		return gapLocations;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (!super.equals(other)) {
			return false;
		}
		ManualTestCaseTextRegionLocation location = (ManualTestCaseTextRegionLocation) other;
		return startStepIndex == location.startStepIndex && startsInStepAction == location.startsInStepAction
				&& endStepIndex == location.endStepIndex && endsInStepAction == location.endsInStepAction
				&& gapLocations.equals(location.gapLocations);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), startStepIndex, startsInStepAction, endStepIndex, endsInStepAction,
				gapLocations);
	}

	/** Identifies one cell of the test steps: the action or the expected result of a step. */
	public static class TestStepCellIdentifier implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The index of the test step. */
		@JsonProperty("index")
		public final int index;

		/** Whether the cell is the step's action (otherwise its expected result). */
		@JsonProperty("isAction")
		public final boolean isAction;

		/** Constructor. */
		@JsonCreator
		public TestStepCellIdentifier(@JsonProperty("index") int index, @JsonProperty("isAction") boolean isAction) {
			this.index = index;
			this.isAction = isAction;
		}

		/** {@inheritDoc} */
		@Override
		public boolean equals(Object other) {
			return other instanceof TestStepCellIdentifier cell && index == cell.index && isAction == cell.isAction;
		}

		/** {@inheritDoc} */
		@Override
		public int hashCode() {
			return Objects.hash(index, isAction);
		}
	}

	/**
	 * A gap within a region: it runs from a start cell to an end cell, with the offsets within the
	 * fields of these cells.
	 */
	public static class GapLocation implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The cell the gap starts in. */
		@JsonProperty("startCell")
		public final TestStepCellIdentifier startCell;

		/** The cell the gap ends in. */
		@JsonProperty("endCell")
		public final TestStepCellIdentifier endCell;

		/** The start offset within the start cell. */
		@JsonProperty("startOffset")
		public final int startOffset;

		/** The (inclusive) end offset within the end cell. */
		@JsonProperty("endOffset")
		public final int endOffset;

		/** Constructor. */
		@JsonCreator
		public GapLocation(@JsonProperty("startCell") TestStepCellIdentifier startCell,
				@JsonProperty("endCell") TestStepCellIdentifier endCell, @JsonProperty("startOffset") int startOffset,
				@JsonProperty("endOffset") int endOffset) {
			this.startCell = startCell;
			this.endCell = endCell;
			this.startOffset = startOffset;
			this.endOffset = endOffset;
		}

		/** {@inheritDoc} */
		@Override
		public boolean equals(Object other) {
			return other instanceof GapLocation gap && startCell.equals(gap.startCell) && endCell.equals(gap.endCell)
					&& startOffset == gap.startOffset && endOffset == gap.endOffset;
		}

		/** {@inheritDoc} */
		@Override
		public int hashCode() {
			return Objects.hash(startCell, endCell, startOffset, endOffset);
		}
	}
}
