/*
 * Detailed log entry for one handled service request. The shared base keeps the identifier and
 * logging events. On top of that, this class stores the request id, HTTP method, URI, target,
 * parameters, duration, user name, client address and user agent. These sit in public final
 * fields, each serialized as a JSON property.
 */
package com.melnevo.core.log.service;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.log.DetailedLogEntryBase;
import com.melnevo.core.log.LogEntryIdentifier;

import java.net.URI;
import java.util.Collection;

import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

@IndexValueClass
public class DetailedServiceLog extends DetailedLogEntryBase {

	private static final long serialVersionUID = 1L;

	@JsonProperty
	public final String requestId;

	@JsonProperty
	public final @Nullable String httpMethod;

	@JsonProperty
	public final URI uri;

	@JsonProperty
	public final String target;

	@JsonProperty
	public final String parameters;

	/**
	 * Duration of the request in milliseconds.
	 */
	@JsonProperty
	public final long requestTimeInMilliseconds;

	@JsonProperty
	public final String username;

	@JsonProperty
	public final String ipAddress;

	@JsonProperty
	public final String userAgent;

	/**
	 * Jackson creator that reads the identifier from the JSON property "id". httpMethod may be
	 * null, and every other argument is stored as given without checks.
	 */
	@JsonCreator
	public DetailedServiceLog(
			@JsonProperty("id") LogEntryIdentifier identifier,
			@JsonProperty Collection<LoggingEventTransport> loggingEvents,
			@JsonProperty String requestId, @JsonProperty @Nullable String httpMethod,
			@JsonProperty URI uri,
			@JsonProperty String target, @JsonProperty String parameters,
			@JsonProperty long requestTimeInMilliseconds, @JsonProperty String username,
			@JsonProperty String ipAddress, @JsonProperty String userAgent) {
		super(identifier, loggingEvents);

		this.requestId = requestId;
		this.httpMethod = httpMethod;
		this.uri = uri;
		this.target = target;
		this.parameters = parameters;
		this.requestTimeInMilliseconds = requestTimeInMilliseconds;
		this.username = username;
		this.ipAddress = ipAddress;
		this.userAgent = userAgent;
	}
}
