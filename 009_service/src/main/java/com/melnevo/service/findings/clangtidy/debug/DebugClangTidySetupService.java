/*
 * Builds a reproducible clang-tidy run for one file of a project at a chosen commit. It either
 * writes the result to a directory the caller names or streams it back as a ZIP download. Both
 * REST endpoints funnel into createToolSetupInDirectory. That method reads the file's token
 * element and resolves its code scope, then takes checks and options from the registered
 * ClangTidySynchronizer trigger. It hands these to ClangTidyRunner with an include handler built
 * from several project indexes and one global index. The ZIP variant works in a fresh temporary
 * directory and deletes it once streaming ends.
 */
package com.melnevo.service.findings.clangtidy.debug;

import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.core.runtime.impl.analysis.TriggerIndex;
import com.melnevo.index.findings.CppIncludeHandler;
import com.melnevo.index.findings.clangtidy.ClangTidyRunner;
import com.melnevo.index.findings.clangtidy.ClangTidySynchronizer;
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
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import eu.galriro.check.framework.scanner.ELanguage;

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
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.archivers.zip.Zip64Mode;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.reflect.TypeConversionException;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Allows to set up a clang-tidy debug environment from a code scope and saves it to disk. Can be used for debugging why
 * clang-tidy violations are not created by clang-tidy for a given file.
 */
@Path("api/projects/{project}/clang-tidy/debug/execution-setup")
public class DebugClangTidySetupService extends ApiBase {

	/**
	 * Name of the query parameter that carries the target directory for the disk endpoint.
	 */
	@VisibleForTesting
	public static final String TARGET_DIRECTORY_PARAM_NAME = "targetDir";

	private static final String TARGET_DIRECTORY_PARAM_DESCRIPTION =
			"The directory in which the service will store the execution environment. All current files in the "
					+ "directory will be deleted. The service requires admin permission since this can be abused.";

