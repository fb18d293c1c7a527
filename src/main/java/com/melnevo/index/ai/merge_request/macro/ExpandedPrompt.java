package com.melnevo.index.ai.merge_request.macro;

import java.util.List;

import org.jspecify.annotations.NullMarked;

/**
 * The result of expanding the macros of a prompt: the prompt text with every macro replaced, and the attachments
 * created by attachment macros in the order of their first occurrence in the prompt.
 *
 * @param promptText  the prompt text with all macros replaced by their values or attachment references
 * @param attachments the formatted attachments referenced from the prompt text
 */
@NullMarked
public record ExpandedPrompt(String promptText, List<String> attachments) {
}
