package com.melnevo.index.testgap.index;

import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.TestOnly;

/**
 * This class represents fetched methods from different index implementations.
 */
public class UnassessedTestGapData {

	/** Indicates a method has never been tested. */
	public static final int UNTESTED_TIMESTAMP = -1;

	/**
	 * Methods keep insertion order and duplicates are not removed.
	 */
	private final List<UnassessedMethodData> methods = new ArrayList<>();

	/**
	 * The given list is copied into the internal one, so later changes to it do not affect this
	 * object.
	 */
	public UnassessedTestGapData(List<UnassessedMethodData> unassendMethods) {
		methods.addAll(unassendMethods);
	}

	public UnassessedTestGapData() {
	}

	public void addMethod(UnassessedMethodData methodData) {
		methods.add(methodData);
	}

	/**
	 * The live internal list is returned, so changes by callers are visible to this object.
	 */
	public List<UnassessedMethodData> getMethods() {
		return methods;
	}

	@Override
	public String toString() {
		return "UnassessedTestGapData [" + methods + "]";
	}

	/** Contains all data for a single method we might need to assess the testgap for this method. */
	public static class UnassessedMethodData {
		private final MethodLocation location;
		private final long lastChangeTimestamp;
		private final long lastTestTimestamp;
		private final long creationTimestamp;
		/** represents if method is executed by cross annotations */
		private final boolean isExecutedByCrossAnnotation;
		private final String methodName;
		/**
		 * Null unless set through the full constructor or withLastChangeInIssueId.
		 */
		private final MelnevoIssueId lastChangedInIssueId;

		public UnassessedMethodData(MethodLocation location, long creationTimestamp, long lastChangeTimestamp,
				long lastTestTimestamp, boolean isExecutedByCrossAnnotation, String methodName,
				MelnevoIssueId lastChangedInIssueId) {
			this.location = location;
			this.lastChangeTimestamp = lastChangeTimestamp;
			this.lastTestTimestamp = lastTestTimestamp;
			this.creationTimestamp = creationTimestamp;
			this.isExecutedByCrossAnnotation = isExecutedByCrossAnnotation;
			this.methodName = methodName;
			this.lastChangedInIssueId = lastChangedInIssueId;
		}

		public UnassessedMethodData(MethodLocation location, long creationTimestamp, long lastChangeTimestamp,
				long lastTestTimestamp, boolean isExecutedByCrossAnnotation, String methodName) {
			this(location, creationTimestamp, lastChangeTimestamp, lastTestTimestamp, isExecutedByCrossAnnotation,
					methodName, null);
		}

		@TestOnly
		public UnassessedMethodData(String methodName, MethodLocation location) {
			// All timestamps are -1, which matches UNTESTED_TIMESTAMP, so the method appears
			// untested.
			this(location, -1, -1, -1, false, methodName);
		}

		public MethodLocation getLocation() {
			return location;
		}

		public long getLastChangeTimestamp() {
			return this.lastChangeTimestamp;
		}

		public long getLastTestTimestamp() {
			return this.lastTestTimestamp;
		}

		public boolean isExecutedByCrossAnnotation() {
			return this.isExecutedByCrossAnnotation;
		}

		public long getCreationTimestamp() {
			return this.creationTimestamp;
		}

		public String getMethodName() {
			return this.methodName;
		}

		/**
		 * Return the issue id in which the method was last changed.
		 */
		public MelnevoIssueId getLastChangedInIssueId() {
			return lastChangedInIssueId;
		}

		/**
		 * Create a new copy of this object with an updated {@link UniformPath}.
		 */
		public UnassessedMethodData withUniformPath(UniformPath newUniformPath) {
			// Only the path changes; the region and all other fields, including the issue id, are
			// carried over.
			return new UnassessedMethodData(new MethodLocation(newUniformPath, location.getRegion()), creationTimestamp,
					lastChangeTimestamp, lastTestTimestamp, isExecutedByCrossAnnotation, methodName, lastChangedInIssueId);
		}

		/**
		 * Create a new copy of this object with an updated last change timestamp.
		 */
		public UnassessedMethodData withLastChangeTimestamp(long lastChangeTimestamp) {
			// The issue id is kept and may no longer match the new timestamp; use
			// withLastChangeInIssueId to update both together.
			return new UnassessedMethodData(location, creationTimestamp, lastChangeTimestamp, lastTestTimestamp,
					isExecutedByCrossAnnotation, methodName, lastChangedInIssueId);
		}

		/**
		 * Create a new copy of this object with an updated last change timestamp and id.
		 */
		public UnassessedMethodData withLastChangeInIssueId(long lastChangeTimestamp, MelnevoIssueId lastChangedInIssueId) {
			return new UnassessedMethodData(location, creationTimestamp, lastChangeTimestamp, lastTestTimestamp,
					isExecutedByCrossAnnotation, methodName, lastChangedInIssueId);
		}

		@Override
		public String toString() {
			return "UnassessedMethodData [location=" + location + ", methodName=" + methodName + ", lastChangeTimestamp="
					+ lastChangeTimestamp
					+ ", lastTestTimestamp=" + lastTestTimestamp + ", creationTimestamp=" + creationTimestamp
					+ ", isExecutedByCrossAnnotation="
					+ isExecutedByCrossAnnotation + ", lastChangedInIssueId=" + lastChangedInIssueId + "]";
		}

	}
}
