package com.melnevo.index.testgap.assessment;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.wia.MelnevoIssueId;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.region.LineBasedRegion;

/**
 * Contains the {@link AssessedMethodData} of a test gap assessment.
 */
public class AssessedTgaData {

	/** {@link ETestGapState}s leading to a churn or test gap treemap field value */
	private static final Set<ETestGapState> ADDITION_OR_CHANGE = EnumSet
			.of(ETestGapState.UNTESTED_ADDITION, ETestGapState.UNTESTED_CHANGE);

	/**
	 * {@link ETestGapState}s leading to a gray test gap treemap field value
	 */
	private static final Set<ETestGapState> GRAY_STATES = EnumSet
			.of(ETestGapState.NOT_EXECUTED, ETestGapState.UNCHANGED);

	/**
	 * Shared with callers: getMethods and the non-excluding filter paths hand out this same list,
	 * so nothing here copies it.
	 */
	private final List<AssessedMethodData> methods;

	/** The constructor. */
	public AssessedTgaData(List<AssessedMethodData> methods) {
		// The list is stored as given; later changes by the caller show up in every getter and
		// filter result.
		this.methods = methods;
	}

	/** Returns the {@link #methods} */
	public List<AssessedMethodData> getMethods() {
		return methods;
	}

	/** Returns a filtered list of {@link #methods}. */
	public List<AssessedMethodData> filterByGrayState(boolean excludeGrayMethods) {
		if (!excludeGrayMethods) {
			// Returns the backing list itself rather than a copy, so callers see the same instance
			// as getMethods.
			return methods;
		}
		// Uses the stored per-method state, which was derived from the assessment type the
		// assessor was built with, not a type chosen here.
		return CollectionUtils.filter(methods, method -> !GRAY_STATES.contains(method.getTestGapState()));
	}

	/**
	 * Returns a filtered list of {@link #methods}.
	 */
	public List<AssessedMethodData> getFilteredUnchangedMethods(boolean excludeUnchangedMethods,
			boolean isTestGapsOnly) {
		if (!excludeUnchangedMethods) {
			return methods;
		}
		// Any flag value other than true falls back to CHURN, so the filter re-derives the state
		// from the raw assessment instead of the stored state.
		ETgaAssessmentType assessmentType = isTestGapsOnly ? ETgaAssessmentType.TEST_GAP : ETgaAssessmentType.CHURN;
		// Keeps only untested additions and changes; TESTED_CHURN, UNCHANGED and execution states
		// are dropped, so tested churn never appears in the result.
		return CollectionUtils.filter(methods,
				method -> ADDITION_OR_CHANGE.contains(method
						.getAssessment().getStateForAssessmentType(assessmentType)));
	}

	/**
	 * Returns a filtered list of {@link #methods} with only the methods that
	 * contain changes.
	 */
	public List<AssessedMethodData> getChangedMethods(boolean isTestGapsOnly) {
		// Always excludes, so the result holds only untested additions or changes for the chosen
		// type.
		return getFilteredUnchangedMethods(true, isTestGapsOnly);
	}

	@Override
	public String toString() {
		return "AssessedTestGapData [" + methods + "]";
	}

	/**
	 * Holds assessed test gap information of a single method.
	 */
	public static class AssessedMethodData {

		/** Comparator for comparing the method data by path. */
		public static final Comparator<AssessedMethodData> UNIFORM_PATH_COMPARATOR = Comparator
				.comparing(method -> method.getLocation().getUniformPath());

		/** Comparator for comparing the method data by method name. */
		public static final Comparator<AssessedMethodData> METHOD_NAME_COMPARATOR = Comparator
				.comparing(AssessedMethodData::getMethodName);

		private final MethodLocation location;
		private final ETgaAssessment assessment;
		private final String methodName;
		private final long lastChangeTimestamp;

		/** Time of the last test execution. */
		private final long lastTestTimestamp;

		/**
		 * Derived from assessment for the assessor's configured type; it can differ from what
		 * getStateForAssessmentType returns for another type.
		 */
		private final ETestGapState state;

		private final MelnevoIssueId lastChangedInIssueId;

		private final LineBasedRegion lineBasedRegion;

		/** The constructor. */
		public AssessedMethodData(MethodLocation location, ETgaAssessment assessment,
				ETestGapState state, String methodName, long lastChangeTimestamp,
				MelnevoIssueId lastChangedInIssueId, long lastTestTimestamp, LineBasedRegion lineBasedRegion) {
			this.location = location;
			this.assessment = assessment;
			this.state = state;
			this.methodName = methodName;
			this.lastChangeTimestamp = lastChangeTimestamp;
			this.lastChangedInIssueId = lastChangedInIssueId;
			this.lastTestTimestamp = lastTestTimestamp;
			this.lineBasedRegion = lineBasedRegion;
		}

		/** Returns the {@link #lastChangeTimestamp}. */
		public long getLastChangeTimestamp() {
			return lastChangeTimestamp;
		}

		/** Returns the {@link #lastTestTimestamp}. */
		public long getLastTestTimestamp() {
			return lastTestTimestamp;
		}

		/** Returns the {@link #location}. */
		public MethodLocation getLocation() {
			return location;
		}

		/** Returns the {@link #assessment}. */
		public ETgaAssessment getAssessment() {
			return assessment;
		}

		/**
		 * Returns the {@link ETestGapState} associated with this.
		 * 
		 * @see ETgaAssessment#getStateForAssessmentType(ETgaAssessmentType)
		 */
		public ETestGapState getTestGapState() {
			return state;
		}

		/** Returns the {@link #methodName}. */
		public String getMethodName() {
			return methodName;
		}

		/** Returns the {@link #lastChangedInIssueId}. */
		public MelnevoIssueId getLastChangedInIssueId() {
			return lastChangedInIssueId;
		}

		/** Returns the {@link #lineBasedRegion}. */
		public LineBasedRegion getLineBasedRegion() {
			return lineBasedRegion;
		}

		@Override
		public String toString() {
			// The field labelled state prints the assessment, not the state field; timestamps of
			// tests and the line region are left out.
			return "AssessedMethodData [location=" + location + ", state=" + assessment + ", methodName=" + methodName
					+ ", lastChangeTimestamp=" + lastChangeTimestamp + ", lastChangedInIssueId=" + lastChangedInIssueId
					+ "]";
		}

	}

}
