/*
 * Writes tracked findings to a `DataOutput` as a flat binary record and reads them back from a
 * `DataInput`. Each serialize method has a matching read method, and the reader must consume
 * fields in exactly the order the writer emits them. A tracked finding wraps an index finding,
 * which wraps a detached finding, so the layers are written outermost-last and read
 * innermost-first. Each location is written as a one-byte type tag followed by the fields of its
 * concrete class. The statement path and guideline mapping come last and are only read while the
 * input still reports available bytes.
 */
package com.melnevo.index.tracking.index;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.ManualTestCaseTextRegionLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.MelnevoIssueFieldLocation;
import org.solmerio.engine.commons.findings.location.MelnevoIssueLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utilities for (de) serializing findings
 */
public class FindingSerializationUtils {

	/** Serializes a list of tracked findings to the given {@code out}. */
	public static void serializeFindingsList(List<TrackedFinding> findings, DataOutput out) throws IOException {
		// The count is a 32-bit int and `deserializeFindingsList` loops exactly that many times,
		// so the list size on both sides must agree.
		out.writeInt(findings.size());
		for (TrackedFinding finding : findings) {
			serializeTrackedFinding(finding, out);
		}
	}

	/** Deserializes a list of tracked findings from the given {@code in}. */
	public static List<TrackedFinding> deserializeFindingsList(DataInput in) throws IOException {
		// A zero or negative count makes the loop run no times and yields an empty list.
		int count = in.readInt();
		ArrayList<TrackedFinding> list = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			list.add(deserializeTrackedFinding(in));
		}
		return list;
	}

	/** Serializes a tracked finding to the given {@code out}. */
	public static void serializeTrackedFinding(TrackedFinding finding, DataOutput out) throws IOException {
		// Field order is index finding, id, birth commit, partition, death commit;
		// `deserializeTrackedFinding` reads in this same order.
		serializeIndexFinding(finding, out);
		out.writeUTF(finding.getId());
		writeCommit(out, finding.getBirthCommit());
		out.writeUTF(finding.getFindingIndexPartition());
		writeCommit(out, finding.getDeathCommit());
	}

	/**
	 * A presence flag comes first, so a null commit costs a single false byte and `readCommit`
	 * returns null for it.
	 */
	private static void writeCommit(DataOutput out, CommitDescriptor commit) throws IOException {
		out.writeBoolean(commit != null);
		if (commit != null) {
			out.writeUTF(commit.getBranchName());
			out.writeLong(commit.getTimestamp());
		}
	}

	/** Deserializes a tracked finding from {@code in}. */
	public static TrackedFinding deserializeTrackedFinding(DataInput in) throws IOException {
		// Java evaluates constructor arguments left to right, which makes these reads happen in
		// the written order. The code scope is not part of the record, so every read finding gets
		// `CodeScopeName.DEFAULT`.
		return new TrackedFinding(deserializeIndexFinding(in), in.readUTF(), readCommit(in), in.readUTF(),
				readCommit(in), CodeScopeName.DEFAULT);
	}

	private static CommitDescriptor readCommit(DataInput in) throws IOException {
		// The flag written by `writeCommit` decides whether branch name and timestamp follow.
		boolean commitPresent = in.readBoolean();
		if (!commitPresent) {
			return null;
		}
		String branchName = in.readUTF();
		long timestamp = in.readLong();
		return new CommitDescriptor(branchName, timestamp);
	}

	private static void serializeIndexFinding(IndexFinding finding, DataOutput out) throws IOException {
		serializeDetachedFinding(finding, out);

		// The timestamp and type id follow all detached-finding fields, and
		// `deserializeIndexFinding` reads them in that position.
		out.writeLong(finding.getAnalysisTimestamp());
		out.writeUTF(finding.getTypeId());
	}

	private static IndexFinding deserializeIndexFinding(DataInput in) throws IOException {
		// Argument evaluation order again matches the write order: detached finding, then
		// timestamp, then type id.
		return new IndexFinding(deserializeDetachedFinding(in), in.readLong(), in.readUTF());
	}

	private static void serializeDetachedFinding(DetachedFinding finding, DataOutput out) throws IOException {
		// `writeUTF` prefixes a two-byte length, so each string must encode to at most 65535 bytes
		// or the write throws `UTFDataFormatException`.
		out.writeUTF(finding.getGroupName());
		out.writeUTF(finding.getCategoryName());
		out.writeUTF(finding.getMessage());

		serializeLocation(finding.getLocation(), out);

		// The ordinal is shifted by one so that byte 0 can stand for a null assessment. For
		// example, ordinal 2 is written as 3 and read back as `values()[3 - 1]`. Reordering the
		// enum constants would change the meaning of stored bytes.
		ETrafficLightColor assessment = finding.getAssessment();
		if (assessment == null) {
			out.writeByte(0);
		} else {
			out.writeByte(assessment.ordinal() + 1);
		}

		// Sibling locations are written in full, each with its own uniform path, unlike secondary
		// locations.
		out.writeInt(finding.getSiblingLocations().size());
		for (ElementLocation siblingLocation : finding.getSiblingLocations()) {
			serializeLocation(siblingLocation, out);
		}

		serializeSecondaryLocations(finding, out);

		// The property count is written as a short and read back with the signed `readShort`, so
		// it must stay at or below 32767 to round-trip.
		out.writeShort(finding.getProperties().size());
		for (Map.Entry<String, Object> entry : finding.getProperties().entrySet()) {
			out.writeUTF(entry.getKey());
			// Values use the compact object encoding, which `deserializeDetachedFinding` decodes
			// with `readCompactObject` right after the key.
			StorageUtils.writeCompactObject(entry.getValue(), out);
		}

		// The statement path and guideline mapping are the trailing sections; the reader expects
		// the path before the mapping.
		serializeStatementPath(finding, out);

		serializeGuidelineMapping(finding, out);
	}

	/**
	 * Serialize guideline mapping
	 */
	private static void serializeGuidelineMapping(DetachedFinding finding, DataOutput out) throws IOException {
		// A null mapping and an empty mapping both produce a count of 0, and
		// `readGuidelineMapping` then leaves the mapping unset.
		SetMap<String, String> guidelineMapping = finding.getGuidelineMapping();
		if (guidelineMapping != null) {
			// Both the guideline count and each rule count are shorts, matched by the `readShort`
			// calls in `readGuidelineMapping`.
			out.writeShort(guidelineMapping.size());
			for (String guideline : guidelineMapping.getKeys()) {
				out.writeUTF(guideline);
				Set<String> rules = guidelineMapping.getCollection(guideline);
				out.writeShort(rules.size());
				for (String rule : rules) {
					out.writeUTF(rule);
				}
			}
		} else {
			out.writeShort(0);
		}
	}

	private static void serializeStatementPath(DetachedFinding finding, DataOutput out) throws IOException {
		// A null path is written as length 0, and `readStatementPath` then never calls
		// `setStatementPath`, so it stays unset.
		if (finding.getStatementPath() != null) {
			out.writeShort(finding.getStatementPath().size());
			for (int i = 0; i < finding.getStatementPath().size(); ++i) {
				// The position is stored before each element, but `readStatementPath` reads and
				// discards it; element order alone rebuilds the list.
				out.writeInt(i);
				StorageUtils.writeCompactObject(finding.getStatementPath().get(i), out);
			}
		} else {
			out.writeShort(0);
		}
	}

	private static void serializeSecondaryLocations(DetachedFinding finding, DataOutput out) throws IOException {
		out.writeInt(finding.getSecondaryLocations().size());
		for (ElementLocation secondaryLocation : finding.getSecondaryLocations()) {
			// `equals` is called on the primary location's path, so the primary location and its
			// uniform path must be non-null whenever secondary locations exist.
			// `readSecondaryLocations` restores the path from the primary location.
			if (finding.getLocation().getUniformPath().equals(secondaryLocation.getUniformPath())) {
				// Reset uniform path to save space when location have the same uniform path
				secondaryLocation = cloneLocationWithUniformPath(secondaryLocation, "");
			}
			serializeLocation(secondaryLocation, out);
		}
	}

	/** Returns a new location which is a clone of the old location but with with a different uniform path. */
	private static ElementLocation cloneLocationWithUniformPath(ElementLocation location, String uniformPath) {
		// The type checks are nested from general to specific, so the most specific known class is
		// rebuilt. A `ManualTestCaseTextRegionLocation` is only reached when it also passes the
		// two outer checks.
		if (location instanceof TextRegionLocation) {
			TextRegionLocation textRegionLocation = (TextRegionLocation) location;
			if (textRegionLocation instanceof MelnevoIssueFieldLocation) {
				MelnevoIssueFieldLocation melnevoIssueFieldLocation = (MelnevoIssueFieldLocation) textRegionLocation;
				if (textRegionLocation instanceof ManualTestCaseTextRegionLocation) {
					ManualTestCaseTextRegionLocation manualTestCaseTextRegionLocation = (ManualTestCaseTextRegionLocation) textRegionLocation;
					return new ManualTestCaseTextRegionLocation(uniformPath,
							manualTestCaseTextRegionLocation.getIssueId(),
							manualTestCaseTextRegionLocation.getStartOffset(),
							manualTestCaseTextRegionLocation.getEndOffset(),
							manualTestCaseTextRegionLocation.getStartLine(),
							manualTestCaseTextRegionLocation.getEndLine(),
							manualTestCaseTextRegionLocation.getStartStepIndex(),
							manualTestCaseTextRegionLocation.startsInStepAction(),
							manualTestCaseTextRegionLocation.getEndStepIndex(),
							manualTestCaseTextRegionLocation.endsInStepAction(),
							manualTestCaseTextRegionLocation.getAffectedField(),
							manualTestCaseTextRegionLocation.getGapLocations());
				}
				return new MelnevoIssueFieldLocation(uniformPath, melnevoIssueFieldLocation.getIssueId(),
						melnevoIssueFieldLocation.getStartOffset(), melnevoIssueFieldLocation.getEndOffset(),
						melnevoIssueFieldLocation.getStartLine(), melnevoIssueFieldLocation.getEndLine(),
						melnevoIssueFieldLocation.getAffectedField());
			}
			// A plain text region is rebuilt from its raw offsets and lines, the same values
			// `serializeLocation` writes for it.
			return new TextRegionLocation(uniformPath, textRegionLocation.getRawStartOffset(),
					textRegionLocation.getRawEndOffset(), textRegionLocation.getRawStartLine(),
					textRegionLocation.getRawEndLine());
		}
		// The `QualifiedNameLocation` constructor takes the qualified name first and the uniform
		// path second.
		if (location instanceof QualifiedNameLocation) {
			QualifiedNameLocation qualifiedNameLocation = (QualifiedNameLocation) location;
			return new QualifiedNameLocation(qualifiedNameLocation.getQualifiedName(), uniformPath);
		}
		if (location instanceof MelnevoIssueLocation) {
			MelnevoIssueLocation melnevoIssueLocation = (MelnevoIssueLocation) location;
			return new MelnevoIssueLocation(uniformPath, melnevoIssueLocation.getIssueId());
		}
		// Any other subclass falls back to a plain `ElementLocation` carrying only the new path.
		return new ElementLocation(uniformPath);
	}

	private static DetachedFinding deserializeDetachedFinding(DataInput in) throws IOException {
		// Everything from here to the end mirrors `serializeDetachedFinding` step by step.
		String groupName = in.readUTF();
		String categoryName = in.readUTF();
		String message = in.readUTF();

		ElementLocation location = deserializeLocation(in);

		ETrafficLightColor assessment = null;
		// Byte 0 means no assessment; any other value is the ordinal plus one.
		byte assessmentIndex = in.readByte();
		if (assessmentIndex != 0) {
			assessment = ETrafficLightColor.values()[assessmentIndex - 1];
		}

		// The constructor takes only the core fields; siblings, secondary locations, properties,
		// path and mapping are added to the instance afterwards.
		DetachedFinding finding = new DetachedFinding(groupName, categoryName, message, location, assessment);

		int siblingCount = in.readInt();
		for (int i = 0; i < siblingCount; ++i) {
			finding.addSiblingLocation(deserializeLocation(in));
		}

		// The primary location is passed in so that secondary locations stored with an empty path
		// can get its path back.
		readSecondaryLocations(in, location, finding);

		// `readShort` is signed, matching the short written for the property count.
		int propertyCount = in.readShort();
		for (int i = 0; i < propertyCount; ++i) {
			finding.setProperty(in.readUTF(), StorageUtils.readCompactObject(in));
		}

		readStatementPath(in, finding);

		readGuidelineMapping(in, finding);

		return finding;
	}

	private static void readGuidelineMapping(DataInput in, DetachedFinding finding) throws IOException {
		// When the input is exhausted at this point, the mapping is left unset instead of the read
		// failing with an `EOFException`.
		if (available(in) > 0) {
			int guidelineCount = in.readShort();
			// A zero count returns early, so `setGuidelineMapping` is only called for a non-empty
			// mapping.
			if (guidelineCount == 0) {
				return;
			}
			SetMap<String, String> guidelineMapping = new SetMap<>();
			for (int i = 0; i < guidelineCount; ++i) {
				String guideline = in.readUTF();
				int ruleCount = in.readShort();
				for (int j = 0; j < ruleCount; ++j) {
					guidelineMapping.add(guideline, in.readUTF());
				}
			}
			finding.setGuidelineMapping(guidelineMapping);
		}
	}

	/** Returns the number of bytes that can still be read from the given input without blocking. */
	private static int available(DataInput in) throws IOException {
		// `DataInputStream` is an `InputStream`, so the blob serializer in
		// `TrackedFindingsByIdIndex` takes the first case; over a `ByteArrayInputStream` this
		// reports the bytes not yet consumed.
		return switch (in) {
			case InputStream stream -> stream.available();
			case ObjectInput objectInput -> objectInput.available();
			// Any other `DataInput`, for example a `RandomAccessFile`, fails here, and with it the
			// whole finding read.
			default -> throw new IOException("Cannot tell the bytes left in " + in.getClass().getName());
		};
	}

	private static void readStatementPath(DataInput in, DetachedFinding finding) throws IOException {
		if (available(in) > 0) {
			// A length of 0 leaves the statement path unset, matching a null path on the write
			// side.
			int statementPathLength = in.readShort();
			if (statementPathLength > 0) {
				// The list is only created for a positive length, and that guarantees
				// `getStatementPath()` returns this list inside the loop below.
				finding.setStatementPath(new ArrayList<>(statementPathLength));
			}
			for (int i = 0; i < statementPathLength; ++i) {
				@SuppressWarnings("unused")
				int index = in.readInt();
				// The cast throws `ClassCastException` if the stored object is not a
				// `StatementPathElement`.
				finding.getStatementPath().add((StatementPathElement) StorageUtils.readCompactObject(in));
			}
		}
	}

	private static void readSecondaryLocations(DataInput in, ElementLocation location,
			DetachedFinding finding) throws IOException {
		int secondaryLocationCount = in.readInt();
		for (int i = 0; i < secondaryLocationCount; ++i) {
			ElementLocation secondaryLocation = deserializeLocation(in);
			// An empty path marks a location that shared the primary location's path when written,
			// so it is rebuilt with that path.
			if (StringUtils.isEmpty(secondaryLocation.getUniformPath())) {
				secondaryLocation = cloneLocationWithUniformPath(secondaryLocation, location.getUniformPath());
			}
			finding.addSecondaryLocation(secondaryLocation);
		}
	}

	private static void serializeLocation(ElementLocation location, DataOutput out) throws IOException {
		// The tag comes from the exact runtime class, so any subclass missing from
		// `getLocationType` makes the write throw an `IOException`.
		out.writeByte(getLocationType(location.getClass()));
		out.writeUTF(location.getUniformPath());
		// Fields are written from the general class to the specific one: raw region values, then
		// issue field data, then manual test case data. `parseMelnevoIssueFieldLocation` and
		// `parseManualTestCaseTextRegionLocation` read them in the same order.
		if (location instanceof TextRegionLocation) {
			TextRegionLocation textRegionLocation = (TextRegionLocation) location;
			out.writeInt(textRegionLocation.getRawStartOffset());
			out.writeInt(textRegionLocation.getRawEndOffset());
			out.writeInt(textRegionLocation.getRawStartLine());
			out.writeInt(textRegionLocation.getRawEndLine());
			if (location instanceof MelnevoIssueFieldLocation) {
				MelnevoIssueFieldLocation melnevoIssueFieldLocation = (MelnevoIssueFieldLocation) location;
				out.writeUTF(melnevoIssueFieldLocation.getIssueId());
				out.writeInt(melnevoIssueFieldLocation.getFieldStartOffset());
				out.writeInt(melnevoIssueFieldLocation.getFieldEndOffset());
				out.writeInt(melnevoIssueFieldLocation.getFieldStartLine());
				out.writeInt(melnevoIssueFieldLocation.getFieldEndLine());
				out.writeUTF(melnevoIssueFieldLocation.getAffectedField());
				if (location instanceof ManualTestCaseTextRegionLocation) {
					ManualTestCaseTextRegionLocation manualTestCaseTextRegionLocation = (ManualTestCaseTextRegionLocation) location;
					out.writeInt(manualTestCaseTextRegionLocation.getStartStepIndex());
					out.writeBoolean(manualTestCaseTextRegionLocation.startsInStepAction());
					out.writeInt(manualTestCaseTextRegionLocation.getEndStepIndex());
					out.writeBoolean(manualTestCaseTextRegionLocation.endsInStepAction());
					serializeGapLocations(manualTestCaseTextRegionLocation.getGapLocations(), out);
				}
			}

		} else if (location instanceof QualifiedNameLocation) {
			// The path is written before the qualified name, and `deserializeLocation` reads the
			// path first for every tag.
			out.writeUTF(((QualifiedNameLocation) location).getQualifiedName());
		} else if (location instanceof MelnevoIssueLocation) {
			MelnevoIssueLocation issueLocation = (MelnevoIssueLocation) location;
			out.writeUTF(issueLocation.getIssueId());
		}
	}

	private static byte getLocationType(Class<? extends ElementLocation> locationClass) throws IOException {
		// Exact class equality, not `instanceof`, picks the tag, so a subclass never gets a
		// parent's tag. These numbers are stored in the data and must keep matching the cases in
		// `deserializeLocation`.
		if (ElementLocation.class.equals(locationClass)) {
			return 1;
		} else if (TextRegionLocation.class.equals(locationClass)) {
			return 2;
		} else if (QualifiedNameLocation.class.equals(locationClass)) {
			return 3;
		} else if (ManualTestCaseTextRegionLocation.class.equals(locationClass)) {
			return 4;
		} else if (MelnevoIssueFieldLocation.class.equals(locationClass)) {
			return 5;
		} else if (MelnevoIssueLocation.class.equals(locationClass)) {
			return 6;

		} else {
			throw new IOException("Unsupported location type: " + locationClass.getName());
		}
	}

	private static ElementLocation deserializeLocation(DataInput in) throws IOException {
		// The tag and uniform path are read for every type before the switch, matching the first
		// two writes in `serializeLocation`.
		byte type = in.readByte();
		String uniformPath = in.readUTF();
		ElementLocation location;
		switch (type) {
		case 1:
			location = new ElementLocation(uniformPath);
			break;
		case 2:

			// The four ints are start offset, end offset, start line and end line, read in written
			// order through left-to-right argument evaluation.
			location = new TextRegionLocation(uniformPath, in.readInt(), in.readInt(), in.readInt(), in.readInt());
			break;
		case 3:
			location = new QualifiedNameLocation(in.readUTF(), uniformPath);
			break;
		case 4:
			location = parseManualTestCaseTextRegionLocation(in, uniformPath);
			break;
		case 5:
			location = parseMelnevoIssueFieldLocation(in, uniformPath);
			break;
		case 6:
			location = parseMelnevoIssueLocation(in, uniformPath);
			break;
		default:
			// An unknown tag aborts the read; the index serializer wraps this `IOException` in a
			// `StorageException`.
			throw new IOException("Unknown/invalid location type: " + type);
		}
		return location;
	}

	/**
	 * parse {@link MelnevoIssueLocation}
	 */
	private static MelnevoIssueLocation parseMelnevoIssueLocation(DataInput in, String uniformPath)
			throws IOException {
		String issueId = in.readUTF();
		return new MelnevoIssueLocation(uniformPath, issueId);
	}

	/**
	 * parse {@link ManualTestCaseTextRegionLocation}
	 */
	private static ManualTestCaseTextRegionLocation parseManualTestCaseTextRegionLocation(DataInput in,
			String uniformPath) throws IOException {
		// The manual test case fields follow the shared issue field data, so that part is parsed
		// first and passed to the constructor.
		MelnevoIssueFieldLocation fieldLocation = parseMelnevoIssueFieldLocation(in, uniformPath);
		return new ManualTestCaseTextRegionLocation(fieldLocation, in.readInt(), in.readBoolean(), in.readInt(),
				in.readBoolean(), deserializeGapLocations(in));
	}

	/**
	 * parse {@link MelnevoIssueFieldLocation}
	 */
	private static MelnevoIssueFieldLocation parseMelnevoIssueFieldLocation(DataInput in, String uniformPath)
			throws IOException {
		// Raw values come first, then the issue id and the field-relative values. Each raw value
		// is paired with its field value, for example raw start offset 10 and field start offset 3
		// become `RawAndFieldSpecific(10, 3)`.
		int rawStartOffset = in.readInt();
		int rawEndOffset = in.readInt();
		int rawStartLine = in.readInt();
		int rawEndLine = in.readInt();
		String issueId = in.readUTF();
		int fieldStartOffset = in.readInt();
		int fieldEndOffset = in.readInt();
		int fieldStartLine = in.readInt();
		int fieldEndLine = in.readInt();
		// The affected field is the last string written for this class, so its `readUTF` is the
		// final constructor argument.
		return new MelnevoIssueFieldLocation(uniformPath, issueId,
				new MelnevoIssueFieldLocation.RawAndFieldSpecific(rawStartOffset, fieldStartOffset),
				new MelnevoIssueFieldLocation.RawAndFieldSpecific(rawEndOffset, fieldEndOffset),
				new MelnevoIssueFieldLocation.RawAndFieldSpecific(rawStartLine, fieldStartLine),
				new MelnevoIssueFieldLocation.RawAndFieldSpecific(rawEndLine, fieldEndLine), in.readUTF());
	}

	/**
	 * serialize gap-locations
	 */
	private static void serializeGapLocations(List<ManualTestCaseTextRegionLocation.GapLocation> gaps,
			DataOutput out) throws IOException {
		// The gap count is a short and the list must be non-null here. A count of 0 is read back
		// as null by `deserializeGapLocations`, not as an empty list.
		out.writeShort(gaps.size());
		for (ManualTestCaseTextRegionLocation.GapLocation gap : gaps) {
			// Each gap takes six values in a fixed order: start cell index and action flag, end
			// cell index and action flag, then start and end offsets.
			out.writeInt(gap.startCell.index);
			out.writeBoolean(gap.startCell.isAction);
			out.writeInt(gap.endCell.index);
			out.writeBoolean(gap.endCell.isAction);
			out.writeInt(gap.startOffset);
			out.writeInt(gap.endOffset);
		}
	}

	/**
	 * parse gap-locations
	 */
	private static List<ManualTestCaseTextRegionLocation.GapLocation> deserializeGapLocations(DataInput in)
			throws IOException {
		int gapCount = in.readShort();
		// Zero gaps yield null rather than an empty list.
		if (gapCount == 0) {
			return null;
		}
		ArrayList<ManualTestCaseTextRegionLocation.GapLocation> gaps = new ArrayList<>(gapCount);
		for (int i = 0; i < gapCount; ++i) {
			ManualTestCaseTextRegionLocation.TestStepCellIdentifier startCell = new ManualTestCaseTextRegionLocation.TestStepCellIdentifier(in.readInt(), in.readBoolean());
			ManualTestCaseTextRegionLocation.TestStepCellIdentifier endCell = new ManualTestCaseTextRegionLocation.TestStepCellIdentifier(in.readInt(), in.readBoolean());
			// The two `readInt` calls supply the start offset and then the end offset, matching
			// the last two writes per gap.
			gaps.add(new ManualTestCaseTextRegionLocation.GapLocation(startCell, endCell, in.readInt(), in.readInt()));
		}
		return gaps;
	}
}
