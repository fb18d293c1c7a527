/*
 * Builds a cppcheck execution environment for one file of a project at a chosen commit, either in
 * a caller-given directory on disk or as a downloadable ZIP. Both REST endpoints delegate to
 * createToolSetupInDirectory, which resolves the file's token element and its code scope, and
 * reads the checks and C-regex option from the project's CppcheckSynchronizer trigger. It then
 * picks premium or open-source cppcheck and hands everything, plus an include handler built from
 * several project and global indexes, to CppcheckRunner. All indexes that depend on history are
 * opened with the same history option derived from the commit parameter.
 */
package com.melnevo.service.findings.cppcheck.debug;

import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.rest.MoreMediaTypes;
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
import com.melnevo.service.findings.clangtidy.ToolSetupDebugServiceUtils;
import com.melnevo.service.findings.clangtidy.debug.DebugClangTidySetupService;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.reflect.TypeConversionException;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.NonNull;

/**
 * Both endpoints sit under the project path segment and require the administrative global
 * permission, since one of them writes to an arbitrary server directory.
 */
@Path("api/projects/{project}/cppcheck/debug/execution-setup")
public class DebugCppcheckSetupService extends ApiBase {

	private static final String TARGET_DIRECTORY_PARAM_NAME = "targetDir";
	private static final String TARGET_DIRECTORY_PARAM_DESCRIPTION = "The directory in which the service will store the execution environment. All current files in the directory will be deleted. The service requires admin permission since this can be abused.";
	private static final String PREMIUM_PARAM_NAME = "generateForCppCheckPremium";
	/**
	 * Only 0 and 1 have special handling in the code: any other value, including 2 and negatives,
	 * selects open-source cppcheck. As a primitive int query parameter, an absent value arrives as
	 * 0 and so falls back to the instance default.
	 */
	private static final String PREMIUM_PARAM_DESCRIPTION = "Whether we should generate a setup for cppcheck premium. If not specified, we will use the default setting of the Melnevo instance. Values: 0-use default setting; 1-use cppcheck premium, 2-use open-source cppcheck.";

