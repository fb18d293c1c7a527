package com.melnevo.index.ai.merge_request.macro;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * The result of expanding one macro occurrence of a prompt. It is either placed directly into the prompt text
 * ({@link InlineResult}) or becomes a separate attachment that the prompt text only references
 * ({@link AttachmentResult}).
 */
@NullMarked
public sealed interface IMacroExpansionResult {

	/** Returns the text that replaces the macro in the prompt. */
	String promptReplacement();

	/**
	 * A result that is placed into the prompt text as is.
	 *
	 * @param promptReplacement the text that replaces the macro
	 */
	record InlineResult(String promptReplacement) implements IMacroExpansionResult {
	}

	/**
	 * A result that is sent as an attachment of the prompt. The prompt text gets a short reference to the attachment,
	 * and the attachment starts with the same reference so the model can match both.
	 *
	 * @param promptReplacement   the reference that replaces the macro in the prompt text
	 * @param formattedAttachment the attachment, consisting of the reference and the expanded content
	 */
	record AttachmentResult(String promptReplacement, String formattedAttachment) implements IMacroExpansionResult {

		/**
		 * Creates the attachment result for the expanded content of a macro of the given type and parameter.
		 */
		public static AttachmentResult create(EMacroType type, @Nullable String parameter, String content) {
			String reference = formatReference(type, parameter);
			return new AttachmentResult(reference, reference + "\n" + content);
		}

		/**
		 * Formats the reference to the attachment of a macro of the given type and parameter, for example
		 * {@code [attachment: melnevo.merge-request.changes]} or
		 * {@code [attachment: melnevo.merge-request.file(src/A.java)]}.
		 */
		public static String formatReference(EMacroType type, @Nullable String parameter) {
			String name = type.getMacroName();
			if (parameter != null) {
				name += "(" + parameter + ")";
			}
			return "[attachment: " + name + "]";
		}
	}
}
