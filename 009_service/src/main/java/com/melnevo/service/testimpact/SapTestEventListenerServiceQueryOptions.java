package com.melnevo.service.testimpact;

import com.melnevo.index.testimpact.ManualSapTestInfo;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import java.util.Optional;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;

/** The query parameters for {@link SapTestEventListenerService} endpoints. */
public class SapTestEventListenerServiceQueryOptions {

	@Parameter(description = "Name of the user in the SAP system that executes the test as configured in the Chrome extension.", required = true)
	@QueryParam("sap-user-name")
	private String sapUser;

	@Parameter(description = "Test id, which is identical to the Work Item Id in Azure DevOps, belonging to the test that is currently executed.", required = true)
	@QueryParam("test-id")
	private int testId;

	@Parameter(description = "Test result, one of: PASSED, IGNORED, SKIPPED, FAILURE, ERROR")
	@QueryParam("result")
	private String result;

	@Parameter(description = "Name of the test with (if existent) parameters. Different parameters in Azure DevOps happen in different iteration runs.")
	@QueryParam("extended-name")
	private String extendedName;

	@Parameter(description = "Message or note that should be attached to the test run and displayed in Melnevo.")
	@QueryParam("message")
	private String message;

	/** @return the SAP user id uppercase */
	public String getSapUser() {
		// Upper-cased so that keys and per-user lookups do not depend on how the user name was
		// typed; throws if the parameter is missing.
		return sapUser.toUpperCase();
	}

	/** @return the test id */
	public int getTestId() {
		return testId;
	}

	/** @return The test result value, returns null if {@link #result} is null or empty. */
	public ETestExecutionResult getResult() {
		if (result != null && !result.isEmpty()) {
			// Throws IllegalArgumentException for any value that is not an exact enum constant
			// name.
			return ETestExecutionResult.valueOf(result);
		}
		return null;
	}

	/** @return The extended test name including parameters, returns null if {@link #extendedName} is null or empty. */
	public String getExtendedName() {
		if (extendedName != null && !extendedName.isEmpty()) {
			return extendedName;
		}
		return null;
	}

	/** @return The message, returns null if {@link #message} is null or empty. */
	public String getMessage() {
		return (message != null && !message.isEmpty()) ? message : null;
	}

	/**
	 * @param fallbackTestName
	 * 		is only used if the <code>extendedName</code> is null or empty.
	 * @return the test info to be used for the {@link TemporarySapTestInfoIndex}
	 */
	public ManualSapTestInfo toManualSapTestInfo(InternalProjectId projectId, String fallbackTestName) {
		// An empty extended name counts as missing, so the fallback name is used.
		return new ManualSapTestInfo(testId, getSapUser(), projectId, getResult(),
				Optional.ofNullable(getExtendedName()).orElse(fallbackTestName), getMessage());
	}

	/** @return the test info to be used for the {@link TemporarySapTestInfoIndex} */
	public ManualSapTestInfo toManualSapTestInfo(InternalProjectId projectId) {
		// The extended name may be null here; this variant is used for updates.
		return new ManualSapTestInfo(testId, getSapUser(), projectId, getResult(), getExtendedName(), getMessage());
	}
}
