package com.melnevo.index.findings.clangtidy;

import com.melnevo.index.configuration.tools.AnalysisToolsConfigurationUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.io.ProcessUtils;

/**
 * Runs an external command, streaming its standard output and error line by line into consumers,
 * with a timeout.
 */
public class ProcessWrapper {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The format string for messages printed when a timeout occurs.
	 */
	private static final String TIMEOUT_MESSAGE_FORMAT_STRING = "Timeout (waited %s minutes) while running command: %s";

	/**
	 * The regex pattern for timeout messages.
	 *
	 * @see #TIMEOUT_MESSAGE_FORMAT_STRING
	 */
	public static final Pattern TIMEOUT_MESSAGE_PATTERN =
			Pattern.compile(String.format(TIMEOUT_MESSAGE_FORMAT_STRING, "\\d+", ".*"));

	private final List<String> command = new ArrayList<>();

	private Consumer<String> outputConsumer;
	private Consumer<String> errorConsumer;
	private File workingDirectory;

	/**
	 * Passes exceptions to the error consumer instead of writing them to the {@link Logger}.
	 */
	public boolean writeExceptionsToErrorOutput = false;
	private final Map<String, String> environmentVariables;
	private final boolean preventJemallocUsage;

	/**
	 * Creates a new ProcessWrapper that executes the given command with the given environment variables.
	 *
	 * @param exe                   the command to execute
	 * @param environmentVariables  environment variables to run the process with. They are added to the system's
	 *                              environment variables.
	 * @param preventJemallocUsage  whether to prevent the usage of jemalloc by the command.
	 */
	public ProcessWrapper(String exe, Map<String, String> environmentVariables, boolean preventJemallocUsage) {
		command.add(exe);
		this.environmentVariables = environmentVariables;
		this.preventJemallocUsage = preventJemallocUsage;
	}

	public ProcessWrapper(String exe) {
		// Uses an immutable empty map; it is only read when copied into the process environment.
		this(exe, Map.of());
	}

	public ProcessWrapper(String exe, Map<String, String> environmentVariables) {
		this(exe, environmentVariables, false);
	}

	public void addArgument(String argument) {
		command.add(argument);
	}

	/**
	 * Builds a readable command line for messages only; it is not used to start the process. A
	 * part with spaces is wrapped in single quotes, or double quotes if it has single ones, and
	 * left bare if it has both.
	 */
	public String getCommand() {
		List<String> commandParts = new ArrayList<>();

		for (String commandPart : command) {
			if (!commandPart.contains(" ")) {
				commandParts.add(commandPart);
				continue;
			}

			// parts containing spaces will be enclosed in quotes but might also already contain quotes
			boolean hasSingleQuotes = commandPart.contains("'");
			boolean hasDoubleQuotes = commandPart.contains("\"");
			if (!hasSingleQuotes) {
				commandParts.add("'" + commandPart + "'");
			} else if (hasSingleQuotes && !hasDoubleQuotes) {
				commandParts.add("\"" + commandPart + "\"");
			} else {
				commandParts.add(commandPart);
			}
		}

		return String.join(" ", commandParts);
	}

	/**
	 * Sets the consumer that receives lines from the process' standard output stream.
	 */
	public void setOutputConsumer(Consumer<String> outputConsumer) {
		this.outputConsumer = outputConsumer;
	}

	/**
	 * Sets the consumer that receives lines from the process' standard error stream.
	 */
	public void setErrorConsumer(Consumer<String> errorConsumer) {
		this.errorConsumer = errorConsumer;
	}

	/**
	 * Sets the working directory of the process.
	 */
	public void setWorkingDirectory(File workingDirectory) {
		this.workingDirectory = workingDirectory;
	}

	/**
	 * Executes the configured command and waits for it to finish or a timeout to elapse. On timeout, an exception is
	 * thrown.
	 *
	 * @return the returncode of the process.
	 */
	public int run(long timeoutMinutes) throws IOException, TimeoutException {
		// Both consumers must be set before running since each stream is drained by its own
		// reader.
		CCSMAssert.isNotNull(outputConsumer, "Tried to run a process without output stream consumer");
		CCSMAssert.isNotNull(errorConsumer, "Tried to run a process without error stream consumer");

		ProcessBuilder pb = new ProcessBuilder(command);
		// Added on top of the inherited environment, overriding variables with the same name.
		pb.environment().putAll(environmentVariables);
		if (preventJemallocUsage) {
			AnalysisToolsConfigurationUtils.preventUsageOfJemalloc(pb);
		}
		if (workingDirectory != null) {
			pb.directory(workingDirectory);
		}
		// The timeout is given in seconds, e.g. 5 minutes becomes 300.
		int returnCode = ProcessUtils.execute(pb, null, timeoutMinutes * 60,
				new ProcessOutputReader(outputConsumer), new ProcessOutputReader(errorConsumer));

		// -1 is taken as the timeout signal from ProcessUtils, so a process that itself exits with
		// -1 is also reported as a timeout.
		if (returnCode == -1) {
			throw new TimeoutException("Timeout while waiting for external clang-tidy process");
		}
		return returnCode;
	}

	private static void handleExceptionDuringProcessCall(Exception e, boolean writeExceptionsToErrorOutput,
														 Consumer<String> errorConsumer) {
		if (writeExceptionsToErrorOutput) {
			errorConsumer.accept(e.getMessage());
		} else {
			LOGGER.error(e);
		}
	}

	/**
	 * Never throws; returns -1 on an I/O failure or timeout after reporting it to the error
	 * consumer or the log.
	 */
	public int runWithTimeout(int timeoutMinutes) {
		int returnCode = -1;
		try {
			returnCode = run(timeoutMinutes);
		} catch (IOException e) {
			handleExceptionDuringProcessCall(e, writeExceptionsToErrorOutput, errorConsumer);
		} catch (TimeoutException e) {
			if (writeExceptionsToErrorOutput) {
				// The formatted message matches TIMEOUT_MESSAGE_PATTERN so readers of the error
				// output can recognize timeouts.
				errorConsumer.accept(String.format(TIMEOUT_MESSAGE_FORMAT_STRING, timeoutMinutes, getCommand()));
				errorConsumer.accept(e.getMessage());
			} else {
				LOGGER.error("Timeout (waited {} minutes) while running command: {}", timeoutMinutes, getCommand(), e);
			}
		}
		return returnCode;
	}

	/**
	 * Like runWithTimeout but lets the timeout propagate; an I/O failure still only gets reported
	 * and returns -1.
	 */
	public int runWithTimeoutException(int timeoutMinutes) throws TimeoutException {
		int returnCode = -1;
		try {
			returnCode = run(timeoutMinutes);
		} catch (IOException e) {
			handleExceptionDuringProcessCall(e, writeExceptionsToErrorOutput, errorConsumer);
		}
		return returnCode;
	}

	private static class ProcessOutputReader implements ProcessUtils.IStreamConsumer {

		private final Consumer<String> outputHandler;

		private ProcessOutputReader(Consumer<String> outputHandler) {
			CCSMAssert.isNotNull(outputHandler,
					"The outputHandler consumer of the ProcessOutputReader may not be null");
			this.outputHandler = outputHandler;
		}

		@Override
		public void consume(InputStream stream) throws IOException {
			// Decoded with the console charset; the stream is closed once fully read.
			try (BufferedReader reader =
						 new BufferedReader(new InputStreamReader(stream, ProcessUtils.CONSOLE_CHARSET))) {
				String line;

				while ((line = reader.readLine()) != null) {
					outputHandler.accept(line);
				}
			}
		}
	}
}
