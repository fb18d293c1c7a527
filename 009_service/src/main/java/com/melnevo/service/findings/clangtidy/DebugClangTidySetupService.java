/*
 * Writes a clang-tidy setup for a single project file into a caller-given directory, with
 * administrative permission required. It resolves the file at the requested commit, derives its
 * code scope and prepares an empty target directory. It then builds an include handler from the
 * project's content, compile command and path lookup indexes plus the global system include cache.
 * The enabled checks, check options and C check regex are read from the parameters of the
 * project's ClangTidySynchronizer trigger. All of this is handed to a ClangTidyRunner to prepare
 * and run clang-tidy in that directory, and the response points the caller to the command file
 * written there.
 */
package com.melnevo.service.findings.clangtidy;

import com.fasterxml.jackson.core.type.TypeReference;
import com.melnevo.core.analysis.configuration.TriggerDescription;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.permissions.roles.EGlobalPermission;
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
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import eu.galriro.check.framework.scanner.ELanguage;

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
import java.util.Optional;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.reflect.TypeConversionException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Set-up service for clang-tidy, stores an execution setup for a single file */
@Path("api/projects/{project}/debug/clang-tidy-execution-setup")
public class DebugClangTidySetupService extends ApiBase {

	/**
	 * The query parameter name and its description are constants so they can be used inside the
	 * annotations of the endpoint method.
	 */
	private static final String TARGET_DIRECTORY_PARAM_NAME = "targetDir";
	private static final String TARGET_DIRECTORY_PARAM_DESCRIPTION = "The directory in which the service will store the execution environment. All current files in the directory will be deleted. The service requires admin permission since this can be abused.";

