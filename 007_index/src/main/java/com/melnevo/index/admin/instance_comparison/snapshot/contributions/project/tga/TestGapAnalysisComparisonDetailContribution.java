/*
 * Holds per-method TGA detail for one end commit, grouped by the comparison key the entries belong
 * to. addTgaAssessment and addExecutionAssessment append one entry per assessed method under the
 * main contribution's TGA_KEY or EXECUTED_METHODS_KEY. getDetailedValues reads the list for a key,
 * moves unchanged methods to the end and maps each entry to a detailed value tied to the stored
 * end commit. One constructor takes an existing map for Jackson; the other starts empty for
 * incremental filling.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.tga;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.DetailedInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.IDetailedInstanceComparisonContribution;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.assessment.AssessedTgaData;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Details contained in {@link TestGapAnalysisComparisonContribution}.
 */
@IndexValueClass
class TestGapAnalysisComparisonDetailContribution implements IDetailedInstanceComparisonContribution {

	@Serial
	private static final long serialVersionUID = 1L;

	/**
	 * Only orders UNCHANGED after every other state; any other pair of different states compares
	 * as equal, so no order is imposed among them.
	 */
	private static final Comparator<TgaInformation> UNCHANGED_LAST = (i1, i2) -> {
		if (i1.getTestGapState() == i2.getTestGapState()) {
			return 0;
		}

		if (i1.getTestGapState() == ETestGapState.UNCHANGED) {
			return 1;
		}

		if (i2.getTestGapState() == ETestGapState.UNCHANGED) {
			return -1;
		}

		return 0;
	};

	private static final String END_COMMIT_PROPERTY = "endCommit";
	private static final String TGA_INFORMATION_PROPERTY = "tgaInformation";

	@JsonProperty(END_COMMIT_PROPERTY)
	private final @NonNull CommitDescriptor endCommit;

	@JsonProperty(TGA_INFORMATION_PROPERTY)
	private final @NonNull Map<String, List<TgaInformation>> tgaInformation;

	@JsonCreator
	TestGapAnalysisComparisonDetailContribution(@JsonProperty(END_COMMIT_PROPERTY) @NonNull CommitDescriptor endCommit,
			@JsonProperty(TGA_INFORMATION_PROPERTY) @NonNull Map<String, List<TgaInformation>> tgaInformation) {
		CCSMAssert.isNotNull(endCommit, () -> String.format("Expected \"%s\" to be not null", "endCommit"));
		CCSMAssert.isNotNull(tgaInformation, () -> String.format("Expected \"%s\" to be not null", "tgaInformation"));
		this.endCommit = endCommit;
		// The given map is stored as is, so later add calls write into that same map.
		this.tgaInformation = tgaInformation;
	}

	public TestGapAnalysisComparisonDetailContribution(@NonNull CommitDescriptor endCommit) {
		CCSMAssert.isNotNull(endCommit, () -> String.format("Expected \"%s\" to be not null", "endCommit"));
		this.endCommit = endCommit;
		// Starts with a mutable map so addAssessment can create a list per key on demand.
		this.tgaInformation = new HashMap<>();
	}

	@Override
	public @NonNull Map<String, @Nullable DetailedInstanceComparisonValue> getDetailedValues(String key) {
		// An unknown key yields an empty list and therefore an empty result map.
		return asDetailedValues(tgaInformation.getOrDefault(key, Collections.emptyList()));
	}

	public void addTgaAssessment(@NonNull AssessedTgaData tgaData) {
		CCSMAssert.isNotNull(tgaData, () -> String.format("Expected \"%s\" to be not null", "tgaData"));
		addAssessment(TestGapAnalysisComparisonContribution.TGA_KEY, tgaData);
	}

	public void addExecutionAssessment(@NonNull AssessedTgaData executionData) {
		CCSMAssert.isNotNull(executionData, () -> String.format("Expected \"%s\" to be not null", "executionData"));
		addAssessment(TestGapAnalysisComparisonContribution.EXECUTED_METHODS_KEY, executionData);
	}

