package com.melnevo.wia;

import java.util.stream.Collectors;

/** Describes the fields of {@link ManualTestCase}s: those of spec items plus the test steps. */
public class ManualTestCaseDescriber extends SpecItemDescriber<ManualTestCase> {

	/** Key of the test steps. */
	public static final String TEST_STEPS_KEY = "testSteps";

	/**
	 * Creates a describer for the fields of manual test cases. The test steps are natural language text: one line per
	 * step, action and expected result separated by a line break.
	 */
	public ManualTestCaseDescriber() {
		addTextField(TEST_STEPS_KEY, false, testCase -> {
			if (testCase.getTestSteps().isEmpty()) {
				return null;
			}
			return testCase.getTestSteps().stream().map(step -> step.getAction() + "\n" + step.getCheck())
					.collect(Collectors.joining("\n"));
		});
	}
}
