package org.solmerio.engine.dotnet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.io.ProcessUtils;

/**
 * Base class for running a .NET tool: either a native executable, run directly, or an assembly (<code>.dll</code>),
 * run through the <code>dotnet</code> host. Subclasses set the executable and pass the arguments.
 */
public abstract class DotnetExecutorBase {

	/** The command of the .NET host. */
	private static final String DOTNET_COMMAND = "dotnet";

	/** The command that starts the tool, without arguments. */
	private final List<String> command = new ArrayList<>();

	/**
	 * Sets the tool to run.
	 *
	 * @param executablePath
	 *            the path of the executable or assembly
	 * @param isNativeExecutable
	 *            whether the executable is run directly; otherwise it is run through the <code>dotnet</code> host
	 */
	protected void setExecutable(String executablePath, boolean isNativeExecutable) {
		command.clear();
		if (!isNativeExecutable) {
			command.add(DOTNET_COMMAND);
		}
		command.add(executablePath);
	}

	/** Returns the command that starts the tool, without arguments; empty while no executable is set. */
	protected List<String> getCommand() {
		return new ArrayList<>(command);
	}

	/**
	 * Runs the tool with the given arguments and waits for it to end.
	 *
	 * @return the result of the run
	 * @throws IOException
	 *             if the tool cannot be started
	 * @throws SolmeRioException
	 *             if no executable is set or the tool ends with a non-zero return code
	 */
	protected ProcessUtils.ExecutionResult execute(List<String> arguments) throws IOException, SolmeRioException {
		if (command.isEmpty()) {
			throw new SolmeRioException("No .NET executable set");
		}
		List<String> fullCommand = getCommand();
		fullCommand.addAll(arguments);
		ProcessUtils.ExecutionResult result = ProcessUtils.execute(new ProcessBuilder(fullCommand));
		if (result.getReturnCode() != 0) {
			throw new SolmeRioException("Execution of '" + String.join(" ", fullCommand) + "' failed with return code "
					+ result.getReturnCode() + ":\n" + result.getStderr() + "\n" + result.getStdout());
		}
		return result;
	}
}
