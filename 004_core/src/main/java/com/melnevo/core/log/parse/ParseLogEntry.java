package com.melnevo.core.log.parse;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Comparator;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Represents a parse log entry. */
@IndexValueClass
public class ParseLogEntry implements Serializable, Comparable<ParseLogEntry> {

	private static final long serialVersionUID = 1L;

	/**
	 * The order of the parse log entry.
	 * 
	 * This comparator will first put parse log entries of more recent commits,
	 * sort them by uniform path and then by line number.
	 */
	private static final Comparator<ParseLogEntry> PARSE_LOG_COMPARATOR = Comparator
			.comparing(ParseLogEntry::getCommit).reversed()
			.thenComparing(ParseLogEntry::getUniformPath)
			.thenComparing(ParseLogEntry::getLineNumber);

	/**
	 * These names are shared by the field annotations and the constructor parameters, so a
	 * serialized entry reads back into the same fields. Renaming a value changes the stored JSON
	 * shape.
	 */
	private static final String ORIGIN = "origin";

	private static final String MESSAGE = "message";

	private static final String UNIFORM_PATH = "uniformPath";

	private static final String COMMIT = "commit";

	private static final String LINE_NUMBER = "lineNumber";

	/** The origin of the log entry. */
	@JsonProperty(ORIGIN)
	private final EParseLogOrigin origin;

	/** The actual log message. */
	@JsonProperty(MESSAGE)
	private final String message;

	/** The uniform path to which the message refers. */
	@JsonProperty(UNIFORM_PATH)
	private final String uniformPath;

	/**
	 * The commit revision to which the message refers. Following Melnevo's data
	 * model, data is stored per commit to avoid conflicts in case of concurrent
	 * operations.
	 */
	@JsonProperty(COMMIT)
	private final CommitDescriptor commit;

	/** The line position to which the message refers. */
	@JsonProperty(LINE_NUMBER)
	private final int lineNumber;

	/** Constructor */
	@JsonCreator
	public ParseLogEntry(@JsonProperty(ORIGIN) EParseLogOrigin origin, @JsonProperty(MESSAGE) String message,
			@JsonProperty(UNIFORM_PATH) String uniformPath, @JsonProperty(COMMIT) CommitDescriptor commit,
			@JsonProperty(LINE_NUMBER) int lineNumber) {
		// Values are stored as given, without null checks. A null commit or uniform path fails
		// only later, in makeKey or when two entries are compared.
		this.origin = origin;
		this.message = message;
		this.uniformPath = uniformPath;
		this.commit = commit;
		this.lineNumber = lineNumber;
	}

	/** Returns the log message. */
	public String getMessage() {
		return message;
	}

	/** Returns the uniform path */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the commit descriptor. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns the line position */
	public int getLineNumber() {
		return lineNumber;
	}

	/**
	 * Ordering follows PARSE_LOG_COMPARATOR, so sorting a list puts the newest commit first, then
	 * orders by uniform path, then by line number. Two entries differing only in origin or message
	 * compare as equal.
	 */
	@Override
	public int compareTo(ParseLogEntry entry) {
		return PARSE_LOG_COMPARATOR.compare(this, entry);
	}

}
