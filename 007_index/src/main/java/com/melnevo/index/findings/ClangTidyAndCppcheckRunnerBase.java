package com.melnevo.index.findings;

import com.melnevo.index.findings.clangtidy.ClangTidyRunner;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.IncludePathDetail;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Provides utility methods for running both ClangTidyRunner and CppcheckRunner.
 */
public abstract class ClangTidyAndCppcheckRunnerBase {
	protected static final Logger LOGGER = LogManager.getLogger();

	/** Concatenates local and global compiler arguments to a parameter list. */
	public static List<String> concatenateCompilerArguments(List<String> localCompilerArguments,
			List<String> globalCompilerArguments) {
		// Local arguments come first and global ones are appended, so per-file options precede the
		// global ones in the resulting command line.
		List<String> result = new ArrayList<>(localCompilerArguments);
		result.addAll(globalCompilerArguments);
		return result;
	}

	/**
	 * Loads all files to analyse in memory
	 *
	 * @param filesToAnalyze          The files to load content from
	 * @param relevantIncludeFilesMap The relevant include files
	 * @param includeHandler          Include handler that loads element content
	 * @return Map from uniformPath to {@link ClangTidyRunner.ShallowCodeFileRepresentation}
	 */
	public Map<String, ClangTidyRunner.ShallowCodeFileRepresentation> loadFileContents(
			List<? extends BasicTokenElementInfo> filesToAnalyze,
			Map<String, Set<CppIncludeHandler.IncludeFile>> relevantIncludeFilesMap,
			CppIncludeHandler includeHandler) throws StorageException {
		// Set of already written uniformPaths to avoid writing the same file
		// multiple times
		Set<String> writtenUniformPaths = new HashSet<>();
		Map<String, ClangTidyRunner.ShallowCodeFileRepresentation> fileContents = new HashMap<>();
		for (BasicTokenElementInfo element : filesToAnalyze) {
			// An element already written as an include of an earlier file is skipped, so its own
			// includes are not loaded again.
			if (writtenUniformPaths.contains(element.getUniformPath())) {
				continue;
			}
			fileContents.put(element.getUniformPath(), ClangTidyRunner.ShallowCodeFileRepresentation.fromBasicTokenElementInfo(element));
			writtenUniformPaths.add(element.getUniformPath());
			// Every analyzed path must be a key of the map; a missing entry yields null and the
			// loop below throws a NullPointerException.
			Set<CppIncludeHandler.IncludeFile> relevantIncludeFiles = relevantIncludeFilesMap.get(element.getUniformPath());
			for (CppIncludeHandler.IncludeFile includedFile : relevantIncludeFiles) {
				BasicTokenElementInfo includeElement = includeHandler
						.loadIncludeElement(includedFile.uniformPath());
				// Include files are marked as written so that a later analyzed file with the same
				// path is skipped; a path seen twice keeps the last content put.
				writtenUniformPaths.add(includeElement.getUniformPath());
				fileContents.put(includeElement.getUniformPath(), ClangTidyRunner.ShallowCodeFileRepresentation.fromBasicTokenElementInfo(includeElement));
			}
		}
		return fileContents;
	}

	/**
	 * Writes files to the given code directory, creating any structure needed
	 */
	public void writeFiles(Collection<ClangTidyRunner.ShallowCodeFileRepresentation> fileContents, File codeDirectory)
			throws IOException {
		for (ClangTidyRunner.ShallowCodeFileRepresentation file : fileContents) {
			String uniformPath = file.uniformPath();
			String content = file.textContent();
			CppFileUtils.saveFile(uniformPath, content, codeDirectory);
		}
	}

	/**
	 * Retrieves all files that are included by any file that is part of the
	 * files to analyze list.
	 *
	 * @param filesToAnalyze  List of files to analyze.
	 * @param includeHandler  The CppIncludeHandler to gather include file
	 *                        content.
	 * @return A map from the uniform path of each input file to the files it
	 * includes.
	 */
	public static Map<String, Set<CppIncludeHandler.IncludeFile>> computeRelevantIncludeFilesMap(
			Collection<TokenElementInfo> filesToAnalyze,
			CppIncludeHandler includeHandler) throws StorageException {
		HashMap<String, Set<CppIncludeHandler.IncludeFile>> relevantIncludeFilesMap = new HashMap<>();
		for (TokenElementInfo element : filesToAnalyze) {
			IncludePathDetail includePathDetail =
					CppIncludeHandler.getIncludePathDetail(element).orElse(null);
			Set<CppIncludeHandler.IncludeFile> relevantIncludeFiles = includeHandler
					.determineRelevantIncludeFiles(element, new HashSet<>(), includePathDetail);
			relevantIncludeFilesMap.put(element.getUniformPath(), relevantIncludeFiles);
		}
		return relevantIncludeFilesMap;
	}

	/** Runs all jobs on the given executor and waits for their completion. */
	public static void executeJobsInParallel(List<Callable<Void>> jobs, ExecutorService jobExecutor,
			String runnerName) {
		LOGGER.debug("Executing {} jobs for runner {}", jobs.size(), runnerName);
		try {
			// invokeAll blocks until every job has finished or thrown, so the futures are only
			// checked for completion, not for failure; exceptions inside jobs stay unreported
			// here.
			List<Future<Void>> futures = jobExecutor.invokeAll(jobs);
			if (futures.stream().anyMatch(future -> !future.isDone())) {
				LOGGER.error("Some " + runnerName
						+ " job was not completed (future was not done). "
						+ "ExecutorService.invokeAll violated it's contract.");
			}
		} catch (InterruptedException e) {
			// The interrupt flag is not restored, and the method returns normally, so callers
			// cannot tell that results are partial except from the log.
			LOGGER.error("Thread interrupted while running " + runnerName + ". Results might be incomplete.", e);
		}
		LOGGER.debug("Execution of the {} jobs for runner {} is finished", jobs.size(), runnerName);
	}
}