	/** Prepares and runs clang-tidy for the given file in a clean target directory. */
	@GET
	@Path("{uniformPath: .*}")
	@Operation(summary = "Stores a clang-tidy execution setup for the given uniform path in the given directory. The file ClangTidyCommand.txt contains the exact command we execute to run clang-tidy.",
			   description = "Stores a clang-tidy execution setup for the given uniform path in the given directory.",
			   tags = {"Source Code"})
	@RequiresGlobalPermission(value = EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String storeExecutionSetup(@PathParam("uniformPath") UniformPath uniformPath,
									  @QueryParam(TARGET_DIRECTORY_PARAM_NAME) @Parameter(
											  description = TARGET_DIRECTORY_PARAM_DESCRIPTION) String directoryPath,
									  @QueryParam("t") @Parameter(
											  description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit)
			throws StorageException, IOException, TypeConversionException {
		// The content cache is limited to the single requested path and reads the content index at
		// the requested commit.
		TokenElementIndexCache contentIndexCache = new TokenElementIndexCache(
				openProjectIndex(TokenElementIndex.class, "content", determineHistoryOption(commit)),
				Collections.singletonList(uniformPath));

		TokenElementInfo subjectElement = contentIndexCache.getTokenElementInfo(uniformPath);
		// A file that is missing at the commit is rejected before the target directory is touched,
		// so a wrong path leaves the directory as it was.
		if (subjectElement == null) {
			throw new IllegalArgumentException("Could not find file " + uniformPath + " in commit " + commit);
		}

		// The code scope selects which per-scope values of the trigger configuration apply to this
		// file.
		CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(subjectElement);

		// This happens only after the file has been found; per the parameter description, existing
		// files in the directory are deleted.
		File targetDir = SetupVerificationServiceUtils
				.setupCleanTargetDir(directoryPath);

		// All historized project indexes share the same commit option, so includes and compile
		// commands match the file's version.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		BasicTokenElementIndex basicContentIndex = openProjectIndex(BasicTokenElementIndex.class, historyAccessOption);
		CompileCommandIndex compileCommandIndex = openProjectIndex(CompileCommandIndex.class, historyAccessOption);
		PathLookupIndex pathLookupIndex = openProjectIndex(PathLookupIndex.class, historyAccessOption);
		// The meta index is opened without a history option; together with the global system
		// include cache it resolves system includes.
		MetaIndex metaIndex = openProjectIndex(MetaIndex.class, (HistoryAccessOption) null);
		SystemIncludeFileCacheIndex systemIncludeFileCacheIndex = openGlobalIndex(SystemIncludeFileCacheIndex.class);
		SystemIncludeFileLookup systemIncludeFileLookup = SystemIncludeFileLookup.create(metaIndex,
				systemIncludeFileCacheIndex);
		FileIncludeLookup fileIncludeLookup = new FileIncludeLookup(pathLookupIndex, systemIncludeFileLookup);

		// determineTriggerProperties fails with IllegalArgumentException when the project has no
		// ClangTidySynchronizer trigger.
		TriggerDescription.Parameters<String> triggerParameters = determineTriggerProperties().getTriggerParameters();
		// When a parameter is absent, each extractor falls back to an empty default registered
		// only for this file's code scope.
		CodeScopeAware<PairList<String, String>> checkOptions = extractCheckOptions(triggerParameters, codeScopeName);
		CodeScopeAware<List<String>> selectedChecks = extractSelectedChecks(triggerParameters, codeScopeName);
		CodeScopeAware<String> enabledChecksForCRegex = extractEnabledChecksForC(triggerParameters, codeScopeName);

		CppIncludeHandler includeHandler = new CppIncludeHandler(
				contentIndexCache,
				basicContentIndex,
				compileCommandIndex,
				fileIncludeLookup, serviceInfo.getLockProvider()
		);

		// The check options of each code scope are converted from pairs to a map before they reach
		// the runner.
		ClangTidyRunner runner = new ClangTidyRunner(checkOptions.map(PairList::toMap));
		// Check selectors per language are built for this file's code scope only.
		CodeScopeAware<Map<ELanguage, String>> checkSelectorByLanguage = ClangTidySynchronizer.buildCheckSelectorsForCodeScopes(
				selectedChecks,
				enabledChecksForCRegex,
				Collections.singleton(codeScopeName));

		// Global compiler include arguments come from the unhistorized meta index and are also
		// limited to this code scope.
		CodeScopeAware<List<String>> globalCompilerArguments = CppIncludeHandler.determineGlobalCompilerIncludeDirArguments(openProjectIndex(
				MetaIndex.class,
				(HistoryAccessOption) null), Collections.singleton(codeScopeName));

		// The runner receives a list holding only the subject file, and writes into the cleaned
		// target directory.
		runner.prepareAndRunClangTidy(
				Collections.singletonList(subjectElement),
				new CanonicalFile(targetDir),
				checkSelectorByLanguage,
				globalCompilerArguments,
				true,
				includeHandler);

		// The command file path is relative to the target directory given by the caller.
		return "Prepared the setup in " + directoryPath + ". Execute the command listed in check/ClangTidyCommand.txt to run the setup.";
	}

	/**
	 * Reads the "enabled-checks-for-c-regex" trigger parameter. When it is absent, an empty regex
	 * is returned for this code scope only. When it is present, it is converted into a per-scope
	 * string through the Jackson type reference, and a failed conversion throws
	 * TypeConversionException.
	 */
	private static CodeScopeAware<String> extractEnabledChecksForC(TriggerDescription.Parameters<String> triggerParameters,
																   CodeScopeName codeScopeName) throws TypeConversionException {
		Optional<TriggerDescription.Parameter<String>> parameter = triggerParameters.getParameter(
				"enabled-checks-for-c-regex");
		if (parameter.isEmpty()) {
			return CodeScopeAware.from(codeScopeName, "");
		}
		return parameter.get().as(new TypeReference<>() {
		});
	}

	/**
	 * Reads the "checks" trigger parameter as a list of check names per code scope. When it is
	 * absent, an empty list is returned for this scope only. A failed conversion throws
	 * TypeConversionException.
	 */
	private static CodeScopeAware<List<String>> extractSelectedChecks(TriggerDescription.Parameters<String> triggerParameters,
																	  CodeScopeName codeScopeName)
			throws TypeConversionException {
		Optional<TriggerDescription.Parameter<String>> parameter = triggerParameters.getParameter(
				"checks");
		if (parameter.isEmpty()) {
			return CodeScopeAware.from(codeScopeName, Collections.emptyList());
		}
		return parameter.get().as(new TypeReference<>() {
		});
	}

	/**
	 * Reads the "check-options" trigger parameter as key/value pairs per code scope. When it is
	 * absent, an empty pair list is returned for this scope only. A failed conversion throws
	 * TypeConversionException.
	 */
	private static CodeScopeAware<PairList<String, String>> extractCheckOptions(TriggerDescription.Parameters<String> triggerParameters,
																				CodeScopeName codeScopeName) throws TypeConversionException {
		Optional<TriggerDescription.Parameter<String>> options = triggerParameters.getParameter(
				"check-options");
		if (options.isEmpty()) {
			return CodeScopeAware.from(codeScopeName, PairList.emptyPairList());
		}
		return options.get().as(new TypeReference<>() {
		});

	}

	/**
	 * The trigger is looked up under the simple class name of ClangTidySynchronizer, in the
	 * unhistorized trigger index.
	 */
	private TriggerDescription determineTriggerProperties() throws StorageException {
		TriggerDescription clangTidyTriggerDescriptor = openProjectIndex(TriggerIndex.class, (HistoryAccessOption) null)
				.getTrigger(ClangTidySynchronizer.class.getSimpleName());
		if (clangTidyTriggerDescriptor == null) {
			throw new IllegalArgumentException("Did not find a ClangTidySynchronizer to determine enabled checks and options.");
		}
		// All three parameter keys read by the extractors must exist in the trigger, otherwise the
		// assertion fails with the given message.
		CCSMAssert.isTrue(
				clangTidyTriggerDescriptor.getTriggerParameters().getParameterKeys()
						.containsAll(Arrays.asList("checks",
								"check-options",
								"enabled-checks-for-c-regex")),
				"Options of ClangTidySynchronizer have been renamed.");
		return clangTidyTriggerDescriptor;
	}
}
