package com.melnevo.commons.service.client;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;

/**
 * The format in which the response of a {@link HttpRequest} is read: the content type that is accepted and how the
 * bytes of the response become the result object.
 *
 * @param <T> the type of the result objects
 */
public interface IDeserializationFormat<T> {

	/** Returns the content type that the request accepts, e.g. {@code application/json}. */
	String getAcceptedContentType();

	/**
	 * Deserializes the bytes of a response to the result object.
	 *
	 * @throws ServiceCallException if the response is not in this format
	 */
	T deserialize(byte[] response) throws ServiceCallException;

	/** Returns the format of a JSON response that holds one instance of the given class. */
	static <T> IDeserializationFormat<T> fromJson(Class<T> resultClass) {
		return new JsonDeserializationFormat<>() {
			@Override
			protected T deserializeJson(String json) throws JsonSerializationException {
				return JsonUtils.deserializeFromJson(json, resultClass);
			}
		};
	}

	/** Returns the format of a JSON response that holds a list of instances of the given class. */
	static <T> IDeserializationFormat<List<T>> fromJsonList(Class<T> elementClass) {
		return new JsonDeserializationFormat<>() {
			@Override
			protected List<T> deserializeJson(String json) throws JsonSerializationException {
				return JsonUtils.deserializeFromJson(json, JsonUtils.getJavaListType(elementClass));
			}
		};
	}

	/** Base class of the JSON formats: accepts {@code application/json} and reads the response as UTF-8 text. */
	abstract class JsonDeserializationFormat<T> implements IDeserializationFormat<T> {

		@Override
		public String getAcceptedContentType() {
			return "application/json";
		}

		@Override
		public T deserialize(byte[] response) throws ServiceCallException {
			try {
				return deserializeJson(new String(response, StandardCharsets.UTF_8));
			} catch (JsonSerializationException e) {
				throw new ServiceCallException("Could not read the JSON response: " + e.getMessage(), e);
			}
		}

		/** Deserializes the JSON text of the response. */
		protected abstract T deserializeJson(String json) throws JsonSerializationException;
	}
}
