/*
 * Holds the detailed half of a JavaScript error log entry: an identifier plus a collection of
 * logging event transports. Jackson fills both from the id and loggingEvents JSON properties
 * through the annotated constructor.
 */
package com.melnevo.core.log.js;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.log.DetailedLogEntryBase;
import com.melnevo.core.log.LogEntryIdentifier;

import java.util.Collection;

import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Detailed event log for JavaScript errors. */
@IndexValueClass
public class DetailedJavaScriptErrorLog extends DetailedLogEntryBase {

	/**
	 * Fixed version number for Java serialization of this class.
	 */
	private static final long serialVersionUID = 1L;

	/** Creates a new instance with the given event transports. */
	@JsonCreator
	public DetailedJavaScriptErrorLog(@JsonProperty("id") LogEntryIdentifier id,
									  @JsonProperty("loggingEvents") Collection<LoggingEventTransport> loggingEvents) {
		// Storing the identifier and events is left entirely to DetailedLogEntryBase. This class
		// adds no fields.
		super(id, loggingEvents);
	}

}
