package com.melnevo.service.framework.parameter;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.core.log.LogEntryIdentifier;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.index.code_change.UnresolvedBaseline;
import com.melnevo.wia.MelnevoIssueId;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;

import java.awt.Color;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Converts the path, query, form and header parameters of the services to the types of the framework that have no
 * constructor or {@code valueOf}/{@code fromString} method taking a string: project ids, commits (e.g.
 * {@code main:1700000000000}, {@code HEAD}), uniform paths (resolved to code paths with {@link ResolveToCodePath}),
 * regular expressions (compiled with the {@link RegExFlags}), issue ids, log entry ids, baselines (a timestamp or a
 * baseline name), points in time, colors and JSON values. A value that cannot be converted answers 400.
 */
public class ServiceParameterConverterProvider implements ParamConverterProvider {

	@SuppressWarnings("unchecked")
	@Override
	public <T> ParamConverter<T> getConverter(Class<T> rawType, Type genericType, Annotation[] annotations) {
		Function<String, ?> parser = null;
		if (rawType == IProjectId.class) {
			parser = IProjectId::getInstance;
		} else if (rawType == UnresolvedCommitDescriptor.class) {
			parser = UnresolvedCommitDescriptorUtils::parseCommit;
		} else if (rawType == UniformPath.class) {
			boolean resolveToCodePath = hasAnnotation(annotations, ResolveToCodePath.class);
			parser = value -> {
				UniformPath path = UniformPath.parse(value);
				if (resolveToCodePath) {
					return path.resolveToCodePath();
				}
				return path;
			};
		} else if (rawType == Pattern.class) {
			int flags = 0;
			for (Annotation annotation : annotations) {
				if (annotation instanceof RegExFlags regExFlags) {
					flags = regExFlags.value();
				}
			}
			int patternFlags = flags;
			parser = value -> Pattern.compile(value, patternFlags);
		} else if (rawType == MelnevoIssueId.class) {
			parser = MelnevoIssueId::fromInternalId;
		} else if (rawType == LogEntryIdentifier.class) {
			parser = LogEntryIdentifier::decodeIdentifier;
		} else if (rawType == UnresolvedBaseline.class) {
			parser = UnresolvedBaseline::parse;
		} else if (rawType == Instant.class) {
			parser = ServiceParameterConverterProvider::parseInstant;
		} else if (rawType == Color.class) {
			parser = ServiceParameterConverterProvider::parseColor;
		} else if (rawType == JsonNode.class) {
			parser = ServiceParameterConverterProvider::parseJson;
		}
		if (parser == null) {
			return null;
		}
		return (ParamConverter<T>) new StringParamConverter<>(parser);
	}

	/** Parses a point in time given in milliseconds since the epoch or in ISO-8601 form. */
	private static Instant parseInstant(String value) {
		if (!value.isEmpty() && value.chars().allMatch(Character::isDigit)) {
			return Instant.ofEpochMilli(Long.parseLong(value));
		}
		try {
			return Instant.parse(value);
		} catch (DateTimeParseException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/** Parses a color given by its name (e.g. "blue") or in hexadecimal form (e.g. "#0000ff"). */
	private static Color parseColor(String value) {
		if (value.startsWith("#")) {
			return Color.decode(value);
		}
		try {
			return (Color) Color.class.getField(value.toUpperCase(Locale.ROOT)).get(null);
		} catch (NoSuchFieldException | IllegalAccessException | ClassCastException e) {
			throw new IllegalArgumentException("Unknown color " + value, e);
		}
	}

	/** Parses a JSON value. */
	private static JsonNode parseJson(String value) {
		try {
			return JsonUtils.deserializeFromJson(value);
		} catch (JsonSerializationException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/** Returns whether the given annotations hold one of the given class. */
	private static boolean hasAnnotation(Annotation[] annotations, Class<? extends Annotation> annotationClass) {
		for (Annotation annotation : annotations) {
			if (annotationClass.isInstance(annotation)) {
				return true;
			}
		}
		return false;
	}

	/** Converts parameters with a parse function; their string form is their {@link Object#toString()}. */
	private static class StringParamConverter<T> implements ParamConverter<T> {

		/** Parses a parameter value. */
		private final Function<String, T> parser;

		private StringParamConverter(Function<String, T> parser) {
			this.parser = parser;
		}

		/**
		 * {@inheritDoc}
		 *
		 * @throws BadRequestException
		 *             if the value cannot be converted.
		 */
		@Override
		public T fromString(String value) {
			if (value == null) {
				throw new IllegalArgumentException("No parameter value given.");
			}
			try {
				return parser.apply(value);
			} catch (IllegalArgumentException | IllegalStateException e) {
				throw new BadRequestException("Invalid parameter value '" + value + "': " + e.getMessage(), e);
			}
		}

		@Override
		public String toString(T value) {
			return value.toString();
		}
	}
}
