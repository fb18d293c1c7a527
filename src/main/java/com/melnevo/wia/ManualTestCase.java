package com.melnevo.wia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A spec item that describes a manual test: a sequence of steps, each an action and the check of its result. */
public class ManualTestCase extends SpecItem {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The test steps. */
	@JsonProperty("testSteps")
	private final List<TestStep> testSteps;

	/** Creates a manual test case from the given spec item and steps. */
	public ManualTestCase(SpecItem specItem, List<TestStep> testSteps) {
		super(specItem);
		this.testSteps = new ArrayList<>(testSteps);
	}

	@Override
	public EWorkItemType getWorkItemType() {
		return EWorkItemType.MANUAL_TEST_CASE;
	}

	/** Returns the test steps. */
	public List<TestStep> getTestSteps() {
		return Collections.unmodifiableList(testSteps);
	}

	/** One step of a manual test: the action to take and the expected result to check. */
	public static final class TestStep implements Serializable {

		@Serial
		private static final long serialVersionUID = 1L;

		/** The action. */
		@JsonProperty("action")
		private final String action;

		/** The expected result. */
		@JsonProperty("check")
		private final String check;

		/** Constructor. */
		@JsonCreator
		public TestStep(@JsonProperty("action") String action, @JsonProperty("check") String check) {
			this.action = action;
			this.check = check;
		}

		/** Returns the action. */
		public String getAction() {
			return action;
		}

		/** Returns the expected result. */
		public String getCheck() {
			return check;
		}
	}
}