	/**
	 * Admin-only endpoint that writes the setup to a server-side directory and returns only a
	 * plain status message.
	 */
	@GET
	@Path("disk/{uniformPath: .*}")
	@Operation(summary = "Stores a clang-tidy execution setup for the given uniform path in the given directory. The "
			+ "file ClangTidyCommand.txt contains the exact command we execute to run clang-tidy.", description = "Stores a clang-tidy execution setup for the given uniform path in the given directory.", tags = {
			"Source Code"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String storeExecutionSetup(@PathParam("uniformPath") UniformPath uniformPath,
			@QueryParam(TARGET_DIRECTORY_PARAM_NAME) @Parameter(description = TARGET_DIRECTORY_PARAM_DESCRIPTION) String directoryPath,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit)
			throws StorageException, IOException, TypeConversionException {
		// The directory is prepared before any setup file is written, so the runner's output does
		// not mix with earlier content; per the parameter description, existing files there are
		// deleted.
		File targetDir = SetupVerificationServiceUtils.setupCleanTargetDir(directoryPath);

		createToolSetupInDirectory(uniformPath, commit, targetDir);

		// The message echoes the caller's raw directoryPath string, not the resolved targetDir.
		return "Prepared the setup in " + directoryPath
				+ ". Execute the command listed in check/ClangTidyCommand.txt to run the setup.";
	}

	/**
	 * Same setup as the disk endpoint, but the caller chooses no directory; the result comes back
	 * as a ZIP attachment.
	 */
	@GET
	@Path("zip/{uniformPath: .*}")
	@Produces("application/zip")
	@Operation(summary = "Returns a clang-tidy execution setup for the given uniform path as a ZIP file. The file "
			+ "ClangTidyCommand.txt contains the exact command we execute to run clang-tidy.", description = "Returns a clang-tidy execution setup for the given uniform path as a ZIP file.", tags = {
			"Source Code"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public Response getExecutionSetupAsZip(@PathParam("uniformPath") UniformPath uniformPath,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit)
			throws StorageException, IOException, TypeConversionException {
		// A new temporary directory starts empty, so no clearing step is needed here.
		File targetDir = Files.createTempDirectory("clang-tidy-setup").toFile();

		createToolSetupInDirectory(uniformPath, commit, targetDir);

		// The lambda runs only when the response body is written, after this method has returned,
		// so the temporary directory must still exist then; the finally block removes it even when
		// zipping fails.
		StreamingOutput streamingOutput = output -> {
			// Closing the ZIP stream writes the archive's central directory and closes the
			// buffered and underlying response streams.
			try (ZipArchiveOutputStream zipOutputStream = new ZipArchiveOutputStream(new BufferedOutputStream(output))) {
				// An empty prefix places the directory's children at the archive root.
				addDirectoryToZip(targetDir, zipOutputStream, "");
			} finally {
				FileUtils.deleteDirectory(targetDir);
			}
		};

		// For a path whose last segment is foo.cpp, the download is named
		// clang-tidy-setup_foo.cpp.zip.
		return ResponseUtils.getFileDownloadResponse(streamingOutput, MoreMediaTypes.APPLICATION_ZIP_TYPE,
				"clang-tidy-setup_" + uniformPath.getLastSegment() + ".zip");
	}

	/** Prepares the clang-tidy execution setup for the given file in the target directory. */
	private void createToolSetupInDirectory(UniformPath uniformPath, UnresolvedCommitDescriptor commit, File targetDir)
			throws StorageException, TypeConversionException, IOException {
		// Derived from the optional "t" parameter; the same option is passed to the content,
		// basic, compile-command and path-lookup indexes so they all read the same commit, while
		// MetaIndex and TriggerIndex are opened without it.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		TokenElementInfo subjectElement = openProjectIndex(TokenElementIndex.class, "content", historyAccessOption)
				.getTokenElement(uniformPath);
		// Fails with the path and commit in the message before anything is written to targetDir.
		if (subjectElement == null) {
			throw new IllegalArgumentException("Could not find file " + uniformPath + " in commit " + commit);
		}
		// The code scope selects which of the scope-aware trigger parameter values below apply to
		// this file.
		CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(subjectElement);
		// The three parameter keys read below are the ones determineTriggerProperties asserts to
		// exist.
		TriggerDescription.Parameters<String> triggerParameters = determineTriggerProperties().getTriggerParameters();
		CodeScopeAware<PairList<String, String>> checkOptions = ToolSetupDebugServiceUtils.loadCodeScopeAwarePairListParameter(
				triggerParameters, "check-options", codeScopeName);
		CodeScopeAware<List<String>> selectedChecks = ToolSetupDebugServiceUtils.loadCodeScopeAwareListParameter(
				triggerParameters, "checks", codeScopeName);
		CodeScopeAware<String> enabledChecksForCRegex = ToolSetupDebugServiceUtils.loadStringParameter(triggerParameters,
				"enabled-checks-for-c-regex", codeScopeName);
		// Combines the selected checks with the C-specific regex into one selector per language,
		// computed only for this file's scope.
		CodeScopeAware<Map<ELanguage, String>> checkSelectorByLanguage = ClangTidySynchronizer.buildCheckSelectorsForCodeScopes(
				selectedChecks, enabledChecksForCRegex, Collections.singleton(codeScopeName));

		// Global compiler include-directory arguments come from the MetaIndex, again restricted to
		// the single scope.
		CodeScopeAware<List<String>> globalCompilerArguments = CppIncludeHandler.determineGlobalCompilerIncludeDirArguments(
				openProjectIndex(MetaIndex.class, null), Collections.singleton(codeScopeName));

		CppIncludeHandler includeHandler = createCppIncludeHandler(historyAccessOption, uniformPath);
		// Each scope's check-option pair list is turned into a map before the runner receives it.
		ClangTidyRunner runner = new ClangTidyRunner(checkOptions.map(PairList::toMap));
		// Only the subject element is passed, so the prepared setup covers exactly that one file,
		// written into the target directory.
		runner.prepareAndRunClangTidy(Collections.singletonList(subjectElement), new CanonicalFile(targetDir),
				checkSelectorByLanguage, globalCompilerArguments, true, includeHandler);
	}

	/**
	 * Wires the indexes that the include handler needs to resolve a C/C++ file's includes and
	 * compile commands at the requested commit.
	 */
	private CppIncludeHandler createCppIncludeHandler(HistoryAccessOption historyAccessOption, UniformPath uniformPath)
			throws StorageException {
		// The cache is limited to the single requested path, which is the only element analyzed.
		TokenElementIndexCache contentIndexCache = new TokenElementIndexCache(
				openProjectIndex(TokenElementIndex.class, "content", historyAccessOption),
				Collections.singletonList(uniformPath));
		BasicTokenElementIndex basicContentIndex = openProjectIndex(BasicTokenElementIndex.class, historyAccessOption);

		CompileCommandIndex compileCommandIndex = openProjectIndex(CompileCommandIndex.class, historyAccessOption);
		PathLookupIndex pathLookupIndex = openProjectIndex(PathLookupIndex.class, historyAccessOption);

		// System include resolution combines project metadata with a global cache index shared
		// across projects.
		MetaIndex metaIndex = openProjectIndex(MetaIndex.class, null);
		SystemIncludeFileCacheIndex systemIncludeFileCacheIndex = openGlobalIndex(SystemIncludeFileCacheIndex.class);
		SystemIncludeFileLookup systemIncludeFileLookup = SystemIncludeFileLookup.create(metaIndex, systemIncludeFileCacheIndex);
		// File includes are resolved against the commit-specific path lookup together with the
		// system include lookup.
		FileIncludeLookup fileIncludeLookup = new FileIncludeLookup(pathLookupIndex, systemIncludeFileLookup);

		// The lock provider from serviceInfo is handed over so the handler can coordinate its
		// index access.
		return new CppIncludeHandler(contentIndexCache, basicContentIndex, compileCommandIndex, fileIncludeLookup,
				serviceInfo.getLockProvider());
	}

	/** Recursively adds the contents of a directory to a ZIP archive. */
	public static void addDirectoryToZip(File directory, ZipArchiveOutputStream zipOutputStream, String path) throws IOException {
		// Zip64 extensions are used only when an entry or the archive exceeds classic ZIP limits;
		// the call repeats on each recursion with the same setting.
		zipOutputStream.setUseZip64(Zip64Mode.AsNeeded);
		// listFiles returns null when the argument is not a directory or cannot be read; such a
		// directory then adds nothing.
		File[] files = directory.listFiles();
		if (files == null) {
			return;
		}

		for (File file : files) {
			// With path "" and a file named check the entry is "check"; with path "check" and a
			// file a.txt it is "check/a.txt", using "/" as the ZIP separator on any OS.
			String entryPath = path.isEmpty() ? file.getName() : path + "/" + file.getName();
			// Directories get no entry of their own, so an empty directory does not appear in the
			// archive.
			if (file.isDirectory()) {
				// Recursively add subdirectories
				addDirectoryToZip(file, zipOutputStream, entryPath);
			} else {
				// Add files to the zip
				zipOutputStream.putArchiveEntry(new ZipArchiveEntry(entryPath));
				// The file's bytes become the body of the entry just opened; the input stream is
				// closed per file.
				try (FileInputStream inputStream = new FileInputStream(file)) {
					IOUtils.copy(inputStream, zipOutputStream);
				}
				// Each entry must be closed before the next putArchiveEntry call.
				zipOutputStream.closeArchiveEntry();
			}
		}
	}

	/** Returns the trigger that has been registered for ClangTidySynchronizer. */
	private TriggerDescription determineTriggerProperties() throws StorageException {
		// The trigger is looked up by the synchronizer's simple class name,
		// "ClangTidySynchronizer".
		TriggerDescription clangTidyTriggerDescriptor = openProjectIndex(TriggerIndex.class, null).getTrigger(
				ClangTidySynchronizer.class.getSimpleName()
		);
		// Without a registered trigger, no checks or options can be determined, so the request
		// fails here.
		if (clangTidyTriggerDescriptor == null) {
			throw new IllegalArgumentException("Did not find a ClangTidySynchronizer to determine enabled checks and options.");
		}
		// Guards the literal keys used in createToolSetupInDirectory: if any of the three is
		// missing, the assertion fails instead of silently loading nothing.
		CCSMAssert.isTrue(
				clangTidyTriggerDescriptor.getTriggerParameters().getParameterKeys()
						.containsAll(Arrays.asList("checks", "check-options", "enabled-checks-for-c-regex")),
				"Options of ClangTidySynchronizer have been renamed."
		);
		return clangTidyTriggerDescriptor;
	}
}
