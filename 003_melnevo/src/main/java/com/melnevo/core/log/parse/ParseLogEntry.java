package com.melnevo.core.log.parse;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Comparator;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Log entry for an error that occurred during parsing. */
@IndexValueClass
public class ParseLogEntry implements Serializable, Comparable<ParseLogEntry> {

	private static final long serialVersionUID = 1L;

	/**
	 * Orders entries by commit descending, newest first, then by path and then by line number
	 * ascending. The ordering fails with a NullPointerException if a commit or path is null.
	 */
	private static final Comparator<ParseLogEntry> PARSE_LOG_COMPARATOR = Comparator
			.comparing(ParseLogEntry::getCommit).reversed()
			.thenComparing(ParseLogEntry::getUniformPath)
			.thenComparing(ParseLogEntry::getLineNumber);

	/** The origin that has reported this log entry. */
	@JsonProperty
	private final EParseLogOrigin origin;

	/** The message a human should see. */
	@JsonProperty
	private final String message;

	/** The uniform path to a file where this error occurred. */
	@JsonProperty
	private final String uniformPath;

	/** In which revision/branch did it happen? */
	@JsonProperty
	private final CommitDescriptor commit;

	/** The line number at which the error occurred. */
	@JsonProperty
	private final int lineNumber;

	/**
	 * The line number is a primitive int, so a JSON value without a line number reads as 0.
	 */
	@JsonCreator
	public ParseLogEntry(@JsonProperty EParseLogOrigin origin, @JsonProperty String message,
						 @JsonProperty String uniformPath, @JsonProperty CommitDescriptor commit, @JsonProperty int lineNumber) {
		this.origin = origin;
		this.message = message;
		this.uniformPath = uniformPath;
		this.commit = commit;
		this.lineNumber = lineNumber;
	}

	public String getMessage() {
		return message;
	}

	public String getUniformPath() {
		return uniformPath;
	}

	public CommitDescriptor getCommit() {
		return commit;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	@Override
	public int compareTo(ParseLogEntry entry) {
		return PARSE_LOG_COMPARATOR.compare(this, entry);
	}
}
