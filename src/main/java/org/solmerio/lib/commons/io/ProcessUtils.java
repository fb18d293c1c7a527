package org.solmerio.lib.commons.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Runs external processes. Standard output and error are drained concurrently (so that a process never
 * blocks on a full pipe), and an optional input text is written to the standard input, which is closed
 * afterwards. Texts are decoded and encoded with {@link #CONSOLE_CHARSET}.
 */
public class ProcessUtils {

	/** The charset used by processes on the console (the native encoding of the platform). */
	public static final Charset CONSOLE_CHARSET = Charset.forName(System.getProperty("native.encoding"),
			Charset.defaultCharset());

	/** The return code reported when a process was terminated by a timeout or an interruption. */
	private static final int TERMINATED_RETURN_CODE = -1;

	private ProcessUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Consumes one output stream of a process; runs in its own thread. */
	@FunctionalInterface
	public interface IStreamConsumer {

		/** Reads the stream until its end. */
		void consume(InputStream stream) throws IOException;
	}

	/** The outcome of a process run. */
	public static class ExecutionResult {

		/** The standard output. */
		private final String stdout;

		/** The error output. */
		private final String stderr;

		/** The return code, -1 if the process was terminated by a timeout or an interruption. */
		private final int returnCode;

		/** Whether the process was terminated by a timeout or an interruption. */
		private final boolean terminatedByTimeoutOrInterruption;

		private ExecutionResult(String stdout, String stderr, int returnCode, boolean terminatedByTimeoutOrInterruption) {
			this.stdout = stdout;
			this.stderr = stderr;
			this.returnCode = returnCode;
			this.terminatedByTimeoutOrInterruption = terminatedByTimeoutOrInterruption;
		}

		/** Returns the standard output (empty if output was not collected). */
		public String getStdout() {
			return stdout;
		}

		/** Returns the error output (empty if output was not collected). */
		public String getStderr() {
			return stderr;
		}

		/** Returns the return code, -1 if the process was terminated by a timeout or an interruption. */
		public int getReturnCode() {
			return returnCode;
		}

		/** Returns whether the process was terminated by a timeout or an interruption. */
		public boolean terminatedByTimeoutOrInterruption() {
			return terminatedByTimeoutOrInterruption;
		}

		/** Returns {@link #toString()}, abbreviated to at most the given number of characters. */
		public String toLimitedString(int maxLength) {
			return StringUtils.abbreviate(toString(), maxLength);
		}

		@Override
		public String toString() {
			return "Return code: " + returnCode + (terminatedByTimeoutOrInterruption ? " (terminated)" : "")
					+ "\nStandard output:\n" + stdout + "\nError output:\n" + stderr;
		}
	}

	/** Runs the command and waits for it to end. */
	public static ExecutionResult execute(String[] command) throws IOException {
		return execute(new ProcessBuilder(command));
	}

	/** Runs the command with the given standard input (if not {@code null}) and waits for it to end. */
	public static ExecutionResult execute(String[] command, @Nullable String input) throws IOException {
		return execute(new ProcessBuilder(command), input);
	}

	/** Runs the command in the given working directory and waits for it to end. */
	public static ExecutionResult executeInDirectory(String[] command, File directory) throws IOException {
		return execute(new ProcessBuilder(command).directory(directory));
	}

	/** Runs the process and waits for it to end. */
	public static ExecutionResult execute(ProcessBuilder builder) throws IOException {
		return execute(builder, null);
	}

	/** Runs the process with the given standard input (if not {@code null}) and waits for it to end. */
	public static ExecutionResult execute(ProcessBuilder builder, @Nullable String input) throws IOException {
		return execute(builder, input, -1);
	}

	/**
	 * Runs the process with the given standard input (if not {@code null}) and waits at most the given
	 * duration for it to end, otherwise it is destroyed.
	 */
	public static ExecutionResult execute(ProcessBuilder builder, @Nullable String input, Duration timeout)
			throws IOException {
		return execute(builder, input, timeout.toSeconds());
	}

	/**
	 * Runs the process with the given standard input (if not {@code null}) and waits at most the given
	 * number of seconds for it to end, otherwise it is destroyed. A negative timeout waits indefinitely.
	 */
	public static ExecutionResult execute(ProcessBuilder builder, @Nullable String input, long timeoutSeconds)
			throws IOException {
		return execute(builder, input, timeoutSeconds, true);
	}

	/**
	 * Like {@link #execute(ProcessBuilder, String, long)}, but the output is only collected if requested;
	 * otherwise it is discarded and the result holds empty outputs.
	 */
	public static ExecutionResult execute(ProcessBuilder builder, @Nullable String input, long timeoutSeconds,
			boolean collectOutput) throws IOException {
		OutputCollector stdout = new OutputCollector(collectOutput);
		OutputCollector stderr = new OutputCollector(collectOutput);
		RunOutcome outcome = run(builder, input, timeoutSeconds, stdout, stderr);
		return new ExecutionResult(stdout.text, stderr.text, outcome.returnCode(), outcome.terminated());
	}

	/**
	 * Runs the process, passes its output streams to the consumers (each in its own thread) and waits at most
	 * the given number of seconds (negative for no limit) for it to end.
	 *
	 * @return the return code, or -1 if the process was destroyed after the timeout or an interruption.
	 */
	public static int execute(ProcessBuilder builder, @Nullable String input, long timeoutSeconds,
			IStreamConsumer stdoutConsumer, IStreamConsumer stderrConsumer) throws IOException {
		return run(builder, input, timeoutSeconds, stdoutConsumer, stderrConsumer).returnCode();
	}

	/** The return code of a process and whether it was terminated by a timeout or an interruption. */
	private record RunOutcome(int returnCode, boolean terminated) {
	}

	private static RunOutcome run(ProcessBuilder builder, @Nullable String input, long timeoutSeconds,
			IStreamConsumer stdoutConsumer, IStreamConsumer stderrConsumer) throws IOException {
		Process process = builder.start();
		StreamReader stdoutReader = new StreamReader(stdoutConsumer, process.getInputStream());
		StreamReader stderrReader = new StreamReader(stderrConsumer, process.getErrorStream());
		try (OutputStream stdin = process.getOutputStream()) {
			if (input != null) {
				stdin.write(input.getBytes(CONSOLE_CHARSET));
			}
		} catch (IOException e) {
			// the process may end without reading its input
		}

		boolean terminated = false;
		try {
			if (timeoutSeconds < 0) {
				process.waitFor();
			} else if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
				terminated = true;
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			terminated = true;
		}
		if (terminated) {
			process.destroyForcibly();
		}
		stdoutReader.await();
		stderrReader.await();
		if (terminated) {
			return new RunOutcome(TERMINATED_RETURN_CODE, true);
		}
		return new RunOutcome(process.exitValue(), false);
	}

	/** Passes a process output stream to a consumer in a separate thread. */
	private static final class StreamReader {

		/** The thread running the consumer. */
		private final Thread thread;

		/** The failure of the consumer, if any. */
		private volatile @Nullable IOException failure;

		private StreamReader(IStreamConsumer consumer, InputStream stream) {
			thread = Thread.ofVirtual().start(() -> {
				try {
					consumer.consume(stream);
				} catch (IOException e) {
					failure = e;
				}
			});
		}

		/** Waits for the consumer to finish and rethrows its failure. */
		private void await() throws IOException {
			try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IOException("Interrupted while reading process output", e);
			}
			IOException exception = failure;
			if (exception != null) {
				throw exception;
			}
		}
	}

	/**
	 * Runs the process like {@link #execute(ProcessBuilder, String, long)} and throws the exception created
	 * from an error message if the process cannot be started, is terminated by the timeout or ends with a
	 * non-zero return code.
	 */
	public static <E extends Exception> ExecutionResult executeOrThrow(ProcessBuilder builder, @Nullable String input,
			long timeoutSeconds, Function<String, E> exceptionFactory) throws E {
		String command = String.join(" ", builder.command());
		ExecutionResult result;
		try {
			result = execute(builder, input, timeoutSeconds);
		} catch (IOException e) {
			throw exceptionFactory.apply("Could not run '" + command + "': " + e.getMessage());
		}
		if (result.terminatedByTimeoutOrInterruption()) {
			throw exceptionFactory.apply("Process '" + command + "' was terminated after a timeout of "
					+ timeoutSeconds + " seconds or an interruption");
		}
		if (result.getReturnCode() != 0) {
			throw exceptionFactory.apply("Process '" + command + "' failed with return code "
					+ result.getReturnCode() + ":\n" + result.getStderr());
		}
		return result;
	}

	/**
	 * Returns the location of the executable as found through the PATH environment variable (on Windows also
	 * trying the extensions from PATHEXT), or {@code null} if it is not found.
	 */
	public static @Nullable Path getLocationForExecutableOnPath(String executable) {
		String path = System.getenv("PATH");
		if (path == null) {
			return null;
		}
		List<String> extensions = new ArrayList<>();
		extensions.add("");
		if (SystemUtils.IS_OS_WINDOWS) {
			extensions.addAll(List.of(Objects.requireNonNullElse(System.getenv("PATHEXT"), ".EXE;.BAT;.CMD")
					.toLowerCase(Locale.ROOT).split(";")));
		}
		for (String directory : path.split(File.pathSeparator)) {
			if (directory.isEmpty()) {
				continue;
			}
			for (String extension : extensions) {
				Path candidate = Paths.get(directory, executable + extension);
				if (Files.isRegularFile(candidate) && Files.isExecutable(candidate)) {
					return candidate;
				}
			}
		}
		return null;
	}

	/** Collects (or discards) a process output stream as text. */
	private static final class OutputCollector implements IStreamConsumer {

		/** Whether to keep the text. */
		private final boolean collect;

		/** The collected text. */
		private String text = "";

		private OutputCollector(boolean collect) {
			this.collect = collect;
		}

		@Override
		public void consume(InputStream stream) throws IOException {
			if (collect) {
				text = new String(stream.readAllBytes(), CONSOLE_CHARSET);
			} else {
				stream.transferTo(OutputStream.nullOutputStream());
			}
		}
	}
}
