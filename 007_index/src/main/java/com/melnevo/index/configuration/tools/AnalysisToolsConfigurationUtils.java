package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

import java.io.File;
import java.io.IOException;
import java.util.function.Predicate;

import org.solmerio.lib.commons.io.DotNetUtils;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.system.SystemUtils;

/**
 * This class contains some utility methods for backend tool configurations and
 * integrations.
 */
public class AnalysisToolsConfigurationUtils {

	/**
	 * Assert program executable is available or throws a ProjectConfigurationException otherwise.
	 *
	 * @param executableName                  Identifying name for the executable (e.g. "pclp64" or "cppcheck"). Used in error messages.
	 * @param userSuppliedPath                Path under which the system will expect to find the executable. Can be null.
	 * @param executionErrorDetectionPredicate Predicate that analyses the execution result of the command "path --version" and returns whether the tool was available or not.
	 * @param isDotNetExecutable              Whether the executable is a DotNet executable.
	 * @param preventJemalloc                 Whether jemalloc should be prevented from being loaded via LD_PRELOAD.
	 * @return The execution's output if availability was successfully asserted.
	 * @throws ProjectConfigurationException Thrown in case availability could not be asserted.
	 */
	protected static ProcessUtils.ExecutionResult checkProgramAvailability(String executableName, String userSuppliedPath,
																		   Predicate<ProcessUtils.ExecutionResult> executionErrorDetectionPredicate,
																		   boolean isDotNetExecutable, boolean preventJemalloc) throws ProjectConfigurationException {
		// Without a user-supplied path, the bare executable name is run, so it is resolved through
		// the process search path.
		String executablePath = executableName;
		if (!StringUtils.isEmpty(userSuppliedPath)) {
			executablePath = userSuppliedPath;
			// A user-supplied path is checked for existence first, so a missing file gives a clear
			// message before any execution is attempted.
			if (!new File(userSuppliedPath).exists()) {
				throw new ProjectConfigurationException(executableName + " not found under path: " + userSuppliedPath);
			}
		}

		try {
			ProcessUtils.ExecutionResult executionResult;
			String[] cmd = { executablePath, "--version" };
			if (isDotNetExecutable) {
				executionResult = DotNetUtils.executeDotNet(cmd);
			} else {
				ProcessBuilder processBuilder = new ProcessBuilder(cmd);

				// Only the non-DotNet branch can clear LD_PRELOAD, so preventJemalloc has no
				// effect for DotNet executables.
				if (preventJemalloc) {
					preventUsageOfJemalloc(processBuilder);
				}

				executionResult = ProcessUtils.execute(processBuilder);
			}
			// The predicate returns true when the tool is available, so a false result is treated
			// as failure and up to 500 characters of the output go into the message.
			if (!executionErrorDetectionPredicate.test(executionResult)) {
				throw new ProjectConfigurationException("Could not execute %s (using path %s)\n%s".formatted(executableName,
						executablePath, executionResult.toLimitedString(500)));
			}
			return executionResult;
		} catch (IOException e) {
			throw new ProjectConfigurationException(
					"Could not execute %s (using path %s): %s".formatted(executableName, executablePath, e.getMessage()),
					e);
		}
	}

	/**
	 * In case we're running on a Linux system and in case the <code>LD_PRELOAD</code> variable was set to include
	 * <code>jemalloc</code>, this method clears the <code>LD_PRELOAD</code> variable in the environment of the given
	 * process builder.
	 */
	public static void preventUsageOfJemalloc(ProcessBuilder processBuilder) {
		// Only relevant on Linux
		if (!SystemUtils.isLinux()) {
			return;
		}

		String currentLdPreload = System.getenv("LD_PRELOAD");

		// LD_PRELOAD is cleared completely, not just its jemalloc entry, so any other preloaded
		// libraries are dropped for the child process as well.
		if (currentLdPreload != null && currentLdPreload.contains("jemalloc")) {
			processBuilder.environment().put("LD_PRELOAD", "");
		}
	}
}
