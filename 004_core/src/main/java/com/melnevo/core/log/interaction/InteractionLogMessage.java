package com.melnevo.core.log.interaction;

import org.apache.logging.log4j.message.Message;

/**
 * Log4j message for interaction logs, which carries the URL and ID of the interaction target in addition to the
 * message text.
 */
public class InteractionLogMessage implements Message {

	/**
	 * Message extends Serializable in Log4j, so the version id is kept fixed to stay compatible
	 * with serialized instances.
	 */
	private static final long serialVersionUID = 1L;

	private final String message;

	private final String targetUrl;

	private final String targetId;

	/**
	 * Creates a new instance.
	 *
	 * @param message   Stores the {@link #getMessage()}.
	 * @param targetUrl Stores the {@link #getTargetUrl()}.
	 * @param targetId  Stores the {@link #getTargetId()}.
	 */
	public InteractionLogMessage(String message, String targetUrl, String targetId) {
		this.message = message;
		this.targetUrl = targetUrl;
		this.targetId = targetId;
	}

	/** The actual log message. */
	public String getMessage() {
		return message;
	}

	/** The URL that was accessed. */
	public String getTargetUrl() {
		return targetUrl;
	}

	/** The solmerio-ID-fied ID of the target. */
	public String getTargetId() {
		return targetId;
	}

	@Override
	public String getFormattedMessage() {
		return message;
	}

	@Override
	public String getFormat() {
		// There is no format pattern; the text is passed as is, so getFormattedMessage returns the
		// raw message.
		return "";
	}

	@Override
	public String[] getParameters() {
		// Exposes all three values so generic Log4j layouts that print parameters still see the
		// target URL and ID.
		return new String[] { message, targetUrl, targetId };
	}

	@Override
	public Throwable getThrowable() {
		// Interaction messages never carry an exception.
		return null;
	}
}
