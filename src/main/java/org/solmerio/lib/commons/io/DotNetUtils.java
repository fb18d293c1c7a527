package org.solmerio.lib.commons.io;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.SystemUtils;
import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Runs .NET executables: directly on Windows, and through the {@code dotnet} host on other platforms.
 */
public class DotNetUtils {

	/** The command of the .NET host. */
	private static final String DOTNET_COMMAND = "dotnet";

	private DotNetUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Creates a process builder that runs the .NET executable with the given arguments. */
	public static ProcessBuilder createDotNetProcessBuilder(String executablePath, String... arguments) {
		List<String> command = new ArrayList<>();
		if (!SystemUtils.IS_OS_WINDOWS) {
			command.add(DOTNET_COMMAND);
		}
		command.add(executablePath);
		command.addAll(Arrays.asList(arguments));
		return new ProcessBuilder(command);
	}

	/** Runs the command, whose first element is the .NET executable, and waits for it to end. */
	public static ProcessUtils.ExecutionResult executeDotNet(String[] command) throws IOException {
		return ProcessUtils.execute(
				createDotNetProcessBuilder(command[0], Arrays.copyOfRange(command, 1, command.length)));
	}

	/**
	 * Checks whether the .NET host can be run. Returns {@code null} if so, otherwise a message describing the
	 * problem. Always {@code null} on Windows, where .NET executables run directly.
	 */
	public static @Nullable String checkDotnetIsInstalled() {
		if (SystemUtils.IS_OS_WINDOWS) {
			return null;
		}
		try {
			ProcessUtils.ExecutionResult result = ProcessUtils.execute(new String[] { DOTNET_COMMAND, "--version" });
			if (result.getReturnCode() != 0) {
				return "The .NET installation could not be used ('dotnet --version' failed with return code "
						+ result.getReturnCode() + "): " + result.getStderr();
			}
			return null;
		} catch (IOException e) {
			return "No .NET installation found. Please make sure that 'dotnet' is on the PATH: " + e.getMessage();
		}
	}
}