	private void addAssessment(String key, AssessedTgaData tgaAssessment) {
		// Repeated calls for the same key append to one list, so a method assessed twice appears
		// twice.
		List<TgaInformation> tgaPerKey = tgaInformation.computeIfAbsent(key, ignored -> new ArrayList<>());
		for (AssessedTgaData.AssessedMethodData method : tgaAssessment.getMethods()) {
			tgaPerKey.add(TgaInformation.of(method));
		}
	}

	private Map<String, DetailedInstanceComparisonValue> asDetailedValues(List<TgaInformation> executionInformation) {
		Map<String, DetailedInstanceComparisonValue> result = new LinkedHashMap<>();
		for (TgaInformation information : CollectionUtils.sort(executionInformation, UNCHANGED_LAST)) {
			// The LinkedHashMap keeps the sorted order. If two entries produce the same key, the
			// later value replaces the earlier one but keeps its original position.
			result.put(makeComparableKey(information),
					DetailedInstanceComparisonValue.ofMethodExecution(information.getLocation(),
							information.getMethodName(), endCommit, information.getTestGapState()));
		}
		return result;
	}

	private static String makeComparableKey(TgaInformation tgaInformation) {
		// The state comes first, so the same method in two states gives two keys. For example,
		// state EXECUTED, path a/B.java and method run give "EXECUTED-a/B.java-run".
		return String.join("-", tgaInformation.getTestGapState().name(), tgaInformation.getLocation().getUniformPath(),
				tgaInformation.getMethodName());
	}

	/** Method information of a method execution. */
	@IndexValueClass
	private static class TgaInformation implements Serializable {

		@Serial
		private static final long serialVersionUID = 1L;

		private static final String LOCATION_PROPERTY = "location";
		private static final String METHOD_NAME_PROPERTY = "methodName";
		private static final String TEST_GAP_STATE_PROPERTY = "testGapState";

		@JsonProperty(LOCATION_PROPERTY)
		private final @NonNull MethodLocation location;

		@JsonProperty(METHOD_NAME_PROPERTY)
		private final @NonNull String methodName;

		@JsonProperty(TEST_GAP_STATE_PROPERTY)
		private final @NonNull ETestGapState testGapState;

		@JsonCreator
		TgaInformation(@JsonProperty(LOCATION_PROPERTY) @NonNull MethodLocation location,
				@JsonProperty(METHOD_NAME_PROPERTY) @NonNull String methodName,
				@JsonProperty(TEST_GAP_STATE_PROPERTY) @NonNull ETestGapState testGapState) {
			// Both the Jackson path and the of factory go through these checks, so no field is
			// ever null.
			CCSMAssert.isNotNull(location, () -> String.format("Expected \"%s\" to be not null", "location"));
			CCSMAssert.isNotNull(methodName, () -> String.format("Expected \"%s\" to be not null", "methodName"));
			CCSMAssert.isNotNull(testGapState, () -> String.format("Expected \"%s\" to be not null", "testGapState"));
			this.location = location;
			this.methodName = methodName;
			this.testGapState = testGapState;
		}

		public static TgaInformation of(AssessedTgaData.@NonNull AssessedMethodData methodData) {
			CCSMAssert.isNotNull(methodData, () -> String.format("Expected \"%s\" to be not null", "methodData"));
			// Copies only location, name and state, so a detail entry keeps no other data from the
			// assessed method.
			return new TgaInformation(methodData.getLocation(), methodData.getMethodName(),
					methodData.getTestGapState());
		}

		public @NonNull MethodLocation getLocation() {
			return location;
		}

		public @NonNull String getMethodName() {
			return methodName;
		}

		public @NonNull ETestGapState getTestGapState() {
			return testGapState;
		}
	}
}