	/**
	 * Prepares the cppcheck run and stores the files for the given uniform path at the given commit in the provided
	 * directory. The file check/CppcheckCommand.txt contains the exact command configured for cppcheck analysis.
	 */
	@GET
	@Path("disk/{uniformPath: .*}")
	@Operation(summary = "Stores a cppcheck execution setup for the given uniform path in the given directory. The file CppcheckCommand.txt contains the exact command we execute to run cppcheck.", description = "Stores a cppcheck execution setup for the given uniform path in the given directory.", tags = {
			"Source Code"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String storeExecutionSetup(@PathParam("uniformPath") UniformPath uniformPath, @QueryParam(TARGET_DIRECTORY_PARAM_NAME) @Parameter(description = TARGET_DIRECTORY_PARAM_DESCRIPTION) String directoryPath,
									  @QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit,
									  @QueryParam(PREMIUM_PARAM_NAME) @Parameter(description = PREMIUM_PARAM_DESCRIPTION, required = false) int generateForCppcheckPremium)
			throws StorageException, IOException, TypeConversionException {

		// The setup is written into the directory returned by the shared helper, not directly into
		// directoryPath, so both endpoints prepare their target the same way before generation.
		File targetDir = SetupVerificationServiceUtils.setupCleanTargetDir(directoryPath);
		createToolSetupInDirectory(uniformPath, commit, targetDir, generateForCppcheckPremium);
		// The reply is plain text that echoes the requested path, so the caller knows where to
		// find check/CppcheckCommand.txt.
		return "Prepared the setup in " + directoryPath + ". Execute the command listed in check/CppcheckCommand.txt to run the setup.";
	}

	/**
	 * Prepares the cppcheck run and returns a zip file of the files for the given uniform path at the given commit.
	 * The zip contains a text file with the exact command configured for cppcheck analysis.
	 */
	@GET
	@Path("zip/{uniformPath: .*}")
	@Produces({"application/zip"})
	@Operation(summary = "Returns a cppcheck execution setup for the given uniform path as a ZIP file. The file CppcheckCommand.txt contains the exact command we execute to run cppcheck.", description = "Returns a cppcheck execution setup for the given uniform path as a ZIP file.", tags = {
			"Source Code"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public Response getExecutionSetupAsZip(@PathParam("uniformPath") UniformPath uniformPath,
										   @QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit,
										   @QueryParam(PREMIUM_PARAM_NAME) @Parameter(description = PREMIUM_PARAM_DESCRIPTION, required = false) int generateForCppcheckPremium)
			throws StorageException, IOException, TypeConversionException {

		// Each request gets its own fresh temporary directory, so concurrent ZIP downloads never
		// share files.
		File targetDir = Files.createTempDirectory("cppcheck-setup").toFile();
		createToolSetupInDirectory(uniformPath, commit, targetDir, generateForCppcheckPremium);

		// The lambda runs only when the framework writes the response body, after this method has
		// returned. The temp directory must therefore outlive the method and is deleted inside the
		// lambda's finally block, even when zipping fails midway.
		StreamingOutput streamingOutput = output -> {
			try (ZipArchiveOutputStream zipOutputStream = new ZipArchiveOutputStream(
					new BufferedOutputStream(output))) {
				// An empty prefix places the directory's contents at the root of the archive
				// rather than under a parent folder.
				DebugClangTidySetupService.addDirectoryToZip(targetDir, zipOutputStream, "");
			} finally {
				FileUtils.deleteDirectory(targetDir);
			}
		};

		// The download name is built from the last segment of the uniform path. For a last segment
		// main.cpp the file is cppcheck-setup_main.cpp.zip.
		return ResponseUtils.getFileDownloadResponse(streamingOutput, MoreMediaTypes.APPLICATION_ZIP_TYPE,
				"cppcheck-setup_" + uniformPath.getLastSegment() + ".zip");
	}

	/**
	 * Extracts toolchain setup from repository index and runs cppcheck in the provided situation.
	 */
	private void createToolSetupInDirectory(UniformPath uniformPath, UnresolvedCommitDescriptor commit, File targetDir, int generateForCppcheckPremium)
			throws StorageException, TypeConversionException, IOException {
		// The single history option is reused for every historized index opened below, so the
		// token element, compile commands and path lookups all reflect the same commit.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);

		TokenElementIndex tokenElementIndex = openProjectIndex(TokenElementIndex.class, "content", historyAccessOption);
		TokenElementInfo subjectElement = tokenElementIndex.getTokenElement(uniformPath);
		// A path unknown at that commit is reported as an argument error, with both the path and
		// the commit in the message.
		if (subjectElement == null) {
			throw new IllegalArgumentException("Could not find file " + uniformPath + " in commit " + commit);
		}
		// The code scope name selects which per-scope value of each trigger parameter and global
		// include argument applies to this file.
		CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(subjectElement);

		// The parameter keys read below are the ones whose presence determineTriggerProperties
		// asserts, so a missing key fails there first.
		TriggerDescription.Parameters<String> triggerParameters = determineTriggerProperties().getTriggerParameters();
		CodeScopeAware<List<String>> selectedChecks = ToolSetupDebugServiceUtils.loadCodeScopeAwareListParameter(triggerParameters, "checks", codeScopeName);
		CodeScopeAware<String> enabledChecksForCRegex = ToolSetupDebugServiceUtils.loadStringParameter(triggerParameters, "enabled-checks-for-c-regex", codeScopeName);
		// Global compiler include directories are resolved for this single code scope only.
		CodeScopeAware<List<String>> globalCompilerArguments = CppIncludeHandler.determineGlobalCompilerIncludeDirArguments(
				openProjectIndex(MetaIndex.class, null), Collections.singleton(codeScopeName));

		// The mapping is: 0 defers to the CPPCHECK_PREMIUM_LICENSED feature toggle, 1 forces
		// premium, and every other value yields false.
		boolean useCppcheckPremium = switch (generateForCppcheckPremium) {
			case 0 ->
					// 0 means we should use the default setting
					EFeatureToggle.CPPCHECK_PREMIUM_LICENSED.isEnabled();
			case 1 -> true;
			default -> false;
		};
		// The include handler is built with the same history option as the content index, so
		// includes resolve against the same commit as the analyzed file.
		CppIncludeHandler includeHandler = createCppIncludeHandler(historyAccessOption, uniformPath);
		// Only the requested element is passed in a one-element list, so the generated setup and
		// command cover this file alone. The check list and C-regex are narrowed to this file's
		// code scope before the call.
		new CppcheckRunner().prepareAndRunCppcheck(Collections.singletonList(subjectElement),
				new CanonicalFile(targetDir), selectedChecks.getValue(codeScopeName),
				enabledChecksForCRegex.getValue(codeScopeName), globalCompilerArguments, true, includeHandler,
				useCppcheckPremium);
	}

	/**
	 * Assembles the include handler from project indexes at the given history option, plus a
	 * global system-include cache. The requested path is the only one the content cache is seeded
	 * with.
	 */
	private @NonNull CppIncludeHandler createCppIncludeHandler(HistoryAccessOption historyAccessOption,
			UniformPath uniformPath) throws StorageException {
		// The cache is limited to the single requested path, which is the only element analyzed.
		TokenElementIndexCache contentIndexCache = new TokenElementIndexCache(
				openProjectIndex(TokenElementIndex.class, "content", historyAccessOption),
				Collections.singletonList(uniformPath));
		// The basic content, compile command and path lookup indexes are opened at the commit's
		// history option, like the content index above.
		BasicTokenElementIndex basicContentIndex = openProjectIndex(BasicTokenElementIndex.class, historyAccessOption);
		CompileCommandIndex compileCommandIndex = openProjectIndex(CompileCommandIndex.class, historyAccessOption);
		PathLookupIndex pathLookupIndex = openProjectIndex(PathLookupIndex.class, historyAccessOption);
		// The meta index is opened with a null history option, as it is in
		// createToolSetupInDirectory.
		MetaIndex metaIndex = openProjectIndex(MetaIndex.class, null);
		SystemIncludeFileCacheIndex systemIncludeFileCacheIndex = openGlobalIndex(SystemIncludeFileCacheIndex.class);
		// System include resolution combines project metadata with the instance-wide cache index.
		// The file-level lookup below layers project path lookups on top of it.
		SystemIncludeFileLookup systemIncludeFileLookup = SystemIncludeFileLookup.create(metaIndex, systemIncludeFileCacheIndex);
		FileIncludeLookup fileIncludeLookup = new FileIncludeLookup(pathLookupIndex, systemIncludeFileLookup);
		// The service's lock provider is passed through, so the handler uses the same lock
		// provider as the rest of the service.
		return new CppIncludeHandler(contentIndexCache, basicContentIndex, compileCommandIndex, fileIncludeLookup,
				serviceInfo.getLockProvider());
	}

	/**
	 * Returns the TriggerDescription for the CppcheckSynchronizer in the current project.
	 * From this, we can e.g. determine the enabled checks and additional arguments.
	 */
	private TriggerDescription determineTriggerProperties() throws StorageException {
		// The trigger is found by the synchronizer's simple class name, so the key is the string
		// CppcheckSynchronizer.
		TriggerDescription cppcheckTriggerDescriptor = openProjectIndex(TriggerIndex.class, null)
				.getTrigger(CppcheckSynchronizer.class.getSimpleName());
		// A project without a configured cppcheck trigger cannot supply checks or options, so the
		// request is rejected as an argument error.
		if (cppcheckTriggerDescriptor == null) {
			throw new IllegalArgumentException("Did not find a CppcheckSynchronizer to determine enabled checks and options.");
		}
		// Both parameter keys that createToolSetupInDirectory reads must be present. If either is
		// missing, the request fails here with a clear message rather than later, when the
		// parameters are loaded.
		CCSMAssert.isTrue(cppcheckTriggerDescriptor.getTriggerParameters().getParameterKeys()
						.containsAll(Arrays.asList("checks", "enabled-checks-for-c-regex")),
				"Options of CppcheckSynchronizer have been renamed.");
		// The whole descriptor is returned; callers take its trigger parameters and read the
		// per-scope values themselves.
		return cppcheckTriggerDescriptor;
	}

}
