/*
 * Condensed record of a handled service request. It adds target, optional HTTP method, user name
 * and parameters to the id, counts and project kept by ShortLogEntryBase. Code builds it through
 * the public constructor with an internal project id. Jackson uses the protected creator, which
 * reads the project from "projectName" as a public id. The four string constants hold the names of
 * these properties, and the fields feed toString, the filter strings and the appended text.
 */
package com.melnevo.core.log.service;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.log.LogCount;
import com.melnevo.core.log.LogEntryIdentifier;
import com.melnevo.core.log.ShortLogEntryBase;

import java.util.Arrays;
import java.util.stream.Stream;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.Nullable;

@IndexValueClass
public class ShortServiceLog extends ShortLogEntryBase {

	private static final long serialVersionUID = 1L;

	/** Property name corresponding to {@link #target} */
	public static final String TARGET_PROPERTY_NAME = "target";

	/** Property name corresponding to {@link #httpMethod} */
	public static final String HTTP_METHOD_PROPERTY_NAME = "httpMethod";

	/** Property name corresponding to {@link #username} */
	public static final String USERNAME_PROPERTY_NAME = "username";

	/** Property name corresponding to {@link #parameters} */
	public static final String PARAMETERS_PROPERTY_NAME = "parameters";

	@JsonProperty
	public final String target;

	@JsonProperty
	public final @Nullable String httpMethod;

	@JsonProperty
	public final String username;

	@JsonProperty
	public final String parameters;

	/**
	 * Constructor for code that has an InternalProjectId. All arguments are stored without checks.
	 */
	public ShortServiceLog(LogEntryIdentifier id, String target, @Nullable String httpMethod,
			String username, String parameters, LogCount logCount, InternalProjectId projectId) {
		super(id, logCount, projectId);
		this.target = target;
		this.httpMethod = httpMethod;
		this.parameters = parameters;
		this.username = username;
	}

	/**
	 * Jackson creator, marked test-only. The project arrives under the JSON name "projectName" as
	 * a PublicProjectId, so a different base constructor overload is called.
	 */
	@JsonCreator
	@TestOnly
	protected ShortServiceLog(@JsonProperty LogEntryIdentifier id, @JsonProperty String target,
			@JsonProperty @Nullable String httpMethod,
			@JsonProperty String username, @JsonProperty String parameters, @JsonProperty LogCount logCount,
			@JsonProperty("projectName") PublicProjectId projectId) {
		super(id, logCount, projectId);
		this.target = target;
		this.httpMethod = httpMethod;
		this.parameters = parameters;
		this.username = username;
	}

	public String getTarget() {
		return target;
	}

	@Override
	public String toString() {
		// Joins method, target, project, parameters and user through StringUtils.concat, in that
		// order. httpMethod may be null.
		return StringUtils.concat(Arrays.asList(httpMethod, target, getProjectId(), parameters, username));
	}

	@Override
	protected Stream<String> getFilterCriteria() {
		// Adds the four request fields after the base criteria. httpMethod may be null in this
		// stream.
		return Stream.concat(super.getFilterCriteria(), Stream.of(target, httpMethod, username, parameters));
	}

	@Override
	protected void appendFields(StringBuilder builder) {
		// Each field is followed by a single space. A null httpMethod is written as "null" by
		// StringBuilder.
		super.appendFields(builder);
		builder.append(target)
				.append(" ");
		builder.append(httpMethod)
				.append(" ");
		builder.append(parameters)
				.append(" ");
		builder.append(username)
				.append(" ");
	}
}
