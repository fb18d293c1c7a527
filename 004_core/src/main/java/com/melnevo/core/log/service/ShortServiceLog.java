package com.melnevo.core.log.service;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.log.LogEntryIdentifier;
import com.melnevo.core.log.ShortLogEntryBase;

import java.util.Arrays;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Short log entry that represents an incoming Melnevo Service request.
 */
@IndexValueClass
public class ShortServiceLog extends ShortLogEntryBase {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** Property name of the target field */
	public static final String TARGET_PROPERTY_NAME = "target";

	/** Property name of the httpMethod field */
	public static final String HTTP_METHOD_PROPERTY_NAME = "httpMethod";

	/** Property name of the username field */
	public static final String USERNAME_PROPERTY_NAME = "username";

	/** Property name of the parameters field */
	public static final String PARAMETERS_PROPERTY_NAME = "parameters";

	/**
	 * The target of this service log, i.e. the name of the method that was
	 * invoked.
	 */
	@JsonProperty(TARGET_PROPERTY_NAME)
	public final String target;

	/** The HTTP method used to invoke the service. */
	@JsonProperty(HTTP_METHOD_PROPERTY_NAME)
	public final @Nullable String httpMethod;

	/**
	 * The name of the user that performed this service call, or <code>null</code>
	 * if none user was associated with this service call.
	 */
	@JsonProperty(USERNAME_PROPERTY_NAME)
	public final String username;

	/** The parameters of the service invocation. */
	@JsonProperty(PARAMETERS_PROPERTY_NAME)
	public final String parameters;

	/** Constructor. */
	public ShortServiceLog(LogEntryIdentifier id, String target,
						   @Nullable String httpMethod, String username, String parameters,
						   int debugCount, int fatalCount, int errorCount, int warningCount,
						   InternalProjectId projectId) {
		// Same field order as the JSON creator below; both must assign all four fields, since they
		// are final.
		super(id, debugCount, fatalCount, errorCount, warningCount, projectId);
		this.target = target;
		this.httpMethod = httpMethod;
		this.parameters = parameters;
		this.username = username;
	}

	/** Constructor. */
	@JsonCreator
	@VisibleForTesting
	protected ShortServiceLog(
			@JsonProperty("id") LogEntryIdentifier id,
			@JsonProperty(TARGET_PROPERTY_NAME) String target,
			@JsonProperty(HTTP_METHOD_PROPERTY_NAME) @Nullable String httpMethod,
			@JsonProperty(USERNAME_PROPERTY_NAME) String username,
			@JsonProperty(PARAMETERS_PROPERTY_NAME) String parameters,
			@JsonProperty("debugCount") int debugCount,
			@JsonProperty("fatalCount") int fatalCount,
			@JsonProperty("errorCount") int errorCount,
			@JsonProperty("warningCount") int warningCount,
			@JsonProperty("projectName") PublicProjectId projectId) {
		super(id, debugCount, fatalCount, errorCount, warningCount, projectId);
		this.target = target;
		this.httpMethod = httpMethod;
		this.parameters = parameters;
		this.username = username;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// The order here (method, target, project, parameters, user) differs from appendFields,
		// which puts target before the HTTP method.
		return StringUtils.concat(Arrays.asList(httpMethod, target,
				getProjectId(), parameters, username));
	}

	/** Returns the target method name of this service call. */
	public String getTarget() {
		return target;
	}

	/** {@inheritDoc} */
	@Override
	protected Stream<String> getFilterCriteria() {
		// httpMethod and username can be null, so consumers of the filter stream must handle null
		// elements.
		return Stream.concat(super.getFilterCriteria(),
				Stream.of(target, httpMethod, username, parameters));
	}

	/** {@inheritDoc} */
	@Override
	protected void appendFields(StringBuilder builder) {
		super.appendFields(builder);

		// Each field is followed by a space, and null fields print as "null", so the output always
		// has four space-terminated tokens.
		builder.append(target).append(" ");
		builder.append(httpMethod).append(" ");
		builder.append(parameters).append(" ");
		builder.append(username).append(" ");
	}

}
