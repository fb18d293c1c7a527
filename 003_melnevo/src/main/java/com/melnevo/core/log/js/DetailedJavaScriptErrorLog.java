/*
 * Full-detail JavaScript error log entry that carries no state of its own. It hands the identifier
 * and the collection of logging event transports unchanged to the shared detailed-entry base.
 */
package com.melnevo.core.log.js;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.log.DetailedLogEntryBase;
import com.melnevo.core.log.LogEntryIdentifier;

import java.util.Collection;

import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * We only use {@link DetailedLogEntryBase} since there is no additional data in a
 * {@link DetailedJavaScriptErrorLog}
 */
@IndexValueClass
public class DetailedJavaScriptErrorLog extends DetailedLogEntryBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Marked as the creator Jackson calls when reading this type. Both arguments go straight to
	 * the base constructor.
	 */
	@JsonCreator
	public DetailedJavaScriptErrorLog(@JsonProperty LogEntryIdentifier id,
			@JsonProperty Collection<LoggingEventTransport> loggingEvents) {
		super(id, loggingEvents);
	}

}
