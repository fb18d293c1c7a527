package com.melnevo.index.ai.merge_request.macro;

import com.melnevo.index.ai.merge_request.macro.MacroParser.ParsedMacro;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.jspecify.annotations.NullMarked;

/**
 * Processes and expands {@link MacroParser.ParsedMacro macros} in AI merge request prompts.
 */
@NullMarked
public class MergeRequestMacroProcessor {

	/**
	 * Expands all macros in the given prompt text.
	 *
	 * @param promptText the prompt text containing macros to expand
	 * @param context    the context required to evaluate macros
	 * @return the original prompt with all macros replaced by their values
	 * @throws MacroExpansionException if macro expansion fails
	 */
	public static ExpandedPrompt expandMacros(String promptText, MacroExpansionContext context) throws MacroExpansionException {
		List<ParsedMacro> macros = MacroParser.findMacros(promptText);
		Set<EMacroType> macroTypes = macros.stream().map(
				ParsedMacro::type).collect(Collectors.toSet());
		// Preconditions for every macro type present are checked before any expansion runs, so a
		// failing precondition aborts the prompt before any expander does work. Duplicate types
		// are checked once because the types are collected into a set.
		MacroExpansionPreconditionsChecker.validate(macroTypes, context);
		return expandAllMacros(promptText, macros, context);
	}

	private static ExpandedPrompt expandAllMacros(
			String promptText,
			List<ParsedMacro> macros,
			MacroExpansionContext context
	) throws MacroExpansionException {
		// Results stay in the same order as the parsed macros, and assembly relies on that order
		// when it walks the list backwards.
		PairList<ParsedMacro, IMacroExpansionResult> macrosWithResults = computeExpansionResults(macros, context);
		return assembleExpandedPrompt(promptText, macrosWithResults);
	}

	private static PairList<ParsedMacro, IMacroExpansionResult> computeExpansionResults(
			List<ParsedMacro> macros,
			MacroExpansionContext context
	) throws MacroExpansionException {
		// Deduplication state is scoped to a single prompt expansion, so each prompt gets its own
		// first full attachment.
		Set<String> seenAttachments = new LinkedHashSet<>();
		PairList<ParsedMacro, IMacroExpansionResult> results = new PairList<>();

		for (ParsedMacro macro : macros) {
			results.add(macro, computeMacroExpansionResult(macro, context, seenAttachments));
		}

		return results;
	}

	private static IMacroExpansionResult computeMacroExpansionResult(
			ParsedMacro macro,
			MacroExpansionContext context,
			Set<String> seenAttachments
	) throws MacroExpansionException {
		return switch (macro.type().getExpansionType()) {
			case INLINE -> new IMacroExpansionResult.InlineResult(expandMacro(macro, context));
			case ATTACHMENT -> {
				String key = createAttachmentKey(macro);
				// Only the first occurrence of a type and parameter pair is expanded into an
				// attachment. Later occurrences get an inline reference and never call the
				// expander, so their failures cannot surface.
				if (seenAttachments.add(key)) {
					String content = expandMacro(macro, context);
					yield IMacroExpansionResult.AttachmentResult.create(macro.type(), macro.parameter(), content);
				} else {
					yield new IMacroExpansionResult.InlineResult(
							IMacroExpansionResult.AttachmentResult.formatReference(macro.type(), macro.parameter())
					);
				}
			}
		};
	}

	private static String expandMacro(ParsedMacro macro, MacroExpansionContext context) throws MacroExpansionException {
		return runWithMacroContext(() -> macro.type().getExpander().expand(macro.parameter(), context), macro);
	}

	private static String runWithMacroContext(
			SupplierWithException<String, MacroExpansionException> supplier,
			ParsedMacro macro
	) throws MacroExpansionException {
		try {
			return supplier.get();
		} catch (MacroExpansionException e) {
			// The message is prefixed with the macro's full text so the user can tell which
			// occurrence failed. The cause is kept for the stack trace.
			throw new MacroExpansionException("Failed to process %s: %s".formatted(macro.fullText(), e.getMessage()), e);
		}
	}

	private static String createAttachmentKey(ParsedMacro macro) {
		// Within one prompt, we include the attachment only once and use a short reference to it for all other
		// occurrences. As we prepend the macro's parameter with the macro type, we can create a simple key
		// here.
		String parameter = macro.parameter();
		// A missing parameter gives a key of just the type name, for example "FILE", while
		// "FILE:a.java" is a separate attachment.
		return macro.type().name() + (parameter != null ? ":" + parameter : "");
	}

	private static ExpandedPrompt assembleExpandedPrompt(
			String promptText,
			PairList<ParsedMacro, IMacroExpansionResult> macrosWithResults
	) {
		// Build the resulting prompt by going back-to-front
		StringBuilder text = new StringBuilder(promptText);
		// Replacing from the last macro to the first keeps the start and end offsets of earlier
		// macros valid. Going forward, a longer or shorter replacement would shift every later
		// offset. This assumes the macros are sorted by position and do not overlap.
		for (int i = macrosWithResults.size() - 1; i >= 0; i--) {
			ParsedMacro macro = macrosWithResults.getFirst(i);
			text.replace(macro.start(), macro.end(), macrosWithResults.getSecond(i).promptReplacement());
		}

		// Only pick the attachment results
		List<String> attachments = macrosWithResults.getSecondList().stream()
				.filter(IMacroExpansionResult.AttachmentResult.class::isInstance)
				.map(IMacroExpansionResult.AttachmentResult.class::cast)
				.map(IMacroExpansionResult.AttachmentResult::formattedAttachment)
				.toList();

		return new ExpandedPrompt(text.toString(), attachments);
	}
}
