/*
 * Static helpers that prepare C/C++ files for an external analysis run and run the analysis jobs.
 * computeRelevantIncludeFilesMap resolves the transitive includes of each analyzed file.
 * loadFileContents then collects the text of those files and their includes, keyed by uniform
 * path, and writeFiles saves that text into a code directory. loadFileContents needs an entry in
 * the include map for every analyzed file. Jobs wrapped by priorityRunnable are run by
 * executeJobsInParallel, which blocks until each one has finished.
 */
package com.melnevo.index.findings;

import com.melnevo.index.findings.clangtidy.ShallowCodeFileRepresentation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.concurrent.IPriorityRunnable;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** Base class for the clang-tidy and cppcheck runners. */
public abstract class ClangTidyAndCppcheckRunnerBase {
	/** Logger. */
	protected static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Returns a concatenated list of local compiler arguments and global compiler
	 * arguments.
	 */
	public static List<String> concatenateCompilerArguments(List<String> localCompilerArguments,
			List<String> globalCompilerArguments) {
		// Local arguments come first and global ones follow: [-DX] and [-I.] give [-DX, -I.].
		// Copying into a new list leaves both inputs unchanged.
		List<String> result = new ArrayList<>(localCompilerArguments);
		result.addAll(globalCompilerArguments);
		return result;
	}

	/** Loads the file content of the files to analyze and their includes. */
	protected static Map<String, ShallowCodeFileRepresentation> loadFileContents(
			List<BasicTokenElementInfo> filesToAnalyze,
			Map<String, Set<CppIncludeHandler.IncludeFile>> relevantIncludeFilesMap,
			CppIncludeHandler includeHandler) throws StorageException {
		Set<String> writtenUniformPaths = new HashSet<>();
		Map<String, ShallowCodeFileRepresentation> fileContents = new HashMap<>();
		for (BasicTokenElementInfo element : filesToAnalyze) {
			// A path already added, as an analyzed file or as an include of an earlier one, is
			// skipped, so the first content stored for it is kept.
			if (writtenUniformPaths.contains(element.getUniformPath())) {
				continue;
			}

			fileContents.put(element.getUniformPath(),
					ShallowCodeFileRepresentation.fromBasicTokenElementInfo(element));
			writtenUniformPaths.add(element.getUniformPath());

			// There is no null check, so the map must hold an entry for this path, as
			// computeRelevantIncludeFilesMap provides for every analyzed file.
			Set<CppIncludeHandler.IncludeFile> relevantIncludeFiles = relevantIncludeFilesMap.get(element.getUniformPath());
			for (CppIncludeHandler.IncludeFile includedFile : relevantIncludeFiles) {

				// The handler caches loaded includes, so an include shared by several files is
				// fetched from the index once.
				ShallowCodeFileRepresentation includeElement = includeHandler
						.loadIncludeElement(includedFile.uniformPath());
				writtenUniformPaths.add(includeElement.uniformPath());
				fileContents.put(includeElement.uniformPath(),
						includeElement);
			}
		}
		return fileContents;
	}

	/** Writes the file to the output directory. */
	public static void writeFiles(Collection<ShallowCodeFileRepresentation> fileContents, File codeDirectory)
			throws IOException {
		for (ShallowCodeFileRepresentation file : fileContents) {
			String uniformPath = file.uniformPath();
			String content = file.textContent();
			CppFileUtils.saveFile(uniformPath, content, codeDirectory);
		}
	}

	/** Compute the relevant include files for each file that should be analyzed. */
	public static Map<String, Set<CppIncludeHandler.IncludeFile>> computeRelevantIncludeFilesMap(
			Collection<BasicTokenElementInfo> filesToAnalyze,
			CppIncludeHandler includeHandler,
			Map<String, List<String>> resolvedIncludeSearchPathsByUniformPath) throws StorageException {
		HashMap<String, Set<CppIncludeHandler.IncludeFile>> relevantIncludeFilesMap = new HashMap<>();

		for (BasicTokenElementInfo element : filesToAnalyze) {
			// A file with no entry gets no search paths. Absolute paths are dropped, so
			// [/usr/include, src/inc] becomes [src/inc].
			List<String> resolvedIncludeSearchPaths = resolvedIncludeSearchPathsByUniformPath
					.getOrDefault(element.getUniformPath(), List.of())
					.stream().filter(path -> !FileSystemUtils.isAbsolutePath(path)).toList();

			// Each file gets a fresh seen set, so includes already visited for another file are
			// still collected here.
			Set<CppIncludeHandler.IncludeFile> relevantIncludeFiles = includeHandler
					.determineRelevantIncludeFiles(element, new HashSet<>(), resolvedIncludeSearchPaths);
			relevantIncludeFilesMap.put(element.getUniformPath(), relevantIncludeFiles);
		}
		return relevantIncludeFilesMap;
	}

	/** Executes the jobs in parallel and waits for them to complete. */
	public static void executeJobsInParallel(List<Runnable> jobs, ExecutorService jobExecutor,
			String runnerName) {
		// Every job is submitted before any wait, so the jobs can run concurrently.
		List<Future<?>> futures = jobs.stream().map(jobExecutor::submit).toList();
		for (Future<?> future : futures) {
			try {
				future.get();
			} catch (InterruptedException e) {
				// This restores the interrupt flag, and the break stops waiting. Jobs already
				// submitted are not cancelled.
				Thread.currentThread().interrupt();
				LOGGER.error("Thread interrupted while running {}", runnerName, e);
				break;
			} catch (ExecutionException e) {
				// A failed job is logged with its cause, and waiting continues with the remaining
				// futures.
				LOGGER.error("Job execution failed in {}", runnerName, e.getCause());
			}
		}
	}

	/**
	 * Converts a regular {@link Runnable} to an {@link IPriorityRunnable}.
	 */
	public static IPriorityRunnable priorityRunnable(Runnable runnable, boolean isPreCommitAnalysis) {
		// Normal analyses get priority 0 and pre-commit analyses get 1.
		int priority = 0;
		if (isPreCommitAnalysis) {
			// pre-commit analyses get a higher priority
			priority++;
		}

		return IPriorityRunnable.of(runnable, priority);
	}
}
