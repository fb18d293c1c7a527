/*
 * Exposes an admin GET endpoint that writes a cppcheck execution environment for one project file
 * at a chosen commit into a directory the caller names. It loads the file from the project content
 * index, derives its code scope, and then empties the target directory. It opens the project
 * indexes at that commit to build include resolution. It reads the checks and the C regex from the
 * project's CppcheckSynchronizer trigger parameters and decides whether to target cppcheck
 * premium. Finally it runs the setup preparation and returns a message that points to the
 * generated command file.
 */
package com.melnevo.service.findings.cppcheck;

import com.fasterxml.jackson.core.type.TypeReference;
import com.melnevo.core.analysis.configuration.TriggerDescription;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.runtime.impl.analysis.TriggerIndex;
import com.melnevo.index.findings.CppIncludeHandler;
import com.melnevo.index.findings.cppcheck.CppcheckRunner;
import com.melnevo.index.findings.cppcheck.CppcheckSynchronizer;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.CompileCommandIndex;
import com.melnevo.index.resource.FileIncludeLookup;
import com.melnevo.index.resource.SystemIncludeFileCacheIndex;
import com.melnevo.index.resource.SystemIncludeFileLookup;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.CodeScopeDetail;
import com.melnevo.index.resource.path_lookup.PathLookupIndex;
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
import java.util.Optional;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.reflect.TypeConversionException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

@Path("api/projects/{project}/debug/cppcheck-execution-setup")
public class DebugCppcheckSetupService extends ApiBase {

	private static final String TARGET_DIRECTORY_PARAM_NAME = "targetDir";
	private static final String TARGET_DIRECTORY_PARAM_DESCRIPTION = "The directory in which the service will store the execution environment. All current files in the directory will be deleted. The service requires admin permission since this can be abused.";
	private static final String PREMIUM_PARAM_NAME = "generateForCppCheckPremium";
	/**
	 * Parsed as a primitive int, so when the query parameter is absent JAX-RS supplies 0, which
	 * selects the instance default.
	 */
	private static final String PREMIUM_PARAM_DESCRIPTION = "Whether we should generate a setup for cppcheck premium. If not specified, we will use the default setting of the Melnevo instance. Values: 0-use default setting; 1-use cppcheck premium, 2-use open-source cppcheck.";

