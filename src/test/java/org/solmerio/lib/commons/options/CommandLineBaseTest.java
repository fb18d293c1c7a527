/*
 * Tests CommandLineBase by running a TestTool whose Option-annotated methods record every value
 * they receive, with standard error redirected into a buffer around each test. The Parsing group
 * checks several things: short, long and --name=value forms reach the setters converted to int,
 * long, boolean, enum and File; flags take no value; repeated options call the setter once per
 * occurrence; and options declared on an OptionHandler field are found. The Errors group checks
 * that bad input prints a message with the usage text, exits with code 1 and never calls run.
 * TestTool turns exit into a thrown ExitException so the exit code can be asserted.
 */
package org.solmerio.lib.commons.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/** Tests parsing the command line into the {@link Option} methods of a {@link CommandLineBase}. */
class CommandLineBaseTest {

	/** Captures standard error. */
	private final ByteArrayOutputStream errorOutput = new ByteArrayOutputStream();

	/** The original standard error, restored after each test. */
	private PrintStream originalError;

	@BeforeEach
	void captureStandardError() {
		// Saved before the stream is replaced, so the AfterEach method can put it back; without
		// that, later tests would keep writing into this test's buffer.
		originalError = System.err;
		// Autoflush makes each write appear in errorOutput at once, and UTF-8 matches how
		// getErrorOutput decodes the buffer.
		System.setErr(new PrintStream(errorOutput, true, StandardCharsets.UTF_8));
	}

	@AfterEach
	void restoreStandardError() {
		System.setErr(originalError);
	}

	/** Returns what was printed to standard error. */
	private String getErrorOutput() {
		return errorOutput.toString(StandardCharsets.UTF_8);
	}

	/** Parses the arguments into a new {@link TestTool} and runs it. */
	private static TestTool execute(String... args) {
		TestTool tool = new TestTool();
		// The supplier returns the tool created here, so the caller can inspect the fields its
		// setters filled.
		CommandLineBase.execute(() -> tool, args);
		return tool;
	}

	/** Options given correctly end up in the setters and the tool runs. */
	@Nested
	class Parsing {

		@Test
		void valuesAreConvertedToParameterTypes() {
			// Values arrive as strings and are converted to each setter's parameter type. The
			// lowercase slow still yields EMode.SLOW.
			TestTool tool = execute("-c", "42", "--timestamp", "123456789012", "--enabled", "false", "-m", "slow",
					"--output", "out/result.txt");
			assertEquals(42, tool.count);
			// 123456789012 exceeds the int range, so this checks that a long parameter is parsed
			// as long.
			assertEquals(123456789012L, tool.timestamp);
			assertFalse(tool.enabled);
			assertEquals(EMode.SLOW, tool.mode);
			assertEquals(new File("out/result.txt"), tool.output);
			assertTrue(tool.ran);
		}

		@Test
		void flagsTakeNoValue() {
			// -v calls the no-argument setVerbose, so the following --pattern is parsed as an
			// option of its own, not as a value of -v.
			TestTool tool = execute("-v", "--pattern", "a*");
			assertTrue(tool.verbose);
			assertEquals(List.of("a*"), tool.patterns);
		}

		@Test
		void repeatedOptionCallsSetterForEachOccurrenceInOrder() {
			// The space-separated form and the --name=value form can be mixed, and the setter sees
			// the values in command-line order.
			TestTool tool = execute("-p", "first", "--pattern=second", "-p", "third");
			assertEquals(List.of("first", "second", "third"), tool.patterns);
		}

		@Test
		void optionsOfOptionHandlerFieldsAreSet() {
			// --name is declared on NameOptions and is reached through TestTool's OptionHandler
			// field.
			assertEquals("abc", execute("--name", "abc").handler.name);
		}

		@Test
		void withoutArgumentsOnlyRuns() {
			TestTool tool = execute();
			assertTrue(tool.ran);
			// count keeps its default 0 because no setter was called.
			assertEquals(0, tool.count);
		}
	}

	/** Wrong arguments are reported with a message and the usage, and the tool does not run. */
	@Nested
	class Errors {

		/** Asserts that executing with the arguments exits, printing the message and the usage. */
		private void assertReported(String expectedMessage, String... args) {
			TestTool tool = new TestTool();
			// Because exit throws, the exit code can be read from the caught exception.
			ExitException exit = assertThrows(ExitException.class, () -> CommandLineBase.execute(() -> tool, args));
			assertEquals(1, exit.exitCode);
			assertFalse(tool.ran);
			String output = getErrorOutput();
			assertTrue(output.contains(expectedMessage), output);
			assertTrue(output.contains("Usage:"), output);
			// The usage text shows each option with its short name, long name and value type,
			// followed by its description.
			assertTrue(output.contains("-c, --count <int>"), output);
			assertTrue(output.contains("The number of items"), output);
		}

