/*
 * Carries a plain text message plus a rollback UUID as a Log4j message; the formatted output is
 * the text alone, while getParameters exposes both the text and the ID as strings.
 */
package com.melnevo.core.log;

import java.util.UUID;

import org.apache.logging.log4j.message.Message;

/** Message for Log4j, that includes the rollback ID. */
public class RollbackLogMessage implements Message {

	private static final long serialVersionUID = 1L;

	private final UUID rollbackId;
	private final String message;

	public RollbackLogMessage(String message, UUID rollbackId) {
		this.message = message;
		this.rollbackId = rollbackId;
	}

	public String getMessage() {
		return message;
	}

	public UUID getRollbackId() {
		return rollbackId;
	}

	@Override
	public String getFormattedMessage() {
		return message;
	}

	@Override
	public String getFormat() {
		return "";
	}

	@Override
	public String[] getParameters() {
		// A null rollback ID makes this call throw NullPointerException.
		return new String[]{message, rollbackId.toString()};
	}

	@Override
	public Throwable getThrowable() {
		return null;
	}
}
