/*
 * Provides static helpers for C tool integration. Findings keyed by path are split into one
 * ListMap per code scope, using the scopes of the analyzed token elements. A tool executable can
 * be run briefly to capture its exit code and combined output. On an analysis timeout, the error
 * is logged, and if a backup directory is given, the tool setup and error log are copied there
 * first.
 */
package com.melnevo.index.findings;

import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.findings.clangtidy.ProcessWrapper;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.CodeScopeDetail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** Utilities for integrating C-based tools (mostly cppcheck and clang-tidy) */
public class IntegratedToolUtils {

	/**
	 * Separate findings according to their code scope.
	 *
	 * @param filesToAnalyze used to look up the code scope of files mentioned in the findings.
	 */
	public static @NonNull CodeScopeAware<ListMap<String, IndexFinding>> splitFindingsByCodeScope(
		List<TokenElementInfo> filesToAnalyze,
		ListMap<String, IndexFinding> findings) {
		// Collectors.toMap throws IllegalStateException if two elements share a uniform path, so
		// filesToAnalyze must hold each path once.
		Map<String, CodeScopeName> codeScopeNameMap = filesToAnalyze.stream()
			.collect(Collectors.toMap(BasicTokenElementInfo::getUniformPath,
				CodeScopeDetail::getCodeScopeNameFromTokenElement));

		CodeScopeAware<ListMap<String, IndexFinding>> findingsByCodeScope = CodeScopeAware.empty();
		for (String uniformPath : findings.getKeys()) {
			CodeScopeName codeScopeName = codeScopeNameMap.get(uniformPath);
			// A scope's ListMap is created the first time one of its paths appears, so later paths
			// of the same scope are added to that map.
			if (!findingsByCodeScope.contains(codeScopeName)) {
				findingsByCodeScope.setValue(codeScopeName, new ListMap<>());
			}
			List<IndexFinding> findingsForPath = findings.getCollection(uniformPath);
			// All findings of the path go in together, keyed by the path, so the ListMap returned
			// per scope keeps the same keys as the input.
			findingsByCodeScope.getValue(codeScopeName).addAll(uniformPath, findingsForPath);
		}
		return findingsByCodeScope;
	}

	/**
	 * Returns the process exit code paired with everything it wrote to standard output and
	 * standard error.
	 */
	public static Pair<Integer, String> getNonAnalysisCommandLineOutput(String executableName, String... options) {
		ProcessWrapper process = new ProcessWrapper(executableName);
		for (String parameter : options) {
			process.addArgument(parameter);
		}

		// process has not been started yet, but the value is there later.
		StringBuffer combinedOut = new StringBuffer();

		// Both consumers append to one buffer, so the two streams end up in a single string with
		// each line ending in a newline.
		process.setOutputConsumer(line -> combinedOut.append(line).append("\n"));
		process.setErrorConsumer(line -> combinedOut.append(line).append("\n"));

		int returnCode = process.runWithTimeout(1); // very short timeout, no infinite loops allowed here.

		return new Pair<>(returnCode, combinedOut.toString());
	}

	public static void reportTimeout(String errorMessage, String fullErrorLog, String mainFile,
									 List<File> toolSetupDirectories, String toolName,
									 @Nullable File timeoutSetupBackupDir) {
		// The caller's message gets the compilation unit appended, so every log entry below names
		// the file that timed out.
		errorMessage = errorMessage
			+ " Timeout while analyzing compilation unit "
			+ mainFile + ". We may be missing findings.";
		if (timeoutSetupBackupDir == null) {
			ClangTidyAndCppcheckRunnerBase.LOGGER.error(errorMessage);
		} else {
			// The result of mkdirs is ignored; if the directory is still missing,
			// createTempDirectory throws an IOException, which the catch below logs.
			timeoutSetupBackupDir.mkdirs();
			try {
				// Each call gets a fresh uniquely named directory under the backup directory, so
				// repeated timeouts never overwrite earlier backups.
				Path tempDir = Files.createTempDirectory(timeoutSetupBackupDir.toPath(), "backup_" + toolName);
				for (File sourceDirectory : toolSetupDirectories) {
					FileUtils.copyDirectoryToDirectory(sourceDirectory, tempDir.toFile());
				}

				FileSystemUtils.writeFile(tempDir.resolve("errorLog.txt"), fullErrorLog, StandardCharsets.UTF_8);
				// Only the first setup directory is named here, so toolSetupDirectories must not
				// be empty: get(0) would throw IndexOutOfBoundsException, which the IOException
				// handler does not catch.
				FileSystemUtils.writeFile(tempDir.resolve("info.txt"),
					"Backup of setup for " + toolName + " run on "
						+ mainFile + "\nOriginal (temp) setup dir: " + toolSetupDirectories.get(0),
					StandardCharsets.UTF_8);
				ClangTidyAndCppcheckRunnerBase.LOGGER.error(
					errorMessage + "\nBackup of the " + toolName + " setup copied to " + tempDir);
			} catch (IOException e) {
				ClangTidyAndCppcheckRunnerBase.LOGGER.error(errorMessage + "\nFailed to create temporary directory "
					+ "for storing setup backup in " + timeoutSetupBackupDir.getAbsolutePath(), e);
			}
		}
	}
}
