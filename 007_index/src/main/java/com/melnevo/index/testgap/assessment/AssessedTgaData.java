package com.melnevo.index.testgap.assessment;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.wia.MelnevoIssueId;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jetbrains.annotations.VisibleForTesting;

/** Gap-specific data per method after assessment of additions/changes. */
public class AssessedTgaData {

	private static final Set<ETestGapState> ADDITION_OR_CHANGE = EnumSet.of(ETestGapState.UNTESTED_ADDITION,
			ETestGapState.UNTESTED_CHANGE);
	private static final Set<ETestGapState> GRAY_STATES = EnumSet.of(ETestGapState.NOT_EXECUTED,
			ETestGapState.UNCHANGED);

	private final List<AssessedMethodData> methods;

	/** Constructor. */
	public AssessedTgaData(List<AssessedMethodData> methods) {
		this.methods = methods;
	}

	/** Returns the assessed method data. */
	public List<AssessedMethodData> getMethods() {
		return methods;
	}

	/** Returns the list of methods after filtering all 'gray' methods. */
	public List<AssessedMethodData> filterByGrayState(boolean excludeGrayMethods) {
		if (!excludeGrayMethods) {
			return methods;
		}

		// Gray methods are those whose test gap state is NOT_EXECUTED or UNCHANGED; the others are
		// kept.
		return CollectionUtils.filter(methods, method -> !GRAY_STATES.contains(method.getTestGapState()));
	}

	/** Returns the list of methods after filtering all unchanged methods. */
	public List<AssessedMethodData> getFilteredUnchangedMethods(boolean excludeUnchangedMethods,
			boolean isTestGapsOnly) {
		// Without exclusion, the live backing list is returned, not a copy.
		if (!excludeUnchangedMethods) {
			return methods;
		}

		// Any assessment type other than test gap uses the churn view, in which tested churn still
		// counts as an untested addition or change, so methods tested after their change are kept.
		ETgaAssessmentType assessmentType = isTestGapsOnly ? ETgaAssessmentType.TEST_GAP : ETgaAssessmentType.CHURN;

		// Only methods whose state under the chosen view is an untested addition or untested
		// change are kept.
		return CollectionUtils.filter(methods,
				method -> ADDITION_OR_CHANGE.contains(method.getAssessment().getStateForAssessmentType(assessmentType)));
	}

	/** Returns the list of changed methods. */
	public List<AssessedMethodData> getChangedMethods(boolean isTestGapsOnly) {
		return this.getFilteredUnchangedMethods(true, isTestGapsOnly);
	}

	@Override
	public String toString() {
		return "AssessedTestGapData [" + methods + "]";
	}

	/** Test gap-specific data per method. */
	public static class AssessedMethodData {

		/**
		 * Comparator to sort by Uniform Path
		 */
		public static final Comparator<AssessedMethodData> UNIFORM_PATH_COMPARATOR = Comparator
				.comparing(method -> method.getLocation().getUniformPath());

		/**
		 * Comparator to sort by Method Name
		 */
		public static final Comparator<AssessedMethodData> METHOD_NAME_COMPARATOR = Comparator
				.comparing(AssessedMethodData::getMethodName);

		private final MethodLocation location;
		private final ETgaAssessment assessment;
		private final String methodName;
		private final long lastChangeTimestamp;
		private final long lastTestTimestamp;
		private final ETestGapState state;
		private final MelnevoIssueId lastChangedInIssueId;

		/**
		 * Constructor for tests
		 */
		@VisibleForTesting
		public AssessedMethodData(ETgaAssessment assessment) {
			// The location, method name and issue ID are null here, so the uniform path comparator
			// and location-based code cannot handle these objects.
			this(null, assessment, assessment.getStateForAssessmentType(ETgaAssessmentType.TEST_GAP), null, 0L, null, -1L);
		}

		/** Constructor. */
		public AssessedMethodData(MethodLocation location, ETgaAssessment assessment, ETestGapState state,
				String methodName, long lastChangeTimestamp, MelnevoIssueId lastChangedInIssueId,
				long lastTestTimestamp) {
			this.location = location;
			this.assessment = assessment;
			this.state = state;
			this.methodName = methodName;
			this.lastChangeTimestamp = lastChangeTimestamp;
			this.lastChangedInIssueId = lastChangedInIssueId;
			this.lastTestTimestamp = lastTestTimestamp;
		}

		/** Returns the Unix Time Milliseconds timestamp of the last change */
		public long getLastChangeTimestamp() {
			return lastChangeTimestamp;
		}

		/** Returns the Unix Time Milliseconds timestamp of the last test */
		public long getLastTestTimestamp() {
			return lastTestTimestamp;
		}

		/** Returns the method location. */
		public MethodLocation getLocation() {
			return location;
		}

		/** Returns the state of assessment for /this/ method. */
		public ETgaAssessment getAssessment() {
			return assessment;
		}

		/** Returns the state of intersection for /this/ method. */
		public ETestGapState getTestGapState() {
			return state;
		}

		/** Returns the method's name. */
		public String getMethodName() {
			return methodName;
		}

		/** Returns the issue ID of the last change, iff available. */
		public MelnevoIssueId getLastChangedInIssueId() {
			return lastChangedInIssueId;
		}

		@Override
		public String toString() {
			// The label "state" here prints the assessment, not the test gap state, and the last
			// test timestamp is not included.
			return "AssessedMethodData [location=" + location + ", state=" + assessment + ", methodName=" + methodName
					+ ", lastChangeTimestamp=" + lastChangeTimestamp + ", lastChangedInIssueId=" + lastChangedInIssueId
					+ "]";
		}
	}

}
