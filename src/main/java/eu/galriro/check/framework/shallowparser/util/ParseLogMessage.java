package eu.galriro.check.framework.shallowparser.util;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.logging.log4j.message.Message;
import org.jspecify.annotations.Nullable;

/**
 * A log message for the parse log: a problem found while scanning, parsing or analysing a file,
 * together with the analysis step it stems from, the uniform path of the file and the line.
 * Such messages are logged with {@link ShallowParsingUtils#PARSE_LOG_ENTRY_MARKER} and turned into
 * parse log entries by the worker. The message is JSON-serializable, so it can be transported
 * between servers.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class ParseLogMessage implements Message {

	private static final long serialVersionUID = 1L;

	/** The name of the step (parse log origin) that produced the message, e.g. "PARSER". */
	@JsonProperty("parseLogOriginStep")
	private final String parseLogOriginStep;

	/** The message text. */
	@JsonProperty("message")
	private final String message;

	/** The uniform path of the file the message is about. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** The 1-based line the message is about (0 if it concerns the whole file). */
	@JsonProperty("lineNumber")
	private final int lineNumber;

	/** Constructor. */
	@JsonCreator
	public ParseLogMessage(@JsonProperty("parseLogOriginStep") String parseLogOriginStep,
			@JsonProperty("message") String message, @JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("lineNumber") int lineNumber) {
		this.parseLogOriginStep = parseLogOriginStep;
		this.message = message;
		this.uniformPath = uniformPath;
		this.lineNumber = lineNumber;
	}

	/** Returns the name of the step (parse log origin) that produced the message. */
	public String getParseLogOriginStep() {
		return parseLogOriginStep;
	}

	/** Returns the uniform path of the file the message is about. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the line the message is about. */
	public int getLineNumber() {
		return lineNumber;
	}

	/** Returns the message text. */
	@Override
	public String getFormattedMessage() {
		return message;
	}

	/** Returns no parameters, as the message is already formatted. */
	@Override
	public Object[] getParameters() {
		return new Object[0];
	}

	/** Returns null, as parse log messages carry no exception. */
	@Override
	public @Nullable Throwable getThrowable() {
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return parseLogOriginStep + ": " + uniformPath + ":" + lineNumber + ": " + message;
	}
}
