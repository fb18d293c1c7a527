/*
 * Turns a JSON structured-output request into a plain one before passing it to the wrapped
 * streaming model. When the response format is JSON, it clears that format from the request
 * parameters and adds an instruction to the system prompt, with the pretty-printed schema if one
 * is given. Both changes are written into the caller's ChatRequest in place through reflection, so
 * the caller's object is altered. Other requests pass through unchanged.
 */
package com.melnevo.core.ai.utils;

import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.exception.LangChain4jException;
import dev.langchain4j.internal.JsonSchemaElementJsonUtils;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.request.DefaultChatRequestParameters;
import dev.langchain4j.model.chat.request.ResponseFormat;
import dev.langchain4j.model.chat.request.ResponseFormatType;
import dev.langchain4j.model.chat.request.json.JsonSchema;
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.jspecify.annotations.NonNull;

/** Streaming chat model that emulates structured outputs for models that do not support them, by removing the JSON
 * response format and describing it in the system prompt instead. */
public class StructuredOutputEmulatingStreamingChatModel extends DelegatingStreamingChatModelBase {
	public StructuredOutputEmulatingStreamingChatModel(StreamingChatModel delegate) {
		super(delegate);
	}

	@Override
	public void doChat(ChatRequest chatRequest, StreamingChatResponseHandler handler) {
		// Read before the format is cleared below, so this local reference still supplies the
		// schema text afterwards.
		ResponseFormat responseFormat = chatRequest.parameters().responseFormat();
		boolean isJsonRequest = responseFormat != null && responseFormat.type() == ResponseFormatType.JSON;
		if (isJsonRequest) {
			// Clears only DefaultChatRequestParameters; other parameter types keep their format
			// while the prompt is still extended.
			removeResponseFormat(chatRequest);
			extendSystemPrompt(chatRequest, determineSystemPromptExtension(responseFormat));
			super.doChat(chatRequest, handler);
		} else {
			super.doChat(chatRequest, handler);
		}
	}

	/** Tries to add the given system prompt extension at the end of the existing system prompt. If not possible,
	 * inserts a new {@link SystemMessage} at the start of the messages in the {@link ChatRequest}. */
	private static void extendSystemPrompt(ChatRequest chatRequest, String systemPromptExtension) {
		// A mutable copy is built, then swapped in for the request's list below.
		ArrayList<ChatMessage> mutableMessages = new ArrayList<>(chatRequest.messages());
		// A leading system message gets the extension after two newlines, e.g. "Be brief." becomes
		// "Be brief.", a blank line, then "Answer in valid JSON format."; system messages further
		// down are not checked.
		if (!mutableMessages.isEmpty() && mutableMessages.getFirst() instanceof SystemMessage) {
			mutableMessages.set(0,
					SystemMessage.from(((SystemMessage) mutableMessages.getFirst()).text() + "\n\n" + systemPromptExtension));
		} else {
			// With no leading system message, including an empty list, the extension becomes a new
			// first message.
			mutableMessages.addFirst(new SystemMessage(systemPromptExtension));
		}
		try {
			// Sets the private messages field of this request object directly; a missing field or
			// denied access becomes a LangChain4jException.
			Field field = ChatRequest.class.getDeclaredField("messages");
			field.setAccessible(true);
			field.set(chatRequest, Collections.unmodifiableList(mutableMessages));
		} catch (NoSuchFieldException | IllegalAccessException e) {
			throw new LangChain4jException(e);
		}
	}

	private static @NonNull String determineSystemPromptExtension(ResponseFormat responseFormat) {
		JsonSchema schema = responseFormat.jsonSchema();
		// A JSON format without a schema yields only the generic instruction.
		if (schema == null) {
			return "Answer in valid JSON format.";
		}
		try {
			// The schema's root element is converted to a map and pretty-printed; serialization
			// failures are rethrown as LangChain4jException.
			return "Answer in valid JSON format, according to the following schema:\n"
					+ JsonUtils.serializeToJSONPrettyPrinted(JsonSchemaElementJsonUtils.toMap(schema.rootElement()));
		} catch (JsonSerializationException e) {
			throw new LangChain4jException(e);
		}
	}

	private static void removeResponseFormat(ChatRequest chatRequest) {
		try {
			if (chatRequest.parameters() instanceof DefaultChatRequestParameters parameters) {
				// Sets the private field to null on this parameters object, which the request
				// keeps referencing.
				Field field = DefaultChatRequestParameters.class.getDeclaredField("responseFormat");
				field.setAccessible(true);
				field.set(parameters, null);
			}
		} catch (NoSuchFieldException | IllegalAccessException e) {
			throw new LangChain4jException(e);
		}
	}

}
