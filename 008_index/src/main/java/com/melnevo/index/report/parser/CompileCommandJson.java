package com.melnevo.index.report.parser;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** Data class reflecting the structure of the compile commands json file. */
@NullMarked
public record CompileCommandJson(
		@JsonProperty(DIRECTORY_PROPERTY_NAME) String directory,
		@JsonProperty(FILE_PROPERTY_NAME) String file,
		@JsonProperty(COMMAND_PROPERTY_NAME) @Nullable String command,
		@JsonProperty(ARGUMENTS_PROPERTY_NAME) String @Nullable [] arguments,
		@JsonProperty(OUTPUT_PROPERTY_NAME) @Nullable String output) {

	private static final String DIRECTORY_PROPERTY_NAME = "directory";
	private static final String FILE_PROPERTY_NAME = "file";
	private static final String COMMAND_PROPERTY_NAME = "command";
	private static final String ARGUMENTS_PROPERTY_NAME = "arguments";
	private static final String OUTPUT_PROPERTY_NAME = "output";

	@Override
	public boolean equals(Object o) {
		// Arrays are compared with deepEquals because the record's default equality compares array
		// references, so two parses of the same JSON would otherwise differ.
		return o instanceof CompileCommandJson(String otherDirectory, String otherFile, String otherCommand,
											   String[] otherArguments, String otherOutput)
				&& java.util.Objects.equals(this.file, otherFile)
				&& java.util.Objects.equals(this.output, otherOutput)
				&& java.util.Objects.equals(this.command, otherCommand)
				&& java.util.Objects.equals(this.directory, otherDirectory)
				&& java.util.Objects.deepEquals(this.arguments, otherArguments);
	}

	@Override
	public int hashCode() {
		// Arrays.hashCode hashes the argument contents, keeping hashCode consistent with the
		// deepEquals comparison in equals.
		return java.util.Objects.hash(this.directory, this.file, this.command, Arrays.hashCode(this.arguments),
				this.output);
	}

	@Override
	public String toString() {
		return "{" +
				"directory='" + directory + '\'' +
				", file='" + file + '\'' +
				", command='" + command + '\'' +
				", arguments=" + Arrays.toString(arguments) +
				", output='" + output + '\'' +
				'}';
	}

	/**
	 * Returns a new {@link CompileCommandJson} where the arguments are split from the command. If command and
	 * arguments are null, empty array is generated, if arguments are not present, they are generated from the command.
	 */
	public CompileCommandJson withSplitArguments() {
		// Arguments that are already present take precedence over the command, and the same
		// instance is returned unchanged.
		if (arguments != null) {
			return this;
		}
		// With neither arguments nor command, an empty array is produced, so callers of the result
		// never see null arguments.
		if (command == null) {
			return new CompileCommandJson(directory, file, null, new String[0], output);
		}
		return new CompileCommandJson(directory, file, command, splitCommand(command), output);
	}

	/**
	 * Splits a compiler command string into arguments. Handles quotes and escaped quotes.
	 * <p>
	 * Characters that are allowed to be escaped with a backslash:
	 * <ul>
	 * <li>Space</li>
	 * <li>Quotation mark (")</li>
	 * <li>Apostrophe (')</li>
	 * <li>Backslash (\)</li>
	 * </ul>
	 * </p>
	 * <p>
	 * Example:
	 * <pre>
	 * Input: clang++ -DVERSION="\"1.0.0\"" -Wall test.cpp
	 * Output: ["clang++", "-DVERSION=\"1.0.0\"", "-Wall", "test.cpp"]
	 * </pre>
	 * </p>
	 *
	 * @param command The command string to split
	 * @return Array of command arguments
	 */
	private static String[] splitCommand(String command) {
		List<String> result = new ArrayList<>();
		StringBuilder currentPart = new StringBuilder();
		boolean inQuote = false;
		// Placeholder only; this value is read only while inQuote is true, and by then it has been
		// set to the opening quote character.
		char quoteClosingCharacter = '.';

		for (int i = 0; i < command.length(); i++) {
			char currentChar = command.charAt(i);

			// An escape is checked before any quote handling, so an escaped quote inside a quoted
			// section stays literal. A backslash before any other character, or at the end of the
			// string, is kept as an ordinary character.
			if (currentChar == '\\' && i + 1 < command.length() && isEscapable(command.charAt(i + 1))) {
				i++; // Skip the backslash and add the escaped character
				currentPart.append(command.charAt(i));
			} else if (inQuote && currentChar == quoteClosingCharacter) {
				inQuote = false;
			} else if (inQuote) {
				// Inside a quote, but not the closing one that started the quote
				currentPart.append(currentChar);
			} else if (currentChar == '"' || currentChar == '\'') {
				// Start a new quote, but remember which character began the quote
				inQuote = true;
				// The other quote kind is literal inside this quote, so 'a"b' yields a"b.
				quoteClosingCharacter = currentChar;
			} else if (Character.isWhitespace(currentChar)) { // Handle whitespace (ends current argument)
				// Consecutive whitespace produces no empty arguments. A quoted empty string such
				// as "" is dropped as well, because the buffer stays empty.
				if (!currentPart.isEmpty()) {
					result.add(currentPart.toString());
				}
				currentPart.setLength(0); // Clear the buffer
			} else {
				currentPart.append(currentChar);
			}
		}

		// Flushes the final argument. An unterminated quote is not an error: everything after it
		// is kept as part of the last argument.
		if (!currentPart.isEmpty()) {
			result.add(currentPart.toString());
		}

		return result.toArray(new String[0]);
	}

	private static boolean isEscapable(char character) {
		return switch (character) {
			case ' ', '"', '\'', '\\' -> true;
			default -> false;
		};
	}

}