		@Test
		void unknownOption() {
			assertReported("Unknown argument: --unknown", "--unknown", "x");
		}

		@Test
		void argumentThatIsNoOption() {
			// A plain word after the options is rejected like an unknown option.
			assertReported("Unknown argument: stray", "-v", "stray");
		}

		@Test
		void missingValue() {
			// -c is the last argument, so no value is left for it to take.
			assertReported("Missing value for option -c", "-c");
		}

		@Test
		void valueForFlag() {
			// A flag given a value through = is refused.
			assertReported("Option --verbose takes no value", "--verbose=true");
		}

		@Test
		void valuesNotConvertible() {
			// The message names the value, the option as typed, and the reason the conversion
			// failed.
			assertReported("Invalid value 'many' for option -c: not an integer number", "-c", "many");
		}

		@Test
		void booleanAndEnumValuesNotConvertible() {
			assertReported("Invalid value 'yes' for option --enabled: expected true or false", "--enabled", "yes");
			assertReported("Invalid value 'medium' for option -m: expected one of FAST|SLOW", "-m", "medium");
		}

		@Test
		void valueRefusedBySetter() {
			// The message of the IllegalArgumentException thrown by setPositive appears after the
			// colon.
			assertReported("Invalid value '-3' for option --positive: must be positive", "--positive", "-3");
		}
	}

	/** Tests the exit helpers for checks of the tools. */
	@Test
	void exitIfTruePrintsMessageAndExits() {
		TestTool tool = new TestTool();
		// A false condition returns without printing or exiting.
		tool.exitIfTrue(false, "not printed");
		ExitException exit = assertThrows(ExitException.class, () -> tool.exitIfTrue(true, "Must provide file!"));
		assertEquals(1, exit.exitCode);
		// The exact comparison shows that only the message is printed, without usage; strip
		// removes the trailing line break.
		assertEquals("Must provide file!", getErrorOutput().strip());
	}

	/** Modes for testing enum options. */
	private enum EMode {
		FAST, SLOW
	}

	/** Thrown by {@link TestTool#exit(int)} instead of ending the test run. */
	private static class ExitException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		/**
		 * The code passed to exit; every reported error is expected to use 1.
		 */
		private final int exitCode;

		private ExitException(int exitCode) {
			this.exitCode = exitCode;
		}
	}

	/** Option handler providing a further option. */
	public static class NameOptions {

		private String name;

		@Option(longName = "name", description = "Sets the name.")
		public void setName(String name) {
			this.name = name;
		}
	}

	/** Tool recording the options set. */
	private static class TestTool extends CommandLineBase<RuntimeException> {

		/**
		 * Options on this field's class are accepted as if declared on the tool. The field is
		 * initialized, so setName has an instance to write to.
		 */
		@OptionHandler
		private final NameOptions handler = new NameOptions();

		private final List<String> patterns = new ArrayList<>();

		private int count;

		private long timestamp;

		/**
		 * Starts true, so the false parsed from --enabled shows as a change.
		 */
		private boolean enabled = true;

		private boolean verbose;

		private EMode mode;

		private File output;

		private boolean ran;

		@Option(shortName = 'c', longName = "count", description = "The number of items.")
		public void setCount(int count) {
			this.count = count;
		}

		@Option(longName = "timestamp", description = "The timestamp.")
		public void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}

		@Option(longName = "enabled", description = "Whether enabled.")
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		@Option(shortName = 'v', longName = "verbose", description = "Verbose output.")
		public void setVerbose() {
			verbose = true;
		}

		@Option(shortName = 'm', longName = "mode", description = "The mode.")
		public void setMode(EMode mode) {
			this.mode = mode;
		}

		@Option(shortName = 'o', longName = "output", description = "The output file.")
		public void setOutput(File output) {
			this.output = output;
		}

		@Option(shortName = 'p', longName = "pattern", description = "Adds a pattern.\nMay be given several times.")
		public void addPattern(String pattern) {
			// Appends rather than replaces, so repeated -p values accumulate in order.
			patterns.add(pattern);
		}

		@Option(longName = "positive", description = "A positive number.")
		public void setPositive(int number) {
			// Throwing IllegalArgumentException is how a setter refuses a value, and its message
			// is reported as the reason.
			if (number <= 0) {
				throw new IllegalArgumentException("must be positive");
			}
		}

		@Override
		protected void run() {
			ran = true;
		}

		@Override
		protected void exit(int exitCode) {
			// Throwing carries the exit code out of execute to the test instead of exiting.
			throw new ExitException(exitCode);
		}
	}
}
