package com.melnevo.index.merge_request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.requirements_tracing.merge_request.ImpactedSpecItemsDelta;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.tracking.FindingChurnList;

import java.io.Serializable;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Index containing information about a merge requests delta (findings, impacted spec items, test gaps). Keys are
 * the lower-cased merge request identifiers and the values are {@link MergeRequestDelta}.
 */
@Index(name = MergeRequestDeltaIndex.NAME, valueClasses = MergeRequestDeltaIndex.MergeRequestDelta.class, options = {
		EStorageOption.NO_ROLLBACK
})
public class MergeRequestDeltaIndex extends IndexBase implements IProjectIndex {
	// Index name used in the @Index annotation; changing it changes where the values are stored.
	public static final String NAME = "merge-request-delta";

	/** Values of this index, contains information about the MR delta. */
	@SuppressWarnings("HiddenField")
	@IndexValueClass
	public static class MergeRequestDelta implements Serializable {

		/**
		 * Values are stored through Java serialization, so changing the field layout without
		 * bumping this breaks reading stored entries.
		 */
		private static final long serialVersionUID = 1L;

		/** The merge base info of the merge request. */
		@JsonProperty("mergeBase")
		public final @Nullable MergeBaseInfo mergeBase;

		/** The finding churn list, contains the added and removed findings. */
		@JsonProperty("findingChurnList")
		public final FindingChurnList findingChurnList;

		/** Contains the impacted spec items delta between source and target. */
		@JsonProperty("impactedSpecItemsDelta")
		public final ImpactedSpecItemsDelta impactedSpecItemsDelta;

		/** Count of test gap states of changed methods. May be {@code null}. */
		@JsonProperty("testGapStates")
		public final @Nullable CounterSet<ETestGapState> testGapStates;

		/** Full constructor. */
		@JsonCreator
		public MergeRequestDelta(@JsonProperty("mergeBase") @Nullable MergeBaseInfo mergeBase,
								 @JsonProperty("findingChurnList") FindingChurnList findingChurnList,
								 @JsonProperty("impactedSpecItemsDelta") ImpactedSpecItemsDelta impactedSpecItemsDelta,
								 @JsonProperty("testGapStates") @Nullable
								 CounterSet<ETestGapState> testGapStates) {
			// Fields are assigned as given; mergeBase and testGapStates may be null, the other two
			// are not checked.
			this.findingChurnList = findingChurnList;
			this.mergeBase = mergeBase;
			this.impactedSpecItemsDelta = impactedSpecItemsDelta;
			this.testGapStates = testGapStates;
		}
	}

	public MergeRequestDeltaIndex(IStore store) {
		super(store);
	}

	/** Returns the merge request delta for the given {@link MergeRequestIdentifier}, if any. */
	public Optional<MergeRequestDelta> getDelta(MergeRequestIdentifier mergeRequestIdentifier) throws StorageException {
		// A missing key yields null from the store, which becomes an empty Optional rather than an
		// exception.
		byte[] value = store.getWithString(createMergeRequestIdentifierKey(mergeRequestIdentifier));
		return Optional.ofNullable(StorageUtils.deserialize(value));
	}

	/** Updates the merge request delta for the given {@link MergeRequestIdentifier}. */
	public void updateDelta(MergeRequestIdentifier mergeRequestIdentifier, @Nullable MergeBaseInfo mergeBase,
							FindingChurnList findingChurnList, ImpactedSpecItemsDelta impactedSpecItemsDelta,
							@Nullable CounterSet<ETestGapState> testGapStates) throws StorageException {

		// Overwrites any existing delta for this merge request; there is no merge with the
		// previous value.
		store.putWithString(createMergeRequestIdentifierKey(mergeRequestIdentifier), StorageUtils
				.serialize(new MergeRequestDelta(mergeBase, findingChurnList, impactedSpecItemsDelta, testGapStates)));

	}

	/** The key of the index is the lower-cased {@link MergeRequestIdentifier#toString()}. */
	private static String createMergeRequestIdentifierKey(MergeRequestIdentifier mergeRequestIdentifier) {
		// Lower-casing makes lookups case-insensitive, so identifiers differing only in case share
		// one entry and overwrite each other.
		return mergeRequestIdentifier.toString().toLowerCase();
	}
}
