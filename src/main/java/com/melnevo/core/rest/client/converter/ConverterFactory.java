package com.melnevo.core.rest.client.converter;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.solmerio.lib.commons.function.BiConsumerWithException;
import org.jspecify.annotations.NonNull;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * A {@link Converter.Factory} that reads response bodies and writes request bodies as JSON with a given Jackson
 * {@link ObjectMapper}. Response bodies are converted by a {@link ResponseBodyConverter}, which runs the response
 * validators and reports the deserialization to the profiling monitor.
 */
public class ConverterFactory extends Converter.Factory {

	/** Media type of the request bodies written by this factory. */
	private static final MediaType APPLICATION_JSON = MediaType.get("application/json; charset=UTF-8");

	private final ObjectMapper objectMapper;

	private final List<BiConsumerWithException<ResponseBody, Type, IOException>> responseValidators;

	private final IBodyConverterProfilingMonitor profilingMonitor;

	private ConverterFactory(ObjectMapper objectMapper,
			List<BiConsumerWithException<ResponseBody, Type, IOException>> responseValidators,
			IBodyConverterProfilingMonitor profilingMonitor) {
		this.objectMapper = objectMapper;
		this.responseValidators = responseValidators;
		this.profilingMonitor = profilingMonitor;
	}

	/**
	 * Creates a factory that converts with the given object mapper.
	 *
	 * @param objectMapper
	 *            the mapper used to read response bodies and write request bodies.
	 * @param responseValidators
	 *            validators that are run on each response body before it is deserialized, in list order.
	 * @param profilingMonitor
	 *            the monitor that profiles the deserialization of response bodies.
	 */
	public static ConverterFactory create(ObjectMapper objectMapper,
			List<BiConsumerWithException<ResponseBody, Type, IOException>> responseValidators,
			IBodyConverterProfilingMonitor profilingMonitor) {
		return new ConverterFactory(objectMapper, responseValidators, profilingMonitor);
	}

	/** {@inheritDoc} */
	@Override
	public Converter<ResponseBody, ?> responseBodyConverter(@NonNull Type type, Annotation @NonNull [] annotations,
			@NonNull Retrofit retrofit) {
		JavaType javaType = objectMapper.getTypeFactory().constructType(type);
		return new ResponseBodyConverter<>(type, objectMapper.readerFor(javaType), responseValidators,
				profilingMonitor);
	}

	/** {@inheritDoc} */
	@Override
	public Converter<?, RequestBody> requestBodyConverter(@NonNull Type type,
			Annotation @NonNull [] parameterAnnotations, Annotation @NonNull [] methodAnnotations,
			@NonNull Retrofit retrofit) {
		ObjectWriter writer = objectMapper.writerFor(objectMapper.getTypeFactory().constructType(type));
		return value -> RequestBody.create(writer.writeValueAsBytes(value), APPLICATION_JSON);
	}
}
