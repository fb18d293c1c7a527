/*
 * Holds, for one commit, nine lists of tracked findings from a merge request: added, in changed
 * code, removed, tolerated, false positive, pending, and excluded variants of the first three.
 * Instances come from the constructor or from two factories: one takes a finding delta with
 * exclusions, and the other takes a plain churn list and leaves the last six categories empty.
 * Each list is copied on construction and read back through a getter. Java serialization goes
 * through the nested Ser proxy, which writes the commit and the nine lists in a fixed order and
 * rebuilds the object through the constructor.
 */
package com.melnevo.index.merge_request;

import com.melnevo.core.index.CommitAssociatedObjectBase;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingSerializationUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * The findings of a merge request for a commit, grouped by category.
 */
@IndexValueClass
@NullMarked
public class MergeRequestFindingChurnList extends CommitAssociatedObjectBase {
	private static final long serialVersionUID = 1L;

	/** See {@link #getAddedFindings()}. */
	private final List<TrackedFinding> addedFindings;

	/** See {@link #getFindingsInChangedCode()}. */
	private final List<TrackedFinding> findingsInChangedCode;

	/** See {@link #getRemovedFindings()}. */
	private final List<TrackedFinding> removedFindings;

	/** See {@link #getToleratedFindings()}. */
	private final List<TrackedFinding> toleratedFindings;

	/** See {@link #getFalsePositiveFindings()}. */
	private final List<TrackedFinding> falsePositiveFindings;

	/** See {@link #getPendingFindings()}. */
	private final List<TrackedFinding> pendingFindings;

	/**
	 * Excluded counterparts of the added, changed-code and removed lists; only
	 * fromFindingDeltaWithExclusions fills them, and they stay empty when built from a
	 * FindingChurnList.
	 */
	private final List<TrackedFinding> excludedAddedFindings;
	private final List<TrackedFinding> excludedFindingsInChangedCode;
	private final List<TrackedFinding> excludedRemovedFindings;

	/**
	 * Each argument is copied into a new ArrayList, so later changes to the caller's list do not
	 * reach this object; the findings themselves are shared. A null list throws
	 * NullPointerException from the ArrayList copy constructor.
	 */
	public MergeRequestFindingChurnList(CommitDescriptor commit, List<TrackedFinding> addedFindings,
			List<TrackedFinding> findingsInChangedCode, List<TrackedFinding> removedFindings,
			List<TrackedFinding> toleratedFindings, List<TrackedFinding> falsePositiveFindings,
			List<TrackedFinding> pendingFindings, List<TrackedFinding> excludedAddedFindings,
			List<TrackedFinding> excludedFindingsInChangedCode, List<TrackedFinding> excludedRemovedFindings) {
		super(commit);

		this.addedFindings = new ArrayList<>(addedFindings);
		this.findingsInChangedCode = new ArrayList<>(findingsInChangedCode);
		this.removedFindings = new ArrayList<>(removedFindings);
		this.toleratedFindings = new ArrayList<>(toleratedFindings);
		this.falsePositiveFindings = new ArrayList<>(falsePositiveFindings);
		this.pendingFindings = new ArrayList<>(pendingFindings);
		this.excludedAddedFindings = new ArrayList<>(excludedAddedFindings);
		this.excludedFindingsInChangedCode = new ArrayList<>(excludedFindingsInChangedCode);
		this.excludedRemovedFindings = new ArrayList<>(excludedRemovedFindings);
	}

	public static MergeRequestFindingChurnList fromFindingDeltaWithExclusions(
			FindingDeltaWithExclusions findingDelta, CommitDescriptor commit) {
		// The delta's relevant added, changed-code and removed findings fill the main three
		// categories, and its excluded ones fill the three excluded fields. All nine parameters
		// share one type, so a swapped argument would still compile.
		return new MergeRequestFindingChurnList(commit, findingDelta.getRelevantAddedFindings(),
				findingDelta.getRelevantFindingsInChangedCode(), findingDelta.getRelevantRemovedFindings(),
				findingDelta.getToleratedFindings(), findingDelta.getFalsePositiveFindings(),
				findingDelta.getPendingFindings(), findingDelta.getExcludedAddedFindings(),
				findingDelta.getExcludedFindingsInChangedCode(), findingDelta.getExcludedRemovedFindings());
	}

	public static MergeRequestFindingChurnList fromFindingChurnList(FindingChurnList findingChurnList) {
		// Only the added, changed-code and removed categories carry data here, so the other six
		// getters return empty lists for such instances.
		return new MergeRequestFindingChurnList(findingChurnList.getCommit(), findingChurnList.getAddedFindings(),
				findingChurnList.getFindingsInChangedCode(), findingChurnList.getRemovedFindings(),
				Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(),
				Collections.emptyList(), Collections.emptyList());
	}

	/**
	 * Every getter passes its list through CollectionUtils.asUnmodifiable instead of returning the
	 * field itself.
	 */
	public UnmodifiableList<TrackedFinding> getAddedFindings() {
		return CollectionUtils.asUnmodifiable(addedFindings);
	}

	public UnmodifiableList<TrackedFinding> getFindingsInChangedCode() {
		return CollectionUtils.asUnmodifiable(findingsInChangedCode);
	}

	public UnmodifiableList<TrackedFinding> getRemovedFindings() {
		return CollectionUtils.asUnmodifiable(removedFindings);
	}

	public UnmodifiableList<TrackedFinding> getToleratedFindings() {
		return CollectionUtils.asUnmodifiable(toleratedFindings);
	}

