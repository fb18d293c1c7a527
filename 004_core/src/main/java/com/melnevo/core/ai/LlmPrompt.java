package com.melnevo.core.ai;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Represents a single prompt for an LLM model with an optional list of additional attachments.
 */
public record LlmPrompt(String text, List<String> attachments) {
    /**
     * Creates a new prompt instance.
     */
    public LlmPrompt(String text, String... attachments) {
        // The list is backed by the varargs array and has a fixed size, so adding or removing
        // attachments throws.
        this(text, Arrays.asList(attachments));
    }

    /**
     * Returns all parts of this prompt (the message text and all attachments).
     */
    public Stream<String> streamPromptParts() {
        // The text comes first, then the attachments in order; null entries, including a null
        // text, are dropped rather than sent.
        return Stream.of(Collections.singletonList(text), this.attachments).flatMap(Collection::stream)
                .filter(Objects::nonNull);
    }

    /**
     * Returns one big string with all the prompt parts appended to each other. Useful when the backend does not yet
     * support proper attachments and you need to somehow transmit them.
     */
    public String getAllText() {
        // Parts are separated by a blank line, e.g. text "a" and attachment "b" give "a\n\nb".
        return streamPromptParts().collect(Collectors.joining("\n\n"));
    }
}
