/*
 * Runs a Python module as a subprocess by invoking `python3 -m <module>` with caller-supplied
 * arguments, an optional working directory and a timeout. The command is built once per call,
 * optionally with a `COLUMNS` environment value, and both the command and its stdout/stderr are
 * logged at debug level. Static helpers check the interpreter itself, while
 * `executeVersionInfoRaw` asks the configured module for its version.
 */
package com.melnevo.index.findings;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.string.StringUtils;

public class PythonRunner {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Command used to invoke the Python 3 interpreter. */
	private static final String PYTHON_EXEC = "python3";

	private final String executable;
	/**
	 * Only values above zero set `COLUMNS`; the single-argument constructor passes 0, which leaves
	 * the environment untouched.
	 */
	private final int outputLineLength;

	public PythonRunner(String executable, int outputLineLength) {
		this.executable = executable;
		this.outputLineLength = outputLineLength;
	}

	public PythonRunner(String executable) {
		this(executable, 0);
	}

	private @NonNull ProcessBuilder getProcessBuilder(@Nullable File workingDir, String[] parameters) {
		ProcessBuilder pb = new ProcessBuilder(PYTHON_EXEC, "-m", executable);
		// Parameters follow `-m executable`, so they reach the module rather than the interpreter.
		Collections.addAll(pb.command(), parameters);

		if (outputLineLength > 0) {
			pb.environment().put("COLUMNS", String.valueOf(outputLineLength));
		}
		// A null directory makes the process inherit the JVM's working directory.
		pb.directory(workingDir);
		return pb;
	}

	public ProcessUtils.@NonNull ExecutionResult exec(@Nullable File workingDir, int timeout,
			String... parameters) throws IOException {
		ProcessBuilder processBuilder = getProcessBuilder(workingDir, parameters);
		// The supplier defers building the joined command string until debug logging is actually
		// enabled.
		LOGGER.debug((Supplier<?>) () -> "Executing: " + String.join(" ", processBuilder.command()));

		ProcessUtils.ExecutionResult result = ProcessUtils.executeOrThrow(processBuilder, null, timeout, IOException::new);
		LOGGER.debug((Supplier<?>) () -> "Execution result:\n--- STDOUT ---\n%s\n--- STDERR ---\n%s".formatted(result.getStdout(),
				result.getStderr()));
		return result;
	}

	public static @NonNull String executePythonVersionRaw() throws IOException {
		ProcessBuilder pb = new ProcessBuilder(PYTHON_EXEC, "--version");
		ProcessUtils.ExecutionResult result = ProcessUtils.executeOrThrow(pb, null, 10, IOException::new);
		return result.getStdout().trim();
	}

	public String executeVersionInfoRaw() throws IOException {
		ProcessUtils.ExecutionResult result = exec(null, 10, "--version");
		// Only the first line of the trimmed stdout is kept, with a fixed 10-second timeout.
		return StringUtils.getFirstLine(result.getStdout().trim());
	}

	public static void verifyPythonExecutable() throws SolmeRioException {
		try {
			// Only the interpreter is probed; the configured module is not checked here.
			executePythonVersionRaw();
		} catch (IOException e) {
			throw new SolmeRioException("Cannot execute '" + PYTHON_EXEC + "'. " +
					"Ensure that a compatible Python 3 is installed.", e);
		}
	}

}
