package com.melnevo.commons.service.client;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * The format in which the body of a {@link HttpRequest} is sent: its content type and how a body object becomes the
 * bytes of the request.
 *
 * @param <T> the type of the body objects
 */
public interface ISerializationFormat<T> {

	/** Returns the content type of the serialized body, e.g. {@code application/json}. */
	String getContentType();

	/** Serializes the body object to the bytes that are sent. */
	byte[] serialize(T body);

	/**
	 * Returns the format of HTML form data: the name-value pairs URL encoded in UTF-8 and joined by {@code &}, as
	 * {@code application/x-www-form-urlencoded}.
	 */
	static ISerializationFormat<List<NameValuePair>> toUrlEncodedFormData() {
		return new ISerializationFormat<>() {
			@Override
			public String getContentType() {
				return "application/x-www-form-urlencoded; charset=UTF-8";
			}

			@Override
			public byte[] serialize(List<NameValuePair> body) {
				return URLEncodedUtils.format(body, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8);
			}
		};
	}
}
