/*
 * Builds, for one file at a chosen commit, a setup for running PowerShellScriptAnalyzer on that
 * file and stores it in a caller-chosen server directory. The request finds the file in the
 * content index at that commit, cleans the target directory, and reads the enabled checks and
 * check options from the project's PowerShellScriptAnalyzerSynchronizer trigger. It then passes
 * the file, directory and checks to a PowerShellScriptAnalyzerRunner. The trigger must exist and
 * carry both the "checks" and "check-options" keys before the two extract helpers run, because
 * each helper calls orElseThrow on its key.
 */
package com.melnevo.service.findings.powershellscriptanalyzer;

import com.fasterxml.jackson.core.type.TypeReference;
import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.runtime.impl.analysis.TriggerIndex;
import com.melnevo.index.findings.powershellscriptanalyzer.PowerShellScriptAnalyzerRunner;
import com.melnevo.index.findings.powershellscriptanalyzer.PowerShellScriptAnalyzerSynchronizer;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.findings.SetupVerificationServiceUtils;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.reflect.TypeConversionException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

@Path("api/projects/{project}/debug/powershell-script-analyzer-execution-setup")
public class DebugPowerShellScriptAnalyzerSetupService extends ApiBase {

	private static final String TARGET_DIRECTORY_PARAM_NAME = "targetDir";
	private static final String TARGET_DIRECTORY_PARAM_DESCRIPTION = "The directory in which the service will store the execution environment. "
			+ "All current files in the directory will be deleted. The service requires admin permission since this can be abused.";

	/**
	 * The uniformPath pattern ".*" lets the path contain slashes. Administrative permission is
	 * required because the caller picks a server directory whose existing files get deleted.
	 */
	@GET
	@Path("{uniformPath: .*}")
	@Operation(summary = "Stores a PowerShellScriptAnalyzer execution setup for the given uniform path in the given directory. "
			+ "The stored .txt file contains the exact command we execute to run PowerShellScriptAnalyzer.", description = "Stores a PowerShellScriptAnalyzer execution setup for the given uniform path in the given directory.", tags = {
			"Source Code" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String storeExecutionSetup(@PathParam("uniformPath") UniformPath uniformPath,
			@QueryParam(TARGET_DIRECTORY_PARAM_NAME) @Parameter(description = TARGET_DIRECTORY_PARAM_DESCRIPTION) String directoryPath,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. "
					+ "This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit)
			throws StorageException, IOException, TypeConversionException {
		// The optional commit parameter is used twice: here to choose the index history state, and
		// below, through resolve, as the commit handed to the runner.
		TokenElementIndex contentIndex = openProjectIndex(TokenElementIndex.class, "content",
				determineHistoryOption(commit));

		TokenElementInfo subjectElement = contentIndex.getTokenElement(uniformPath);
		// A null element means the path does not exist at that commit. Failing here comes before
		// the target directory is cleaned, so a wrong path leaves the directory untouched.
		if (subjectElement == null) {
			throw new IllegalArgumentException("Could not find file " + uniformPath + " in commit " + commit);
		}

		// Per the parameter description, every file already in this directory is deleted.
		File targetDir = SetupVerificationServiceUtils.setupCleanTargetDir(directoryPath);
		// The trigger parameters are read once, and both extract helpers work on that same object.
		TriggerDescription.Parameters<String> triggerParameters = determineTriggerProperties().getTriggerParameters();
		Map<String, String> checkOptions = extractCheckOptions(triggerParameters);
		List<String> selectedChecks = extractSelectedChecks(triggerParameters);
		PowerShellScriptAnalyzerRunner runner = new PowerShellScriptAnalyzerRunner(
				new TokenElementIndexCache(contentIndex, Collections.emptyList()), resolve(commit), checkOptions);

		// Only the single requested file is passed. The runner's result is discarded, because this
		// endpoint only reports where the setup was written.
		runner.prepareAndRunPowerShellScriptAnalyzer(Collections.singletonList(subjectElement),
				new CanonicalFile(targetDir), selectedChecks, true);

		// The message repeats directoryPath exactly as the caller sent it, not the cleaned File
		// path.
		return "Prepared the setup in " + directoryPath
				+ ". Execute the command stored in the .txt file to run the setup.";

	}

	private static List<String> extractSelectedChecks(TriggerDescription.Parameters<String> triggerParameters)
			throws TypeConversionException {
		// The anonymous TypeReference subclass keeps the generic type List<String> at runtime so
		// the parameter value can be converted to it. A missing key throws NoSuchElementException,
		// but determineTriggerProperties has already asserted the key is present.
		return triggerParameters.getParameter("checks").orElseThrow()
				.as(new TypeReference<List<String>>() {
					/* just a type */});
	}

	private static Map<String, String> extractCheckOptions(TriggerDescription.Parameters<String> triggerParameters)
			throws TypeConversionException {
		// The options are stored as a pair list of name and value strings and are turned into a
		// map for the runner constructor.
		return triggerParameters.getParameter("check-options").orElseThrow()
				.as(new TypeReference<PairList<String, String>>() {
					/* just a type */}).toMap();
	}

	private TriggerDescription determineTriggerProperties() throws StorageException {
		// The trigger is looked up by the synchronizer's simple class name, so renaming that class
		// breaks this lookup.
		TriggerDescription powerShellScriptAnalyzerTriggerDescriptor = openProjectIndex(TriggerIndex.class, null)
				.getTrigger(PowerShellScriptAnalyzerSynchronizer.class.getSimpleName());
		if (powerShellScriptAnalyzerTriggerDescriptor == null) {
			throw new IllegalArgumentException(
					"Did not find a PowerShellScriptAnalyzerSynchronizer to determine enabled checks and options.");
		}

		// This assertion guards the extract helpers, so renamed synchronizer options fail here
		// with a clear message and not later with a bare NoSuchElementException.
		CCSMAssert.isTrue(powerShellScriptAnalyzerTriggerDescriptor.getTriggerParameters().getParameterKeys()
				.containsAll(Arrays.asList("checks", "check-options")),
				"Options of PowerShellScriptAnalyzerSynchronizer have been renamed.");

		return powerShellScriptAnalyzerTriggerDescriptor;
	}

}
