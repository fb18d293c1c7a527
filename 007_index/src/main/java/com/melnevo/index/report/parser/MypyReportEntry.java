/*
 * Parses one line of mypy text output into an immutable value holding path, line, message and
 * error code. createFromReportLine returns empty for null input, notes, "Found " summary lines and
 * unrecognized lines, warning on the last. Errors without a bracketed code are dropped with a
 * warning, except unused-comment errors, which are given the code "misc".
 */
package com.melnevo.index.report.parser;

import com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Represents a single line/error in a mypy report.
 */
public class MypyReportEntry {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * For "src/a.py:12:5: error: Incompatible types [assignment]" the groups are path "src/a.py",
	 * lineNumber 12, offset 5, kind "error", message "Incompatible types" and category
	 * "assignment"; the path cannot contain a colon.
	 */
	private static final Pattern ERROR_PATTERN = Pattern.compile(
			"^\\s*(?<path>[^:]+):((?<lineNumber>\\d+):)?((?<offset>\\d+):)?\\s+(?<kind>(error|note)):\\s+(?<message>.*?)(\\s+\\[(?<category>[^]]*)])?\\s*$");

	private static final Pattern UNUSED_TYPE_IGNORE_COMMENT = Pattern.compile(
			"^.* error: unused .* comment$");

	public static final String SUMMARY_LINE_PREFIX = "Found ";

	public final String path;
	public final int line;
	public final String message;
	public final String errorCode;

	/**
	 * Rejects null path, message or error code, so equals and hashCode can dereference them
	 * without checks.
	 */
	MypyReportEntry(String path, int line, String message, String errorCode) {
		Preconditions.checkNotNull(path);
		Preconditions.checkNotNull(message);
		Preconditions.checkNotNull(errorCode);

		this.path = path;
		this.line = line;
		this.message = message;
		this.errorCode = errorCode;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		MypyReportEntry that = (MypyReportEntry) o;
		return line == that.line && path.equals(that.path) && message.equals(that.message) && errorCode.equals(
				that.errorCode);
	}

	@Override
	public int hashCode() {
		return Objects.hash(path, line, message, errorCode);
	}

	@Override
	public String toString() {
		return "MypyReportEntry{" + "path='" + path + '\'' + ", line=" + line + ", message='" + message + '\'' +
			   ", ruleId='" + errorCode + '\'' + '}';
	}

	public static Optional<MypyReportEntry> createFromReportLine(String line) {
		if (line == null) {
			return Optional.empty();
		}

		Matcher matcher = ERROR_PATTERN.matcher(line);
		if (!matcher.matches()) {
			if (!line.startsWith(SUMMARY_LINE_PREFIX)) {
				LOGGER.warn("Encountered unknown line format in MyPy report: {}", line);
			}
			return Optional.empty();
		}
		String kind = matcher.group("kind");
		if (kind.equals("note")) {
			// notes are only supporting lines and do not represent errors
			return Optional.empty();
		}

		String category = matcher.group("category");
		String message = matcher.group("message");
		// A missing bracketed code leaves the category group null, which isEmpty treats like an
		// empty code.
		if (StringUtils.isEmpty(category)) {
			if (!UNUSED_TYPE_IGNORE_COMMENT.matcher(line).matches()) {
				LOGGER.warn(
					  "Encountered error line \"{}\" in MyPy report without error code." + " Please make sure the --show-error-codes option is enabled when running MyPy." + " MyPy errors without error codes are mapped to the \"misc\" error code.",
					  line);
				return Optional.empty();
			} else {
				category = "misc";
			}
		}

		String path = matcher.group("path");
		int lineNumber = Integer.parseInt(matcher.group("lineNumber"));

		return Optional.of(new MypyReportEntry(path, lineNumber, message, category));
	}
}
