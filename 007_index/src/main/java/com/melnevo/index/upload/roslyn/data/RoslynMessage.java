/*
 * Holds a Roslyn result message bound by Jackson from the "text", "markdown" and "arguments" keys.
 * The markdown and arguments keys may be absent and then stay null.
 */
package com.melnevo.index.upload.roslyn.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The message string describing the result.
 */
public class RoslynMessage {

	@JsonProperty("text")
	private String text;

	@JsonProperty("markdown")
	private @Nullable String markdown;

	@JsonProperty("arguments")
	private @Nullable List<String> arguments;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public @Nullable String getMarkdown() {
		return markdown;
	}

	public void setMarkdown(@Nullable String markdown) {
		this.markdown = markdown;
	}

	public @Nullable List<String> getArguments() {
		return arguments;
	}

	public void setArguments(@Nullable List<String> arguments) {
		this.arguments = arguments;
	}

	@Override
	public String toString() {
		// Only the plain text is printed, so RoslynResult.toString shows the text; this is null if
		// the JSON had no text.
		return text;
	}
}
