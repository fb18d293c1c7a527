/*
 * Locates Node.js for linters that run on it. It runs the platform-specific node executable
 * through the shared availability check, which requires a zero exit code and stdout starting with
 * "v". It then resolves the executable's location on the PATH and parses the reported version,
 * returning both as one record. Failures of the check or the PATH lookup surface as a
 * ProjectConfigurationException.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

import java.nio.file.Path;
import java.util.function.Predicate;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.error.FormatException;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.io.ProcessUtils.ExecutionResult;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.system.SystemUtils;
import org.solmerio.lib.commons.version.Version;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Utility class for all linters that are run via Node.JS.
 */
public class NodeJsLinterUtils {

	@VisibleForTesting
	public static final String NODE_EXECUTABLE_UNIX = "node";
	@VisibleForTesting
	public static final String NODE_EXECUTABLE_WINDOWS = "node.exe";

	/**
	 * Chosen once when the class is loaded, based on the operating system the process runs on.
	 */
	public static final String NODE_EXECUTABLE = SystemUtils.isWindows() ? NODE_EXECUTABLE_WINDOWS : NODE_EXECUTABLE_UNIX;

	public static NodeJsInfo getNodeJSFromSystem() throws ProjectConfigurationException {
		return getNodeJSFromSystem(NODE_EXECUTABLE);
	}

	@VisibleForTesting
	static NodeJsInfo getNodeJSFromSystem(String executable) throws ProjectConfigurationException {
		try {
			Predicate<ExecutionResult> availabilityPredicate =
					result -> result.getReturnCode() == 0 && result.getStdout().startsWith("v");
			ExecutionResult processResult =
					AnalysisToolsConfigurationUtils.checkProgramAvailability(executable, null, availabilityPredicate,
							false, false);
			Path nodeLocation = ProcessUtils.getLocationForExecutableOnPath(executable);
			// A missing PATH entry is raised as the same exception type as a failed check, so
			// callers see one error path.
			if (nodeLocation == null) {
				throw new SolmeRioException(executable + " was not found on the PATH");
			}

			return new NodeJsInfo(parseVersion(processResult.getStdout()), nodeLocation);
		} catch (SolmeRioException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	@VisibleForTesting
	static Version parseVersion(String versionString) throws ProjectConfigurationException {
		try {
			// For stdout "v18.17.1\n", trimming gives "v18.17.1" and stripping the prefix gives
			// "18.17.1" to parse; a null string is treated as empty.
			return Version.parseVersion(StringUtils.stripPrefix(StringUtils.emptyIfNull(versionString).trim(), "v"));
		} catch (FormatException e) {
			// The message shows the raw string as received, before trimming or prefix removal.
			throw new ProjectConfigurationException(
					"Encountered unexpected Node.JS version string: %s".formatted(versionString), e);
		}
	}

	public record NodeJsInfo(Version version, Path nodeJsPath) {}
}
