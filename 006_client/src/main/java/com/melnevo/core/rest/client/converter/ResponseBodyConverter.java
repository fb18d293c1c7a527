package com.melnevo.core.rest.client.converter;

import com.fasterxml.jackson.databind.ObjectReader;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.solmerio.lib.commons.function.BiConsumerWithException;
import org.jspecify.annotations.NonNull;

import retrofit2.Converter;

/**
 * A {@link Converter} which deserializes an instance of {@link ResponseBody} to a the provided type. This class is
 * responsible for all deserialization from HTTP responses to Java objects.
 */
public class ResponseBodyConverter<T> implements Converter<ResponseBody, T> {
	private static final MediaType APPLICATION_TEXT = MediaType.get("application/text");

	private final ObjectReader adapter;
	private final Type type;
	private final List<BiConsumerWithException<ResponseBody, Type, IOException>> customResponseValidators;
	private final IBodyConverterProfilingMonitor profiler;

	/**
	 * Constructor.
	 * 
	 * @param adapter
	 *            Jackson {@link ObjectReader} used to read the body.
	 * @param type
	 *            Type of the response class (e.g., {@code byte[]}, {@code ServiceResult}, ...)
	 * @param customResponseValidators
	 * 			  Response validators that will be run before the body is parsed. They can
	 *            throw an exception to reject the response.
	 * @param profiler
	 *            the profiler to use
	 */
	ResponseBodyConverter(Type type, ObjectReader adapter,
			List<BiConsumerWithException<ResponseBody, Type, IOException>> customResponseValidators,
			IBodyConverterProfilingMonitor profiler) {
		this.type = type;
		this.adapter = adapter;
		this.customResponseValidators = customResponseValidators;
		this.profiler = profiler;
	}

	@Override
	public T convert(@NonNull ResponseBody value) throws IOException {
		// The body is closed once it has been converted
		try (ResponseBody body = value) {
			// Plain strings are returned raw only for text types and application/text; a String
			// target with JSON content still goes through Jackson and the validators.
			if (Objects.equals(String.class, type) &&
					(isTextContentType(value.contentType()) || isOfContentType(value.contentType(), APPLICATION_TEXT))) {
				return (T) value.string();
			}

			// Validators run in list order before the body is read; the first that throws stops
			// conversion.
			for (BiConsumerWithException<ResponseBody, Type, IOException> customResponseValidator : customResponseValidators) {
				customResponseValidator.accept(value, type);
			}

			profiler.startProfiling(type, "deserializing response body");
			// The body is read fully into memory so part of it can be quoted if parsing fails.
			String bodyContent = value.string();
			try {
				return adapter.readValue(bodyContent);
			} catch (IOException e) {
				// Only the first 100 characters are quoted to keep the message short.
				throw new IOException(String.format("Unable to read response body. Content: %s",
						bodyContent.substring(0, Math.min(100, bodyContent.length()))), e);
			} finally {
				// Stop is called even when parsing fails, keeping each start paired with a stop.
				profiler.stopProfiling(type, "deserializing response body");
			}
		}
	}

	private static boolean isTextContentType(MediaType mediaType) {
		if (mediaType == null) {
			return false;
		}
		return "text".equals(mediaType.type());
	}

	/**
	 * Returns whether the given mediaType is equal to the given {@code mediaTypeToCheck}. Compares the types and the
	 * subtypes. Returns false if the parameter {@code mediaType} is null.
	 */
	public static boolean isOfContentType(MediaType mediaType, MediaType mediaTypeToCheck) {
		if (mediaType == null) {
			return false;
		}

		return Objects.equals(mediaType.type(), mediaTypeToCheck.type()) &&
				Objects.equals(mediaType.subtype(), mediaTypeToCheck.subtype());
	}
}
