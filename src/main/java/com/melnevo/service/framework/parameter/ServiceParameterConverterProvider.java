package com.melnevo.service.framework.parameter;

import com.melnevo.core.log.LogEntryIdentifier;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.index.code_change.UnresolvedBaseline;
import com.melnevo.wia.MelnevoIssueId;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Converts the path, query, form and header parameters of the services to the types of the framework that have no
 * constructor or {@code valueOf}/{@code fromString} method taking a string: project ids, commits (e.g.
 * {@code main:1700000000000}, {@code HEAD}), uniform paths (resolved to code paths with {@link ResolveToCodePath}),
 * regular expressions (compiled with the {@link RegExFlags}), issue ids, log entry ids and baselines (a timestamp or a
 * baseline name). A value that cannot be converted answers 400.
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
		}
		if (parser == null) {
			return null;
		}
		return (ParamConverter<T>) new StringParamConverter<>(parser);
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
