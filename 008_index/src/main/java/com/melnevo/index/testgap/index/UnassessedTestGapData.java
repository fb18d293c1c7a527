/*
 * A list of per-method records. Each record holds a method's location, name and region, its
 * creation, last-change and last-test timestamps, whether cross-annotation marks it as executed,
 * and optionally the issue of its last change. Retrievers fill the list with addMethod or through
 * the list constructor. Records are immutable and are copied with a new path through
 * withUniformPath.
 */
package com.melnevo.index.testgap.index;

import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Data for a list of methods without having calculated metrics.
 */
public class UnassessedTestGapData {

	/** Magic value signaling that the method was not tested. */
	public static final int UNTESTED_TIMESTAMP = -1;

	/**
	 * Owned by this object, but getMethods hands out this same list, so changes made through it
	 * alter this data.
	 */
	private final List<UnassessedMethodData> methods = new ArrayList<>();

	/**
	 * Copies the elements into this object's own list, so later changes to the argument list do
	 * not show here; the records themselves are shared.
	 */
	public UnassessedTestGapData(List<UnassessedMethodData> unassendMethods) {
		this.methods.addAll(unassendMethods);
	}

	public UnassessedTestGapData() {

	}

	public void addMethod(UnassessedTestGapData.UnassessedMethodData methodData) {
		methods.add(methodData);
	}

	public List<UnassessedTestGapData.UnassessedMethodData> getMethods() {
		return methods;
	}

	@Override
	public String toString() {
		return "UnassessedTestGapData [" + methods + "]";
	}

	public static class UnassessedMethodData {

		private final MethodLocation location;
		private final long lastChangeTimestamp;

		/** Timestamp when this method was last tested. 
		 * Is {@link #UNTESTED_TIMESTAMP} if the method was never tested.*/
		private final long lastTestTimestamp;

		private final long creationTimestamp;
		private final boolean isExecutedByCrossAnnotation;
		private final String methodName;
		/**
		 * Null when the record was built with the constructor that takes no issue ID.
		 */
		private final MelnevoIssueId lastChangedInIssueId;
		private final LineBasedRegion lineBasedRegion;

		/**
		 * Callers must pass the creation timestamp before the last-change timestamp; this differs
		 * from the order in which the fields are declared.
		 */
		public UnassessedMethodData(MethodLocation location, long creationTimestamp, long lastChangeTimestamp,
									long lastTestTimestamp, boolean isExecutedByCrossAnnotation, String methodName,
									MelnevoIssueId lastChangedInIssueId,
									LineBasedRegion lineBasedRegion) {
			this.location = location;
			this.lastChangeTimestamp = lastChangeTimestamp;
			this.lastTestTimestamp = lastTestTimestamp;
			this.creationTimestamp = creationTimestamp;
			this.isExecutedByCrossAnnotation = isExecutedByCrossAnnotation;
			this.methodName = methodName;
			this.lastChangedInIssueId = lastChangedInIssueId;
			this.lineBasedRegion = lineBasedRegion;
		}

		/**
		 * Leaves lastChangedInIssueId null.
		 */
		public UnassessedMethodData(MethodLocation location, long creationTimestamp, long lastChangeTimestamp,
									long lastTestTimestamp, boolean isExecutedByCrossAnnotation, String methodName,
									LineBasedRegion lineBasedRegion) {
			this(location, creationTimestamp, lastChangeTimestamp, lastTestTimestamp, isExecutedByCrossAnnotation, methodName,
					null, lineBasedRegion);
		}

		public MethodLocation getLocation() {
			return location;
		}

		public long getLastChangeTimestamp() {
			return lastChangeTimestamp;
		}

		public long getLastTestTimestamp() {
			return lastTestTimestamp;
		}

		public boolean isExecutedByCrossAnnotation() {
			return isExecutedByCrossAnnotation;
		}

		public long getCreationTimestamp() {
			return creationTimestamp;
		}

		public String getMethodName() {
			return methodName;
		}

		public MelnevoIssueId getLastChangedInIssueId() {
			return lastChangedInIssueId;
		}

		public LineBasedRegion getLineBasedRegion() { return lineBasedRegion; }

		/** Returns a new {@link UnassessedMethodData} with the same data but a uniform path changed to the given one. */
		public UnassessedMethodData withUniformPath(UniformPath newUniformPath) {
			// Only the path changes: the region comes from the old location and every other field
			// is copied, so a record moved to a code scope path keeps its timestamps and issue.
			return new UnassessedMethodData(new MethodLocation(newUniformPath, location.getRegion()),
					creationTimestamp, lastChangeTimestamp, lastTestTimestamp, isExecutedByCrossAnnotation,
					methodName, lastChangedInIssueId, lineBasedRegion);
		}

		@Override
		public String toString() {
			// lineBasedRegion is not part of the text.
			return "UnassessedMethodData [location=" + location + ", methodName=" + methodName
				   + ", lastChangeTimestamp=" + lastChangeTimestamp + ", lastTestTimestamp=" + lastTestTimestamp
				   + ", creationTimestamp=" + creationTimestamp + ", isExecutedByCrossAnnotation="
				   + isExecutedByCrossAnnotation + ", lastChangedInIssueId=" +lastChangedInIssueId +"]";
		}
	}
}