	public UnmodifiableList<TrackedFinding> getFalsePositiveFindings() {
		return CollectionUtils.asUnmodifiable(falsePositiveFindings);
	}

	public UnmodifiableList<TrackedFinding> getPendingFindings() {
		return CollectionUtils.asUnmodifiable(pendingFindings);
	}

	public UnmodifiableList<TrackedFinding> getExcludedAddedFindings() {
		return CollectionUtils.asUnmodifiable(excludedAddedFindings);
	}

	public UnmodifiableList<TrackedFinding> getExcludedFindingsInChangedCode() {
		return CollectionUtils.asUnmodifiable(excludedFindingsInChangedCode);
	}

	public UnmodifiableList<TrackedFinding> getExcludedRemovedFindings() {
		return CollectionUtils.asUnmodifiable(excludedRemovedFindings);
	}

	// --- Serialization stuff ---

	/** Custom serialization proxy. See {@link Externalizable}. */
	private Object writeReplace() {
		// Because this method exists, Java serialization writes a Ser in place of this object, and
		// Ser's readResolve turns it back into a MergeRequestFindingChurnList on reading.
		return new Ser(this);
	}

	/** Prevents direct serialization. */
	private void writeObject(ObjectOutputStream out) throws IOException {
		SerializationUtils.unsupportedWriteObject(out);
	}

	/** Prevents direct de-serialization. */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		SerializationUtils.unsupportedReadObject(in);
	}

	/** Implementation of custom serialization. Do not change without understanding versioning. */
	private void writeExternal(ObjectOutput out) throws IOException {
		// The commit goes first, then the nine lists. readExternal reads them back in exactly this
		// order with no tags, so any write added, removed or reordered here without the matching
		// read breaks every stream written before.
		out.writeObject(getCommit());
		FindingSerializationUtils.serializeFindingsList(addedFindings, out);
		FindingSerializationUtils.serializeFindingsList(findingsInChangedCode, out);
		FindingSerializationUtils.serializeFindingsList(removedFindings, out);
		FindingSerializationUtils.serializeFindingsList(toleratedFindings, out);
		FindingSerializationUtils.serializeFindingsList(falsePositiveFindings, out);
		FindingSerializationUtils.serializeFindingsList(pendingFindings, out);
		FindingSerializationUtils.serializeFindingsList(excludedAddedFindings, out);
		FindingSerializationUtils.serializeFindingsList(excludedFindingsInChangedCode, out);
		FindingSerializationUtils.serializeFindingsList(excludedRemovedFindings, out);
	}

	/** Implementation of custom deserialization. Do not change without understanding versioning. */
	private static MergeRequestFindingChurnList readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Mirrors writeExternal field for field; for example, the fourth list read is the
		// tolerated findings because toleratedFindings was the fourth list written. If the first
		// object is not a CommitDescriptor, the cast throws ClassCastException.
		CommitDescriptor commit = (CommitDescriptor) in.readObject();
		List<TrackedFinding> addedFindings = FindingSerializationUtils.deserializeFindingsList(in);
		List<TrackedFinding> findingsInChangedCode = FindingSerializationUtils.deserializeFindingsList(in);
		List<TrackedFinding> removedFindings = FindingSerializationUtils.deserializeFindingsList(in);
		List<TrackedFinding> toleratedFindings = FindingSerializationUtils.deserializeFindingsList(in);
		List<TrackedFinding> falsePositiveFindings = FindingSerializationUtils.deserializeFindingsList(in);
		List<TrackedFinding> pendingFindings = FindingSerializationUtils.deserializeFindingsList(in);
		List<TrackedFinding> excludedAddedFindings = FindingSerializationUtils.deserializeFindingsList(in);
		List<TrackedFinding> excludedFindingsInChangedCode = FindingSerializationUtils.deserializeFindingsList(in);
		List<TrackedFinding> excludedRemovedFindings = FindingSerializationUtils.deserializeFindingsList(in);

		// Because this goes through the public constructor, deserialized instances get the same
		// list copies as instances built in code.
		return new MergeRequestFindingChurnList(commit, addedFindings, findingsInChangedCode,
				removedFindings, toleratedFindings, falsePositiveFindings, pendingFindings, excludedAddedFindings,
				excludedFindingsInChangedCode, excludedRemovedFindings);
	}

	/**
	 * Serialization writes this proxy instead of the outer object. Deserialization creates the
	 * proxy with the no-arg constructor, fills it in readExternal, then swaps in its delegate in
	 * readResolve.
	 */
	private static final class Ser implements Externalizable {

		private static final long serialVersionUID = 1L;

		/** Delegate. */
		private @Nullable MergeRequestFindingChurnList delegate;

		public Ser(MergeRequestFindingChurnList delegate) {
			this.delegate = delegate;
		}

		/**
		 * Externalizable needs a public no-arg constructor, which it calls before readExternal;
		 * delegate stays null until then.
		 */
		@SuppressWarnings("unused")
		public Ser() {
			// Serialization magic.
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			// delegate is set when writeReplace builds Ser through the one-argument constructor.
			// An instance made by the no-arg constructor that never read data fails here.
			Objects.requireNonNull(delegate).writeExternal(out);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			delegate = MergeRequestFindingChurnList.readExternal(in);
		}

		private Object readResolve() {
			// Returning the delegate makes the stream yield a MergeRequestFindingChurnList rather
			// than the proxy. If readExternal never ran, this throws NullPointerException.
			return Objects.requireNonNull(delegate);
		}
	}
}
