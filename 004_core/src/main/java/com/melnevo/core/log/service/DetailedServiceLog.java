package com.melnevo.core.log.service;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.log.DetailedLogEntryBase;
import com.melnevo.core.log.LogEntryIdentifier;

import java.net.URI;
import java.util.Collection;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Detailed log entry that triggered by a service request. This log variant
 * contains all events from the log and detailed information about the service
 * request.
 */
@IndexValueClass
public class DetailedServiceLog extends DetailedLogEntryBase {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** Property name of the requestId field */
	private static final String REQUEST_ID_PROPERTY_NAME = "requestId";

	/** Property name of the uri field */
	private static final String URI_PROPERTY_NAME = "uri";

	/** Property name of the requestTimeInMilliseconds field */
	private static final String REQUEST_TIME_IN_MILLISECONDS_PROPERTY_NAME = "requestTimeInMilliseconds";

	/** Property name of the ipAddress field */
	private static final String IP_ADDRESS_PROPERTY_NAME = "ipAddress";

	/** Property name of the userAgent field */
	private static final String USER_AGENT_PROPERTY_NAME = "userAgent";

	/** The request id of this service invocation. */
	@JsonProperty(REQUEST_ID_PROPERTY_NAME)
	public final String requestId;

	/** The HTTP method used to invoke the service. */
	@JsonProperty(ShortServiceLog.HTTP_METHOD_PROPERTY_NAME)
	public final @Nullable String httpMethod;

	/** The HTTP URI of the Melnevo service request */
	@JsonProperty(URI_PROPERTY_NAME)
	public final URI uri;

	/**
	 * The target of this service log, i.e. the name of the method that was
	 * invoked.
	 */
	@JsonProperty(ShortServiceLog.TARGET_PROPERTY_NAME)
	public final String target;

	/** The parameters of the service invocation. */
	@JsonProperty(ShortServiceLog.PARAMETERS_PROPERTY_NAME)
	public final String parameters;

	/** The request duration in milliseconds. */
	@JsonProperty(REQUEST_TIME_IN_MILLISECONDS_PROPERTY_NAME)
	public final long requestTimeInMilliseconds;

	/**
	 * The name of the user that performed this service call, or <code>null</code>
	 * if none user was associated with this service call.
	 */
	@JsonProperty(ShortServiceLog.USERNAME_PROPERTY_NAME)
	public final String username;

	/** The client IP address that made the request. */
	@JsonProperty(IP_ADDRESS_PROPERTY_NAME)
	public final String ipAddress;

	/** The user agent of the client that made this request. */
	@JsonProperty(USER_AGENT_PROPERTY_NAME)
	public final String userAgent;

	/** Constructor. */
	@JsonCreator
	public DetailedServiceLog(@JsonProperty("id") LogEntryIdentifier identifier,
							  @JsonProperty("loggingEvents") Collection<LoggingEventTransport> loggingEvents,
							  @JsonProperty(REQUEST_ID_PROPERTY_NAME) String requestId,
							  @JsonProperty(ShortServiceLog.HTTP_METHOD_PROPERTY_NAME) @Nullable String httpMethod,
							  @JsonProperty(URI_PROPERTY_NAME) URI uri,
							  @JsonProperty(ShortServiceLog.TARGET_PROPERTY_NAME) String target,
							  @JsonProperty(ShortServiceLog.PARAMETERS_PROPERTY_NAME) String parameters,
							  @JsonProperty(REQUEST_TIME_IN_MILLISECONDS_PROPERTY_NAME) long requestTimeInMilliseconds,
							  @JsonProperty(ShortServiceLog.USERNAME_PROPERTY_NAME) String username,
							  @JsonProperty(IP_ADDRESS_PROPERTY_NAME) String ipAddress,
							  @JsonProperty(USER_AGENT_PROPERTY_NAME) String userAgent) {
		// The JSON names here must match the @JsonProperty names on the fields, since the same
		// constants drive both serialization and this creator; renaming one side alone breaks
		// reading stored entries.
		super(identifier, loggingEvents);
		this.requestId = requestId;
		this.httpMethod = httpMethod;
		// The URI is stored as given, with no check; username may be null when no user was tied to
		// the call, and httpMethod may be null as annotated.
		this.uri = uri;
		this.target = target;
		this.parameters = parameters;
		// Duration in milliseconds as measured by the caller; nothing here rejects negative
		// values.
		this.requestTimeInMilliseconds = requestTimeInMilliseconds;
		this.username = username;
		this.ipAddress = ipAddress;
		this.userAgent = userAgent;
	}
}
