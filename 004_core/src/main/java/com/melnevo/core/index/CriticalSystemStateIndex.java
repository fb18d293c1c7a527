package com.melnevo.core.index;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.test.IndexValueClass;

/** This index stores information about critical system states such as out-of-memory issues. */
@Index(name = "critical-system-state", options = { EStorageOption.COMPRESSED })
public class CriticalSystemStateIndex implements IGlobalIndex {

	/** The static key under which the status is stored in the index. */
	private static final String KEY = "status";

	// Holds at most one value, under KEY; an absent value means no critical state is recorded.
	private final ValueIndex<CriticalSystemStatus> delegate;

	/** Constructor. */
	public CriticalSystemStateIndex(IStore store) {
		// Values are stored via Java serialization, so CriticalSystemStatus and its enum must stay
		// serializable.
		delegate = ValueIndex.forSerializable(store);
	}

	/** Sets the current critical system state. */
	public void setStatus(CriticalSystemStatus status) throws StorageException {
		// Overwrites any previously stored state; only one state is kept at a time.
		delegate.setValue(KEY, status);
	}

	/** Clears the current critical system state. */
	public void clearStatus() throws StorageException {
		delegate.removeValue(KEY);
	}

	/** Returns information about any critical system state that this instance might be in. */
	@Nullable
	public CriticalSystemStatus getStatus() throws StorageException {
		// Returns null when nothing has been set or after clearStatus.
		return delegate.getValue(KEY);
	}

	/** Defines types of the current system state. */
	@IndexValueClass
	public enum ECriticalSystemStatusType {
		/** The system is in an out-of-memory state, meaning that it has run out of memory. */
		OUT_OF_MEMORY(
				"Out of Memory. Please refer to the <a href=\"https://docs.example/troubleshooting/#memory-related-problems\">memory troubleshooting</a> section in the documentation.");

		/** A human-readable message describing the critical system state. */
		private final String message;

		/**
		 * The message contains HTML markup and is meant to be rendered as such.
		 */
		ECriticalSystemStatusType(String message) {
			this.message = message;
		}

		/** Returns a human-readable message describing this critical state type. */
		public String getMessage() {
			return message;
		}
	}

	/** Represents a critical system state for an instance. */
	@IndexValueClass
	public static class CriticalSystemStatus implements Serializable {

		/**
		 * Stored instances are deserialized with this version; changing the field layout without
		 * it breaks reading existing index values.
		 */
		private static final long serialVersionUID = 1L;

		private final ECriticalSystemStatusType statusType;

		/** Use the static factory methods to create instances of this class. */
		private CriticalSystemStatus(ECriticalSystemStatusType statusType) {
			// Private so instances come only from the factory methods, one per status type.
			this.statusType = statusType;
		}

		/** Returns the type of the critical system state. */
		public ECriticalSystemStatusType getStatusType() {
			return statusType;
		}

		/** Creates a new critical system state with the type {@link ECriticalSystemStatusType#OUT_OF_MEMORY}. */
		public static CriticalSystemStatus createOutOfMemoryStatus() {
			return new CriticalSystemStatus(ECriticalSystemStatusType.OUT_OF_MEMORY);
		}
	}
}