	/**
	 * Runs our setup of Cppcheck for the given project/commit for the given file path.
	 */
	@GET
	@Path("{uniformPath: .*}")
	@Operation(summary = "Stores a cppcheck execution setup for the given uniform path in the given directory. The file CppcheckCommand.txt contains the exact command we execute to run cppcheck.", description = "Stores a cppcheck execution setup for the given uniform path in the given directory.", tags = {
			"Source Code"})
	@RequiresGlobalPermission({ EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES })
	public String storeExecutionSetup(
			@PathParam("uniformPath") UniformPath uniformPath,
			@QueryParam(TARGET_DIRECTORY_PARAM_NAME) @Parameter(description = TARGET_DIRECTORY_PARAM_DESCRIPTION) String directoryPath,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit,
			@QueryParam(PREMIUM_PARAM_NAME) @Parameter(description = PREMIUM_PARAM_DESCRIPTION, required = false) int generateForCppcheckPremium)
			throws StorageException, IOException, TypeConversionException {

		// The cache is limited to the single requested path and reads content at the history
		// option derived from the commit.
		var contentIndexCache = new TokenElementIndexCache(
				openProjectIndex(TokenElementIndex.class, "content", determineHistoryOption(commit)),
				Collections.singletonList(uniformPath));
		TokenElementInfo subjectElement = contentIndexCache.getTokenElementInfo(uniformPath);
		// This check runs before the target directory is touched, so a bad path or commit leaves
		// the directory as it was.
		if (subjectElement == null) {
			throw new IllegalArgumentException("Could not find file " + uniformPath + " in commit " + commit);
		}
		// The file's code scope decides which global compiler include arguments are determined
		// below.
		CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(subjectElement);

		// Done only after the file lookup has succeeded; the parameter description states that
		// existing files in the directory are deleted.
		File targetDir = SetupVerificationServiceUtils.setupCleanTargetDir(directoryPath);

		// All project indexes use the same history option as the content lookup, so compile
		// commands and path lookups match the same commit.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		BasicTokenElementIndex basicContentIndex = openProjectIndex(BasicTokenElementIndex.class, historyAccessOption);
		CompileCommandIndex compileCommandIndex = openProjectIndex(CompileCommandIndex.class, historyAccessOption);
		PathLookupIndex pathLookupIndex = openProjectIndex(PathLookupIndex.class, historyAccessOption);

		MetaIndex metaIndex = openProjectIndex(MetaIndex.class, null);
		SystemIncludeFileCacheIndex systemIncludeFileCacheIndex = openGlobalIndex(SystemIncludeFileCacheIndex.class);
		SystemIncludeFileLookup systemIncludeFileLookup = SystemIncludeFileLookup.create(metaIndex,
				systemIncludeFileCacheIndex);
		FileIncludeLookup fileIncludeLookup = new FileIncludeLookup(pathLookupIndex, systemIncludeFileLookup);

		// Throws IllegalArgumentException when the project has no CppcheckSynchronizer trigger,
		// before any cppcheck setup is generated.
		var triggerParameters = determineTriggerProperties().getTriggerParameters();
		List<String> selectedChecks = extractSelectedChecks(triggerParameters);
		String enabledChecksForCRegex = extractEnabledChecksForC(triggerParameters);

		CppIncludeHandler includeHandler = new CppIncludeHandler(contentIndexCache, basicContentIndex,
				compileCommandIndex, fileIncludeLookup, serviceInfo.getLockProvider());
		CppcheckRunner runner = new CppcheckRunner();
		CodeScopeAware<List<String>> globalCompilerArguments = CppIncludeHandler.determineGlobalCompilerIncludeDirArguments(
				openProjectIndex(MetaIndex.class, null), Collections.singleton(codeScopeName));
		// For example, 0 follows the CPPCHECK_PREMIUM_LICENSED toggle, 1 forces premium, and 2 or
		// any other value such as 7 or -1 selects open-source cppcheck.
		boolean useCppcheckPremium = switch (generateForCppcheckPremium) {
			case 0 -> EFeatureToggle.CPPCHECK_PREMIUM_LICENSED.isEnabled();
			case 1 -> true;
			default -> false;
		};

		runner.prepareAndRunCppcheck(Collections.singletonList(subjectElement), new CanonicalFile(targetDir),
				selectedChecks, enabledChecksForCRegex, globalCompilerArguments, true, includeHandler,
				useCppcheckPremium);

		// Echoes directoryPath as the caller passed it, not the resolved directory.
		return "Prepared the setup in " + directoryPath
				+ ". Execute the command listed in check/CppcheckCommand.txt to run the setup.";
	}

	/**
	 * Returns an empty string when the parameter is missing; otherwise it converts the value and
	 * throws TypeConversionException if the value does not fit.
	 */
	private static String extractEnabledChecksForC(TriggerDescription.Parameters<String> triggerParameters)
			throws TypeConversionException {
		Optional<TriggerDescription.Parameter<String>> parameter = triggerParameters.getParameter(
				"enabled-checks-for-c-regex");
		if (parameter.isEmpty()) {
			return "";
		}
		// The anonymous TypeReference subclass keeps the generic target type at runtime, which
		// lets the conversion know what to produce.
		return parameter.get().as(new TypeReference<>() {
			// this is done for parsing a generic type
		});
	}

	/**
	 * Returns an empty list when the parameter is missing; otherwise it converts the value into a
	 * list of check names.
	 */
	private static List<String> extractSelectedChecks(TriggerDescription.Parameters<String> triggerParameters)
			throws TypeConversionException {
		Optional<TriggerDescription.Parameter<String>> parameter = triggerParameters.getParameter("checks");
		if (parameter.isEmpty()) {
			return Collections.emptyList();
		}
		return parameter.get().as(new TypeReference<>() {
			// this is done for parsing a generic type
		});
	}

	/**
	 * Looks up the trigger by the simple class name of CppcheckSynchronizer; both extract methods
	 * depend on the parameter names asserted here.
	 */
	private TriggerDescription determineTriggerProperties() throws StorageException {
		TriggerDescription cppcheckTriggerDescriptor = openProjectIndex(TriggerIndex.class, null).getTrigger(
				CppcheckSynchronizer.class.getSimpleName());
		if (cppcheckTriggerDescriptor == null) {
			throw new IllegalArgumentException(
					"Did not find a CppcheckSynchronizer to determine enabled checks and options.");
		}
		// Because both keys are asserted here, a renamed option fails loudly instead of making the
		// extract methods fall back to empty values.
		CCSMAssert.isTrue(cppcheckTriggerDescriptor.getTriggerParameters().getParameterKeys().containsAll(
						Arrays.asList("checks", "enabled-checks-for-c-regex")),
				"Options of CppcheckSynchronizer have been renamed.");
		return cppcheckTriggerDescriptor;
	}
}
